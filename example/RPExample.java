/*
 * Example: logs in to an offer server, fetches a default offer, sends one event synchronously and
 * prints each offer's attributes, sends one asynchronously, and logs out.
 * Arguments: server port backupServer backupPort user password secure(true|false) name
 * (a backup server of "-" means none). The README has the command that runs it.
 */
import com.quaretec.rpbean.RPManager;
import com.quaretec.rpbean.RPRequest;
import com.quaretec.rpbean.RPResponse;

public class RPExample {
  public static void main(String[] args) {
    RPManager manager = new RPManager();
    manager.setServerName(args[0]);
    manager.setServerPort(Integer.parseInt(args[1]));
    // With a backup of "-" both backup arguments are skipped, so args[3] is never read.
    if (!args[2].equals("-")) {
      manager.setBackupServerName(args[2]);
      manager.setBackupServerPort(Integer.parseInt(args[3]));
    }
    manager.setUserName(args[4]);
    manager.setPassword(args[5]);
    manager.setSecureConnection(Boolean.parseBoolean(args[6]));
    // Login reports failure by returning false, not by throwing; getLastError holds the reason.
    if (!manager.login()) {
      System.out.println("Login failed: " + manager.getLastError());
      return;
    }
    // The backup and timeout printed here can be the values sent by the server at login, not the
    // arguments given.
    System.out.println("Logged in; backup " + manager.getBackupServerName() + ":" + manager.getBackupServerPort()
        + ", timeout " + manager.getTimeout() + " s");

    // Default offers can be fetched only before the first request.
    if (manager.getDefaultOffer("Spring")) {
      System.out.println("Default offer for Spring: " + manager.getDefaultAttributeValue("Spring", "Title"));
    } else {
      System.out.println("No default offer for Spring: " + manager.getLastError());
    }

    RPRequest request = manager.newRequest("Welcome");
    request.setData("Name", args[7]);
    RPResponse response = request.sendRequest();
    // A failed request is only reported; its offers are still listed below.
    if (!response.isSuccess()) {
      System.out.println("Request failed: " + response.getErrorMessage());
    }
    for (int i = 0; i < response.getOfferCount(); i++) {
      // isDefaultOffer describes the whole response, so every offer gets the same mark.
      System.out.println("Offer " + i + (response.isDefaultOffer() ? " (default)" : "") + ":");
      String[] names = response.getAttributeNames(i);
      for (int j = 0; j < names.length; j++) {
        System.out.println("  " + names[j] + " = " + response.getAttributeValue(i, names[j]));
      }
    }

    // Not waited for here; logout sends the queued event before it returns.
    request.sendRequestAsync();
    manager.logout();
    System.out.println("Logged out");
  }
}
