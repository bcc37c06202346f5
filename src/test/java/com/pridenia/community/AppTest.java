/*
 * Robolectric tests that run PollingWorker against the local Forum stub and check which
 * notifications come out. Each test gets a new Forum that accepts only the "_t=signed-in" session.
 * signIn starts the stub and stores that cookie before every test. poll runs the worker
 * synchronously. Launch.posted returns the posted notifications and then clears them, so each
 * assertion sees the output of one poll only.
 */
package com.pridenia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import forum.Forum;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final Forum forum = new Forum("_t=signed-in");

  @Before
  public void signIn() throws Exception {
    // start has to come before any poll, because it points the https proxy system properties at
    // the stub.
    forum.start();
    CookieManager.getInstance().setCookie("https://community.example", "_t=signed-in");
  }

  private Result poll() {
    return TestWorkerBuilder.from(context, PollingWorker.class, new SynchronousExecutor()).build().doWork();
  }

  /**
   * post_number is id % 3, so id 4 gives post 1 and id 6 gives post 0. Ids of 9 and up get a null
   * topic_title, and JSONObject.put removes the key for a null value.
   */
  private void add(int id, int type, boolean read, int minute) throws Exception {
    forum.add(new JSONObject().put("id", id).put("notification_type", type).put("read", read)
        .put("created_at", String.format("2026-12-16T10:%02d:00.000Z", minute)).put("topic_id", id)
        .put("post_number", id % 3).put("slug", "s").put("badge_name", "Badge " + id)
        .put("data", new JSONObject().put("display_username", "user" + id).put("topic_title", id < 9 ? "Topic " + id : null)));
  }

  @Test
  public void startSchedulesPollingThatPostsNotifications() throws Exception {
    CookieManager.getInstance().removeAllCookies(null);
    assertEquals("Poll 1:\n"
        + "  Badge Earned! | First Post | https://community.example/t/topic/0\n"
        + "  Message from sam | Meetup | https://community.example/t/meetup/57\n"
        + "  alex replied | Welcome | https://community.example/t/welcome/42/3\n"
        + "Poll 2: no notifications posted\n", Launch.run("stubs/notifications.json"));
    assertEquals("com.pridenia.community", context.getPackageName());
    assertEquals(34, context.getApplicationInfo().targetSdkVersion);
    assertEquals("Pridenia", context.getString(R.string.app_name));
    assertNotNull(context.getDrawable(R.drawable.ic_stat_name));
  }

  @Test
  public void postsEachNewUnreadNotificationOnceTitledByType() throws Exception {
    // The first poll is expected to skip read id 3. Type 9 uses only the username when a title is
    // present (id 6) and generic text when it is absent (id 9).
    add(1, 12, false, 1);
    add(2, 6, false, 2);
    add(3, 2, true, 3);
    add(4, 1, false, 4);
    add(6, 9, false, 6);
    add(9, 9, false, 9);
    assertEquals(Result.success(), poll());
    assertEquals(List.of("Badge Earned! | Badge 1 | https://community.example/t/s/1/1",
        "Message from user2 | Topic 2 | https://community.example/t/s/2/2",
        "Pridenia | New Notification | https://community.example/t/s/9",
        "user4 mentioned you | Topic 4 | https://community.example/t/s/4/1",
        "user6 | Topic 6 | https://community.example/t/s/6"), Launch.posted(context));

    // Id 8 has the same created_at as id 9 from the first poll, and the expected list leaves it
    // out while ids 5 and 7 appear.
    add(5, 5, false, 10);
    add(7, 2, false, 11);
    add(8, 1, false, 9);
    assertEquals(Result.success(), poll());
    assertEquals(List.of("user5 liked | Topic 5 | https://community.example/t/s/5/2",
        "user7 replied | Topic 7 | https://community.example/t/s/7/1"), Launch.posted(context));
  }

  @Test
  public void endsBySettingCookieAndForumAnswer() throws Exception {
    add(1, 2, false, 1);
    // The stub answers an unknown session with 403, and the test expects retry for it. With no
    // cookie at all it expects failure.
    CookieManager.getInstance().setCookie("https://community.example", "_t=expired");
    assertEquals(Result.retry(), poll());
    CookieManager.getInstance().removeAllCookies(null);
    assertEquals(Result.failure(), poll());

    CookieManager.getInstance().setCookie("https://community.example", "_t=signed-in");
    // With this flag false in the "MainActivity" preferences, the test expects success and nothing
    // posted.
    context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("notifications_enabled", false).commit();
    assertEquals(Result.success(), poll());
    assertEquals(List.of(), Launch.posted(context));
  }
}
