/*
 * Sends one HTTP/1.0 GET to an offer server and turns the reply into a status check, a few header
 * values and a body string. getInstance passes plain connections made through RPSocketFactory14 to
 * RPNonBlockingSocketConnection. For every other connection it builds this class and calls send.
 * send writes the request, reads until the server closes the stream or the request's deadline
 * passes, cuts the header off at the first empty line, and hands the parts to parseHeader and
 * parseBody. The getters are meant to be read after getInstance returns, and failures leave as
 * RPServerTimeoutException, RPServerOfflineException or RPServerOKException.
 */
package com.quaretec.rpbean;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/*
// One request to a server and its parsed response. getInstance sends the request and reads the
// whole response before it returns.
*/
class RPSocketConnection
{
    // Limits the connects of ordinary requests that are under way at the same time
    static final Semaphore LIMIT_CONCURRENT_CONNECT = new Semaphore(RPManager.MAXIMUM_SYNC_THREAD_POOL_SIZE);

    private static final String CRLF = "\r\n";
    private static final String GET = "GET ";
    private static final String HTTP_VERSION = " HTTP/1.0";
    private static final String COOKIE = "Cookie: SessionId=";
    private static final String HTTP_OK = "200";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String TIMEOUT = "Timeout";
    private static final String DISPATCH_INFO = "DispatchInfo";
    private static final String BAD_HEADER = "Malformed HTTP header: ";

    /**
     * Supplies the manager, the secure flag, the socket factory, the absolute deadline and the
     * timeout named in the timeout message.
     */
    RPRequestInfo requestInfo;
    /**
     * Stays 0 when no Content-Length header arrives, and then no body is parsed.
     */
    int contentLength;
    /**
     * Held in milliseconds; a manager timeout of 2.5 s starts it at 2500.
     */
    private int timeout;
    private String dispatchInfo;
    private String contents = "";

    RPSocketConnection(RPRequestInfo requestInfo)
    {
        this.requestInfo = requestInfo;
        // A response without a Timeout header leaves the manager's timeout as it is.
        timeout = Math.round(requestInfo.manager.getTimeout() * 1000);
    }

    /*
    // Plain connections through the 1.4 socket factory use non-blocking I/O; secure ones, and all
    // connections through the 1.2 factory, use a blocking socket from the request's factory.
    */
    static RPSocketConnection getInstance(RPRequestInfo requestInfo, String path, String sessionId) throws RPServerException
    {
        // Only a plain connection whose manager uses the 1.4 factory takes the non-blocking path,
        // and that object is returned without send being called here.
        if (!requestInfo.secureConnection && requestInfo.manager.socketFactory instanceof RPSocketFactory14)
        {
            return new RPNonBlockingSocketConnection(requestInfo, path, sessionId);
        }
        RPSocketConnection connection = new RPSocketConnection(requestInfo);
        // send completes the whole exchange, so the returned connection already holds the parsed
        // reply.
        connection.send(path, sessionId);
        return connection;
    }

