/*
 * Stand-in for the offer server, which can't be had here. It answers the client library's
 * requests over HTTP/1.0, plain and TLS:
 *   Ping               200 with the Timeout and DispatchInfo headers given as options
 *   ProcessEventSize   the offers of the event, read from the offers file
 *   SendEvent          recorded and printed, empty body
 *   anything else      404; wrong user or password in the path 401
 * A connection closed before its request line is recorded as "Closed".
 * The offers file has one offer a line, "Event|Attr=value|Attr=value" (or "Package.Event|..."),
 * and # comments; "{Field}" in a value is replaced by that field's value in the request.
 *
 * Run: java stubs/server/offerserver/OfferServer.java [options]
 * Options: --port N (0: a free one)  --tls-port N  --keystore FILE  --storepass PW
 *          --user U  --password P  --offers FILE  --timeout MS  --dispatch-info TEXT  --delay MS
 * The tests start it in-process with the same options.
 */
package offerserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OfferServer {
  private static final Pattern PATH =
      Pattern.compile("/@([^:/]*):([^/]*)/WebPoint/([^./?]*)\\.wpt(?:\\?(.*))?");

  private final Map<String, String> options = new HashMap<>();
  private final Map<String, List<String[]>> offers = new HashMap<>();
  private final List<ServerSocket> sockets = new ArrayList<>();
  private final List<Thread> acceptors = new ArrayList<>();
  /** What the server was asked: "Ping", or the target, event key and fields of an event. */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());

  public OfferServer(String... args) throws Exception {
    for (int i = 0; i + 1 < args.length; i += 2) {
      options.put(args[i], args[i + 1]);
    }
    if (options.containsKey("--offers")) {
      for (String line : Files.readAllLines(Paths.get(options.get("--offers")))) {
        if (!line.isBlank() && !line.startsWith("#")) {
          String[] parts = line.split("\\|");
          offers.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts);
        }
      }
    }
    InetAddress loopback = InetAddress.getLoopbackAddress();
    listen(new ServerSocket(Integer.parseInt(option("--port", "0")), 50, loopback));
    if (options.containsKey("--tls-port")) {
      char[] password = option("--storepass", "changeit").toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(option("--keystore", "stubs/server/server.p12"))) {
        keyStore.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      listen(context.getServerSocketFactory().createServerSocket(
          Integer.parseInt(options.get("--tls-port")), 50, loopback));
    }
  }

  public int port() {
    return sockets.get(0).getLocalPort();
  }

  public int tlsPort() {
    return sockets.get(1).getLocalPort();
  }

  public void stop() throws IOException, InterruptedException {
    for (ServerSocket socket : sockets) {
      socket.close();
    }
    for (Thread acceptor : acceptors) {
      acceptor.join();
    }
  }

  private String option(String name, String otherwise) {
    return options.getOrDefault(name, otherwise);
  }

  private void listen(ServerSocket socket) {
    sockets.add(socket);
    Thread acceptor = new Thread(() -> {
      while (!socket.isClosed()) {
        try {
          Socket connection = socket.accept();
          if (socket.isClosed()) {
            connection.close();
            break;
          }
          Thread handler = new Thread(() -> serve(connection));
          handler.setDaemon(true);
          handler.start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
    acceptors.add(acceptor);
  }

  private void serve(Socket connection) {
    try (Socket socket = connection) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      String requestLine = in.readLine();
      if (requestLine == null) {
        received.add("Closed");  // the client closed the connection without a request
      }
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        // the headers (the SessionId cookie) are not used
      }
      socket.getOutputStream().write(respond(requestLine));
    } catch (IOException | InterruptedException e) {
      // the client went away
    }
  }

  private byte[] respond(String requestLine) throws InterruptedException {
    String[] words = requestLine == null ? new String[0] : requestLine.split(" ");
    Matcher path = PATH.matcher(words.length > 1 ? words[1] : "");
    if (!path.matches()) {
      return response("404 Not Found", "", "");
    }
    if (!decode(path.group(1)).equals(option("--user", "user"))
        || !decode(path.group(2)).equals(option("--password", "secret"))) {
      return response("401 Unauthorized", "", "");
    }
    String target = path.group(3);
    if (target.equals("Ping")) {
      received.add(target);
      String headers = (options.containsKey("--timeout") ? "Timeout: " + options.get("--timeout") + "\r\n" : "")
          + (options.containsKey("--dispatch-info") ? "DispatchInfo: " + options.get("--dispatch-info") + "\r\n" : "");
      return response("200 OK", headers, "");
    }
    if (!target.equals("ProcessEventSize") && !target.equals("SendEvent")) {
      return response("404 Not Found", "", "");
    }
    String event = "";
    String field = null;
    Map<String, String> fields = new LinkedHashMap<>();
    for (String pair : path.group(4) == null ? new String[0] : path.group(4).split("&")) {
      String name = pair.substring(0, Math.max(pair.indexOf('='), 0));
      String value = decode(pair.substring(pair.indexOf('=') + 1));
      if (name.equals("Package")) {
        event = value + "." + event;
      } else if (name.equals("Event")) {
        event = event + value;
      } else if (name.equals("Field")) {
        field = value;
      } else if (name.equals("Value") && field != null) {
        fields.put(field, value);
      }
    }
    Thread.sleep(Long.parseLong(option("--delay", "0")));
    String line = target + " " + event + " " + fields;
    received.add(line);
    if (target.equals("SendEvent")) {
      System.out.println(line);
      return response("200 OK", "", "");
    }
    StringBuilder body = new StringBuilder();
    for (String[] offer : offers.getOrDefault(event, Collections.emptyList())) {
      body.append("Id|");
      for (int i = 1; i < offer.length; i++) {
        String name = offer[i].substring(0, offer[i].indexOf('='));
        String value = offer[i].substring(offer[i].indexOf('=') + 1);
        for (Map.Entry<String, String> f : fields.entrySet()) {
          value = value.replace("{" + f.getKey() + "}", f.getValue());
        }
        body.append(name).append('|').append(value.length()).append('|').append(value);
      }
    }
    return response("200 OK", "", body.toString());
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static byte[] response(String status, String headers, String body) {
    byte[] content = body.getBytes(StandardCharsets.UTF_8);
    String head = "HTTP/1.0 " + status + "\r\nContent-Length: " + content.length + "\r\n" + headers + "\r\n";
    byte[] bytes = new byte[head.length() + content.length];
    System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, bytes, 0, head.length());
    System.arraycopy(content, 0, bytes, head.length(), content.length);
    return bytes;
  }

  public static void main(String[] args) throws Exception {
    OfferServer server = new OfferServer(args);
    System.out.println("Offer server stand-in on port " + server.port()
        + (server.sockets.size() > 1 ? ", TLS port " + server.tlsPort() : ""));
    Thread.currentThread().join();
  }
}
