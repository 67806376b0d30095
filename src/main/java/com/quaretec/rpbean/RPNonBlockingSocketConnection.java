/*
 * Performs one HTTP exchange with a server over a non-blocking socket channel, all inside the
 * constructor, then closes the channel. connectSocket works in two phases, each with its own
 * selector. The first connects and sends the request, and for requests other than logins it holds
 * a shared connect permit. The second reads the reply, splits header from body at a blank line and
 * passes them to parseHeader and parseBody. Every wait is bounded by the request deadline, and
 * failures become RPServer exceptions that tell a timeout apart from an offline server.
 */
package com.quaretec.rpbean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;

class RPNonBlockingSocketConnection extends RPSocketConnection
{
    /**
     * Raised when body bytes arrive with no positive Content-Length, or when they go past it.
     */
    private static final String BAD_LENGTH = "Missing or incorrect Content-Length HTTP header";
    private static final String NO_CONNECT = "Could not connect to server.";

    RPNonBlockingSocketConnection(RPRequestInfo requestInfo, String path, String sessionId) throws RPServerException
    {
        super(requestInfo);

        SocketChannel channel = null;
        try
        {
            channel = SocketChannel.open();
            channel.socket().setTcpNoDelay(true);
            // With no cached address the name is resolved and the resulting IP is stored on the
            // server, so later requests connect by address and skip the lookup.
            if (requestInfo.server.getIPAddress() == null)
            {
                connectSocket(channel, requestInfo.server.getServerName(), requestInfo.server.getPort(), requestInfo.deadline, path, sessionId);
                requestInfo.server.setIPAddress(channel.socket().getInetAddress().getHostAddress());
            }
            else
            {
                try
                {
                    connectSocket(channel, requestInfo.server.getIPAddress(), requestInfo.server.getPort(), requestInfo.deadline, path, sessionId);
                }
                catch (UnresolvedAddressException e)
                {
                    // A cached address that no longer resolves or routes is dropped before
                    // rethrowing, so the next request falls back to the server name.
                    requestInfo.server.setIPAddress(null);
                    throw e;
                }
                catch (NoRouteToHostException e)
                {
                    requestInfo.server.setIPAddress(null);
                    throw e;
                }
                catch (UnknownHostException e)
                {
                    requestInfo.server.setIPAddress(null);
                    throw e;
                }
            }
        }
        catch (InterruptedIOException e)
        {
            // Caught before IOException because InterruptedIOException is a subclass of it; socket
            // timeouts land here and are reported as a timeout rather than an offline server.
            throw new RPServerTimeoutException(RPServerException.describe(e));
        }
        catch (UnresolvedAddressException e)
        {
            throw new RPServerOfflineException(RPServerException.describe(e));
        }
        catch (IOException e)
        {
            throw new RPServerOfflineException(RPServerException.describe(e));
        }
        finally
        {
            // The whole exchange ends inside connectSocket, so the channel is closed on success
            // and on failure alike.
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * The first phase connects and writes the request. The second reads until the server closes
     * the stream, the selector returns empty with time left, or the deadline passes. The loops use
     * the deadline parameter, while the first check uses requestInfo.deadline.
     */
    private void connectSocket(SocketChannel channel, String hostname, int port, long deadline, String path, String sessionId) throws IOException, RPServerException
    {
        CharsetEncoder requestEncoder = Charset.forName("UTF8").newEncoder();
        // One 8192-byte buffer serves every read; it is cleared after each pass, so the next read
        // starts at position zero.
        ByteBuffer bytes = ByteBuffer.allocate(8192);

        InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
        boolean gotThreadPermit = false;

        try
        {
            // Don't create too many threads to do this
            long timeout = requestInfo.deadline - System.currentTimeMillis();
            if (timeout <= 0)
            {
                throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
            }

            if (!requestInfo.forLogin)
            {
                try
                {
                    // Waits up to the remaining time for one of the shared connect permits; false
                    // means none came free in time. Login requests skip this limit.
                    gotThreadPermit = RPSocketConnection.LIMIT_CONCURRENT_CONNECT.attempt(timeout);
                }
                catch (InterruptedException e)
                {
                    // Convert this to an RPServerOKException that has nothing to do with the server.
                    throw new RPServerOKException("Current thread was interrupted");
                }

                if (!gotThreadPermit)
                {
                    throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
                }
            }
            else if (Thread.interrupted())
            {
                // Check here to clear the interrupt flag
                throw new RPServerOKException("Current thread was interrupted");
            }

            // Non-blocking mode must be set before connect, so that connect returns at once and
            // the selector bounds the wait.
            channel.configureBlocking(false);
            // connect may finish at once on a non-blocking channel; it returns false while the
            // connection is still pending. A connection made at once gets no connect event, so
            // the loop then waits for the channel to be writable instead.
            boolean connectedAtOnce = channel.connect(socketAddress);

            Selector selector = null;
            try
            {
                selector = Selector.open();
                channel.register(selector, connectedAtOnce ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT);
                boolean connected = false;
                while (!connected)
                {
                    timeout = deadline - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
                    }
                    else if ((selector.select(timeout) == 0) && !connectedAtOnce)
                    {
                        // select came back with nothing ready. If the deadline has passed this is
                        // a timeout; otherwise the wait ended early with no connection, and the
                        // server is reported offline.
                        timeout = deadline - System.currentTimeMillis();
                        if (timeout <= 0)
                        {
                            throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
                        }
                        throw new RPServerOfflineException(NO_CONNECT);
                    }

                    // Only this channel is registered, so the selected key is taken and removed
                    // from the selected set; a key left there would not be reported as newly
                    // selected again.
                    Iterator it = selector.selectedKeys().iterator();
                    it.next();
                    it.remove();

                    if (connectedAtOnce || channel.isConnectionPending())
                    {
                        // finishConnect returns false while the handshake is still going on, and
                        // the loop selects again. On true, the text from getSocketRequest is
                        // encoded as UTF-8 and written.
                        connected = channel.finishConnect();
                        if (!connected)
                        {
                            //just retry
                        }
                        else
                        {
                            channel.write(requestEncoder.encode(CharBuffer.wrap(getSocketRequest(path, sessionId))));
                        }
                    }
                    else
                    {
                        // sit around and wait for the socket to register
                    }
                }
            }
            finally
            {
                if (selector != null)
                {
                    try
                    {
                        selector.close();
                    }
                    catch (IOException ignore)
                    {
                    }
                }
            }
        }
        finally
        {
            if (gotThreadPermit)
            {
                // The permit covers only connecting and sending. It is released here, before the
                // reply is read, whether or not the connect succeeded.
                RPSocketConnection.LIMIT_CONCURRENT_CONNECT.release();
            }
        }

        Selector selector = null;
        try
        {
            selector = Selector.open();

            channel.register(selector, SelectionKey.OP_READ);

            // foundCRLF means the last line ending seen was a newline followed by nothing but
            // carriage returns; a second newline then ends the header. For CR LF CR LF, the first
            // LF sets it, the CR keeps it, and the second LF ends the header without being
            // appended.
            boolean foundCRLF = false;
            boolean readingHeader = true;
            boolean readHeader = false;
            StringBuffer httpHeader = new StringBuffer(1024);
            ByteArrayOutputStream httpBodyData = null;
            int bytesReadSoFar = 0;

            while (true)
            {
                long timeout = deadline - System.currentTimeMillis();
                if (timeout <= 0)
                {
                    throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
                }
                else if (selector.select(timeout) == 0)
                {
                    // select came back empty before the deadline, so reading stops and whatever
                    // has arrived is parsed.
                    timeout = deadline - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        throw new RPServerTimeoutException("Could not get results for " + requestInfo.timeout + " milliseconds");
                    }
                    break;
                }

                Iterator it = selector.selectedKeys().iterator();
                it.next();
                it.remove();

                int read = channel.read(bytes);
                if (read == -1)
                {
                    break;
                }

                bytes.flip();
                if (readingHeader)
                {
                    // Whether we switch to the body or not, we look at the entire buffer.
                    while (bytes.hasRemaining())
                    {
                        byte b = bytes.get();
                        if (foundCRLF && (b == '\n'))
                        {
                            readingHeader = false;
                            // The loop stops at the end of the header and leaves the rest of the
                            // buffer as the first body bytes. A 100-byte read whose header ends at
                            // byte 60 leaves 40 bytes for the body step below.
                            break;
                        }
                        else if (b == '\n')
                        {
                            foundCRLF = true;
                        }
                        else if (b == '\r')
                        {
                            // just keep looking
                        }
                        else
                        {
                            foundCRLF = false;
                        }
                        httpHeader.append((char) b);
                    }
                }

                if (!readingHeader && !readHeader)
                {
                    // We have the header that we need. Parse it.
                    parseHeader(httpHeader.toString());
                    // readHeader makes the header get parsed only once, on the read where the
                    // blank line appears.
                    readHeader = true;
                    if (contentLength > 0)
                    {
                        // contentLength is read after parseHeader runs. With a length of zero or
                        // less no body buffer is made, so any body bytes then fail with
                        // BAD_LENGTH. The starting capacity is capped at the read buffer's size.
                        httpBodyData = new ByteArrayOutputStream(Math.min(contentLength, bytes.capacity()));
                    }
                }

                if (!readingHeader)
                {
                    // We have some body characters coming in. Add them to the body buffer if they fit;
                    // otherwise, throw an exception, since we can't trust this response.
                    int remaining = bytes.remaining();
                    if (remaining > 0)
                    {
                        // With contentLength 100, 60 bytes stored and 50 more arriving, 110
                        // exceeds 100 and the reply is rejected. A body shorter than declared is
                        // still parsed.
                        if ((httpBodyData == null) || ((bytesReadSoFar + remaining) > contentLength))
                        {
                            throw new RPServerOKException(BAD_LENGTH);
                        }
                        byte chunk[] = new byte[remaining];
                        bytes.get(chunk);
                        httpBodyData.write(chunk, 0, remaining);
                        bytesReadSoFar += remaining;
                    }
                }

                bytes.clear();
            }

            // A stream that ends before the header does is checked as it stands, so a server that
            // closes without an answer fails the request.
            if (!readHeader)
            {
                parseHeader(httpHeader.toString());
            }

            if (httpBodyData != null)
            {
                // The body is decoded as UTF-8 only once all of it is in, so a multi-byte
                // character split across two reads is decoded whole.
                parseBody(new String(httpBodyData.toByteArray(), "UTF8"));
            }
        }
        finally
        {
            if (selector != null)
            {
                try
                {
                    selector.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }
}
