/*
 * Hosts the React Native root component and drives in-app updates through the Play update manager.
 * On create and on resume it schedules a check on a background thread after a short delay. The
 * create path starts an immediate update when one is available, and the resume path restarts one
 * already in progress. The create path always makes a new manager, while the resume path makes one
 * only if none exists. Both report back through onActivityResult, where a failed or cancelled
 * update closes the app. A static copy of the last locale lets a configuration change rebuild the
 * React context only when the language changed.
 */
package com.galsavik.jiogamestore;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.react.ReactActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivity extends ReactActivity implements ComponentCallbacks2 {

  String tag = "MainActivity";

  private AppUpdateManager appUpdateManager;

  public static long lastUpdateTime = 0;

  /**
   * Static, so it outlives a recreated activity. It is set on create and compared in
   * onConfigurationChanged.
   */
  static String lastLocale = null;

  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of the saved state means nothing from a previous instance is restored.
    super.onCreate(null);
    lastLocale = getResources().getConfiguration().locale.toString();
    // The 1000 ms delay here, against 1100 ms on resume, normally lets this path create the
    // manager before the resume path checks for it.
    runAfterDelay(this::registerUpdateListenerOnCreate,1000);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    System.gc();
  }

  @Override
  protected void onResume() {
    super.onResume();
    String logTag = "A_SDK " + tag;
    runAfterDelay(this::registerUpdateListenerOnResume,1100);
  }

  @Override
  protected void onStart() {
    super.onStart();
    String logTag = "A_SDK " + tag;
  }

  @Override
  public void onTrimMemory(int level) {
    // Collection is only requested when the UI is hidden; System.gc is a hint the runtime may
    // ignore.
    if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
      System.gc();
    }
  }

  public static void runAfterDelay(final Runnable r, final int ms) {
    // Each call starts a new thread that sleeps and then runs r on that same thread, not the UI
    // thread. An interruption or any exception from r is printed and swallowed.
    new Thread(() -> {
      try {
        Thread.sleep(ms);
        r.run();
      }catch(Exception ex){
        System.err.println(ex);
      }
    }).start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    String message = "onActivity request code: " + requestCode + "resultCode" +resultCode;

    // 530 marks results from the update flow. Any result other than RESULT_OK, such as the user
    // cancelling, finishes every activity in the task.
    if (requestCode == MY_REQUEST_CODE) {
      if (resultCode != RESULT_OK) {
        String failureMessage = "Update flow failed! Result code: " + resultCode;
        // Close the app if the update is cancelled or fails.
        finishAffinity();
      }
    }
    else if(resultCode == 200){
      // Results for other request codes also close the app when their result code is 200.
      finishAffinity();
    }
  }

  private void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {

    // Update available (2) and the IMMEDIATE update type (1) is allowed
    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
      if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
        try {
          appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, MY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void registerUpdateListenerOnCreate() {

    // Creates instance of the manager.
    this.appUpdateManager = AppUpdateManagerFactory.create(this);
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> startImmediateUpdate(appUpdateInfo));

  }

  private void resumeInProgressUpdate(AppUpdateInfo appUpdateInfo) {

    // Only an update this app already started is resumed here; new updates are started only from
    // the create path.
    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
      // If an in-app update is already running, resume the update.
      try {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, MY_REQUEST_CODE);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }
  }

  private void registerUpdateListenerOnResume() {
    // Creates instance of the manager.
    if(this.appUpdateManager == null)
      this.appUpdateManager = AppUpdateManagerFactory.create(this);

    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> resumeInProgressUpdate(appUpdateInfo));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    String currentLocale = newConfig.locale.toString();
    // Only a real language change triggers the toast and the rebuild; other configuration changes
    // that reach here pass through.
    if (!lastLocale.equals(currentLocale)) {
      lastLocale = currentLocale;
      Toast.makeText(this.getApplicationContext(), "Applying language Settings",Toast.LENGTH_LONG).show();
      // Rebuilds the React context in the background so the JavaScript side starts again under the
      // new locale.
      this.getReactInstanceManager().recreateReactContextInBackground();
    }
  }

  private static final int MY_REQUEST_CODE = 530;

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "JioGameStore";
  }
}