    private void send(String path, String sessionId) throws RPServerException
    {
        // Null until the factory returns a socket, so the finally block closes only a socket that
        // was opened.
        Socket socket = null;
        try
        {
            socket = requestInfo.getSocketFactory().getSocket(requestInfo);
            OutputStream out = socket.getOutputStream();
            out.write(getSocketRequest(path, sessionId).getBytes("UTF8"));
            out.flush();

            // The server closes the connection after the response.
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream(1024);
            byte[] chunk = new byte[8192];
            for (;;)
            {
                // The time left is worked out again before each read, so the deadline bounds the
                // whole response and not each chunk: with 500 ms left at the start and 300 ms
                // spent on earlier reads, the next read waits at most 200 ms.
                long left = requestInfo.deadline - System.currentTimeMillis();
                if (left <= 0)
                {
                    // Checked before setSoTimeout because a timeout of 0 would make the read wait
                    // without limit; throwing here reuses the timeout handler below.
                    throw new InterruptedIOException();
                }
                // left is positive at this point, so the read always gets a finite timeout.
                socket.setSoTimeout((int) left);
                int read = in.read(chunk);
                // -1 means the server closed the stream, which marks the end of the response.
                if (read == -1)
                {
                    break;
                }
                response.write(chunk, 0, read);
            }

            // The header ends at the first empty line.
            byte[] data = response.toByteArray();
            // foundLF stays set across '\r' and is cleared by any other byte, so the loop stops at
            // the second '\n' of either "\n\n" or "\r\n\r\n". For "HTTP/1.0 200 OK\r\n\r\nabc" the
            // '\n' at index 16 sets it, the '\r' at 17 keeps it, and end stops at 18; with no
            // empty line, end reaches data.length.
            int end = 0;
            boolean foundLF = false;
            while (end < data.length && !(foundLF && data[end] == '\n'))
            {
                if (data[end] == '\n')
                {
                    foundLF = true;
                }
                else if (data[end] != '\r')
                {
                    foundLF = false;
                }
                end++;
            }
            // The header is decoded one byte per char and leaves out the terminating '\n'.
            parseHeader(new String(data, 0, end, "ISO-8859-1"));
            // The body starts after the terminating '\n' and is cut to Content-Length; a shorter
            // transfer uses what arrived, and a reply with no empty line gives -1 here and so no
            // body.
            int bodyLength = Math.min(contentLength, data.length - end - 1);
            if (bodyLength > 0)
            {
                parseBody(new String(data, end + 1, bodyLength, "UTF8"));
            }
        }
        catch (InterruptedIOException e)
        {
            // Reports the request's configured timeout, not the time spent; a 0.5 s timeout reads
            // "Could not get results for 500 milliseconds".
            throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
        }
        catch (IOException e)
        {
            // Any other I/O failure becomes an offline error carrying the exception's message, or
            // its class name when it has none.
            throw new RPServerOfflineException(RPServerException.describe(e));
        }
        finally
        {
            if (socket != null)
            {
                // Errors while closing are dropped, so they cannot replace the result or the
                // exception already on its way.
                try
                {
                    socket.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * With sessionId "abc" and path "/p" the request is "GET /p HTTP/1.0\r\nCookie:
     * SessionId=abc\r\n\r\n"; a null sessionId leaves out the cookie line.
     */
    String getSocketRequest(String path, String sessionId)
    {
        StringBuffer request = new StringBuffer(path.length() + 160);
        request.append(GET).append(path).append(HTTP_VERSION).append(CRLF);
        if (sessionId != null)
        {
            request.append(COOKIE).append(sessionId).append(CRLF);
        }
        request.append(CRLF);
        return request.toString();
    }

    /*
    // Reads the status line and the Content-Length, Timeout and DispatchInfo headers.
    */
    void parseHeader(String header) throws RPServerException
    {
        // Both '\r' and '\n' are delimiters and empty tokens are skipped, so CRLF and bare LF line
        // ends both work.
        StringTokenizer lines = new StringTokenizer(header, CRLF);
        String status = lines.hasMoreTokens() ? lines.nextToken() : "";
        String[] words = status.split(" ");
        // The second word of the status line must be exactly "200". Otherwise the whole line
        // becomes the error text, for example "HTTP/1.0 401 Unauthorized", and an empty header
        // fails the same way with an empty message.
        if (words.length < 2 || !words[1].equals(HTTP_OK))
        {
            throw new RPServerOKException(status);
        }
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken();
            int colon = line.indexOf(':');
            if (colon < 0)
            {
                // Lines without a colon are ignored rather than rejected.
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            try
            {
                // Header names match without regard to case, name and value are trimmed, and
                // unknown headers are ignored.
                if (name.equalsIgnoreCase(CONTENT_LENGTH))
                {
                    contentLength = Integer.parseInt(value);
                }
                else if (name.equalsIgnoreCase(TIMEOUT))
                {
                    // Replaces the constructor's default, so it is taken in the same unit,
                    // milliseconds.
                    timeout = Integer.parseInt(value);
                }
                else if (name.equalsIgnoreCase(DISPATCH_INFO))
                {
                    dispatchInfo = value;
                }
            }
            catch (NumberFormatException e)
            {
                // A non-numeric Content-Length or Timeout fails the reply, and the message carries
                // the offending line.
                throw new RPServerOKException(BAD_HEADER + line);
            }
        }
    }

    void parseBody(String body)
    {
        contents = body;
    }

    String getContents()
    {
        return contents;
    }

    int getContentLength()
    {
        return contentLength;
    }

    int getTimeout()
    {
        return timeout;
    }

    String getDispatchInfo()
    {
        return dispatchInfo;
    }
}
