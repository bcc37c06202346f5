package com.pridenia.community;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollingWorker extends Worker {

  private static final String CHANNEL_ID = "pridenia_channel_v1";

  public PollingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {
    try {
      Context context = getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

      boolean isEnabled = prefs.getBoolean("notifications_enabled", true);
      if (!isEnabled) return Result.success();

      CookieManager cookieManager = CookieManager.getInstance();
      String cookies = cookieManager.getCookie("https://community.example");

      if (cookies == null || cookies.isEmpty()) return Result.failure();

      String totalsJson = fetchUrl("https://community.example/notifications/totals.json", cookies);
      JSONObject totals = new JSONObject(totalsJson);
      int unreadNotifs = totals.optInt("unread_notifications", 0);
      int unreadPms = totals.optInt("unread_private_messages", 0);

      if (unreadNotifs > 0 || unreadPms > 0) {
        String listJson = fetchUrl("https://community.example/notifications.json?recent=true&limit=10&silent=true", cookies);
        JSONObject listData = new JSONObject(listJson);
        JSONArray notifications = listData.optJSONArray("notifications");

        if (notifications != null) {
          String lastTimeStr = prefs.getString("pridenia_last_time", new Date(0).toInstant().toString());
          String newestDateStr = lastTimeStr;
          boolean newestUpdated = false;

          for (int i = 0; i < notifications.length(); i++) {
            JSONObject notif = notifications.getJSONObject(i);
            String createdAtStr = notif.getString("created_at");
            boolean isRead = notif.getBoolean("read");

            if (createdAtStr.compareTo(lastTimeStr) > 0 && !isRead) {
               if (createdAtStr.compareTo(newestDateStr) > 0) newestDateStr = createdAtStr;
               sendNotification(notif);
               newestUpdated = true;
            }
          }

          if (newestUpdated) {
             prefs.edit().putString("pridenia_last_time", newestDateStr).apply();
          }
        }
      }
      return Result.success();
    } catch (Exception e) {
      e.printStackTrace();
      return Result.retry();
    }
  }

  private String fetchUrl(String urlString, String cookies) throws Exception {
    URL url = new URL(urlString);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setRequestProperty("Cookie", cookies);
    conn.setRequestProperty("User-Agent", "PrideniaApp/1.0");

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) result.append(line);
      return result.toString();
    } finally {
      conn.disconnect();
    }
  }

  private void sendNotification(JSONObject notifData) {
    try {
      int id = notifData.optInt("id", (int) System.currentTimeMillis());
      int type = notifData.optInt("notification_type");
      JSONObject data = notifData.optJSONObject("data");
      String displayName = (data != null) ? data.optString("display_username", "Info") : "Info";
      String topicTitle = (data != null) ? data.optString("topic_title", "") : "";

      String title = "Pridenia";
      String text = "New Notification";

      if (type == 12) {
          title = "Badge Earned!";
          text = notifData.optString("badge_name", "New Badge");
      } else if (type == 6) {
          title = "Message from " + displayName;
          text = topicTitle;
      } else if (type == 1) {
          title = displayName + " mentioned you";
          text = topicTitle;
      } else if (type == 2) {
          title = displayName + " replied";
          text = topicTitle;
      } else if (type == 5) {
          title = displayName + " liked";
          text = topicTitle;
      } else {
          if(!topicTitle.isEmpty()) {
             title = displayName;
             text = topicTitle;
          }
      }

      String slug = notifData.optString("slug", "topic");
      int topicId = notifData.optInt("topic_id", 0);
      int postNumber = notifData.optInt("post_number", 0);
      String fullUrl = "https://community.example/t/" + slug + "/" + topicId + (postNumber > 0 ? "/" + postNumber : "");

      Context context = getApplicationContext();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

      NotificationManager notificationManager;
      // Android 8+
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // IMPORTANCE_HIGH = Heads Up (Pop up + Sound)
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Pridenia Notifications", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true); // Ensure vibe is on
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
      } else {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_stat_name)
          .setContentTitle(title)
          .setContentText(text)
          .setPriority(NotificationCompat.PRIORITY_MAX) // Heads-up on versions before channels
          .setDefaults(Notification.DEFAULT_ALL)
          .setContentIntent(pendingIntent)
          .setAutoCancel(true);

      notificationManager.notify(id, builder.build());
    } catch (Exception e) { e.printStackTrace(); }
  }
}
