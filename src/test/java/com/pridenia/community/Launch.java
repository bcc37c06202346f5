/*
 * Runs the app end to end under Robolectric and reports what the user would see. run loads
 * notifications from a JSON file into a Forum stub and builds MainActivity so that it enqueues its
 * periodic job. It then forces two periods through the WorkManager test driver and formats what
 * each poll posted. posted reads the shadow NotificationManager and cancels everything afterward,
 * so each poll reports only its own notifications.
 */
package com.pridenia.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import forum.Forum;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

  static String run(String notifications) throws Exception {
    Forum forum = new Forum("_t=launch");
    forum.load(Path.of(notifications));
    forum.start();
    Context context = RuntimeEnvironment.getApplication();
    // This has to run before the activity is built, so the job it enqueues lands in the test
    // WorkManager and runs synchronously on setPeriodDelayMet.
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    Robolectric.buildActivity(MainActivity.class).setup();
    CookieManager.getInstance().setCookie("https://community.example", "_t=launch");

    WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(MainActivity.POLLING_WORK).get().get(0);
    StringBuilder out = new StringBuilder();
    for (int poll = 1; poll <= 2; poll++) {
      WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work.getId());
      List<String> posted = posted(context);
      out.append("Poll " + poll + (posted.isEmpty() ? ": no notifications posted\n" : ":\n"));
      posted.forEach(line -> out.append("  " + line + "\n"));
    }
    return out.toString();
  }

  static List<String> posted(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Each line is title | text | content-intent data. Sorting makes the result independent of
    // posting order.
    List<String> lines = shadowOf(manager).getAllNotifications().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + shadowOf(n.contentIntent).getSavedIntent().getData())
        .sorted().toList();
    manager.cancelAll();
    return lines;
  }

  @Test
  public void launch() throws Exception {
    // The input file can be chosen with the notifications system property.
    System.out.print(run(System.getProperty("notifications", "stubs/notifications.json")));
  }
}
