package com.quaretec.rpbean;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import offerserver.OfferServer;

/** Starts stand-in offer servers in-process on free ports and stops them after each test. */
public abstract class StandInCase {
  private final List<OfferServer> servers = new ArrayList<>();
  private final List<RPManager> managers = new ArrayList<>();

  OfferServer start(String... options) throws Exception {
    // The two fixed entries put the offers file first; the server reads its arguments as
    // name/value pairs, so options must come in pairs too.
    String[] args = new String[options.length + 2];
    args[0] = "--offers";
    args[1] = "src/test/resources/offers.txt";
    System.arraycopy(options, 0, args, 2, options.length);
    OfferServer server = new OfferServer(args);
    servers.add(server);
    return server;
  }

  /** A port that nothing listens on. */
  int deadPort() throws Exception {
    OfferServer server = start();
    // Stopping frees the port just bound, and the closed socket still reports it, so the returned
    // port had no listener a moment ago.
    server.stop();
    return server.port();
  }

  RPManager manager(String host, int port) {
    RPManager manager = new RPManager();
    managers.add(manager);
    manager.setServerName(host);
    manager.setServerPort(port);
    manager.setUserName("user");
    manager.setPassword("secret");
    return manager;
  }

  RPResponse welcome(RPManager manager, String name) {
    RPRequest request = manager.newRequest("Welcome");
    request.setData("Name", name);
    return request.sendRequest();
  }

  long count(OfferServer server, String prefix) {
    // Streaming a synchronized list is not atomic, so the lock is held while handler threads may
    // still be adding lines.
    synchronized (server.received) {
      return server.received.stream().filter(line -> line.startsWith(prefix)).count();
    }
  }

  /** Waits up to two seconds for the server to record a line that starts with prefix. */
  long countSoon(OfferServer server, String prefix) throws InterruptedException {
    // At most 100 polls of 20 ms each, which is the two seconds; it returns early on the first
    // matching line and may still return 0.
    for (int i = 0; i < 100 && count(server, prefix) == 0; i++) {
      Thread.sleep(20);
    }
    return count(server, prefix);
  }

  @After
  public void stopAll() throws Exception {
    // Managers are logged out first, while their servers still listen, and only then are the
    // servers closed.
    for (RPManager manager : managers) {
      manager.logout();
    }
    for (OfferServer server : servers) {
      server.stop();
    }
  }
}
