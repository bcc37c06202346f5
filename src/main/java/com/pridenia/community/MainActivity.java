/*
 * Shows the community site in a full-screen WebView with JavaScript and DOM storage on. On Android
 * 13 and later it asks for the notification permission. It then registers one unique periodic
 * PollingWorker job that runs every 15 minutes.
 */
package com.pridenia.community;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

  /**
   * Unique-work name. Launch looks the job up by this same name, so both must match.
   */
  static final String POLLING_WORK = "pridenia_polling";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView rather than handing it to a
    // browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl("https://community.example");
    setContentView(webView);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    // KEEP leaves an already enqueued job with this name untouched, so recreating the activity
    // does not restart the period.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(POLLING_WORK, ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(PollingWorker.class, 15, TimeUnit.MINUTES).build());
  }
}
