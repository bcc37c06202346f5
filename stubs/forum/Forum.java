// Stands in for the community forum: an HTTPS proxy on 127.0.0.1 that itself answers as community.example.
package forum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class Forum {

  private final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
  private final String session;

  public Forum(String session) {
    this.session = session;
  }

  public void load(Path file) throws Exception {
    JSONArray list = new JSONObject(Files.readString(file)).getJSONArray("notifications");
    for (int i = 0; i < list.length(); i++) add(list.getJSONObject(i));
  }

  public void add(JSONObject notification) {
    notifications.add(notification);
  }

  public void start() throws IOException {
    for (String store : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
      System.setProperty(store, "stubs/forum.p12");
      System.setProperty(store + "Password", "changeit");
    }
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    Thread accepting = new Thread(() -> {
      while (true) {
        try (Socket client = server.accept()) {
          serve(client);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    accepting.setDaemon(true);
    accepting.start();
  }

  private void serve(Socket client) throws Exception {
    // The CONNECT request is read and thrown away, so every tunnel ends at this stub whatever host
    // it names, whereas a standard HTTPS proxy would open the tunnel to that named host and relay
    // bytes unchanged.
    readHead(client);
    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
    SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(client, null, 0, false);
    socket.setUseClientMode(false);
    List<String> head = readHead(socket);
    String target = head.get(0).split(" ")[1];
    String body = "{}";
    String status = "403 Forbidden";
    if (head.stream().anyMatch(h -> h.toLowerCase().startsWith("cookie:") && (h.replace(';', ' ') + " ").contains(" " + session + " "))) {
      status = "200 OK";
      if (target.startsWith("/notifications/totals.json")) body = totals().toString();
      else if (target.startsWith("/notifications.json")) body = recent(target).toString();
      else status = "404 Not Found";
    }
    socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
    socket.close();
  }

  private JSONObject totals() throws Exception {
    long unread = notifications.stream().filter(n -> !n.optBoolean("read")).count();
    long messages = notifications.stream().filter(n -> !n.optBoolean("read") && n.optInt("notification_type") == 6).count();
    return new JSONObject().put("unread_notifications", unread - messages).put("unread_private_messages", messages);
  }

  private JSONObject recent(String target) throws Exception {
    int limit = target.matches(".*[?&]limit=\\d+.*") ? Integer.parseInt(target.replaceAll(".*[?&]limit=(\\d+).*", "$1")) : Integer.MAX_VALUE;
    List<JSONObject> newest = new ArrayList<>(notifications);
    newest.sort(Comparator.comparing((JSONObject n) -> n.optString("created_at")).reversed());
    return new JSONObject().put("notifications", new JSONArray(newest.subList(0, Math.min(limit, newest.size()))));
  }

  private static List<String> readHead(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    List<String> lines = new ArrayList<>();
    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) lines.add(line);
    return lines;
  }
}
