/*
 * Serves app and device facts and a few system actions to JavaScript: a fixed app version name and
 * code, the device model and manufacturer, cancelling a notification by id, and requesting garbage
 * collection. The other bridge methods have empty bodies, so calls to them return without doing
 * anything. getAppSessionId returns null.
 */
package com.galsavik.jiogamestore.analytics;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AnalyticsSDKModule extends ReactContextBaseJavaModule {

    String TAG = "A_SDK AnalyticsSDKModule";

    /**
     * openTime holds the epoch-millisecond time at which React Native constructed this module.
     */
    private long openTime, closeTime, resumeTime;

    public AnalyticsSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        openTime = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return "AnalyticsSDKModule";
    }

    @ReactMethod
    public void getAppVersion(Callback cb) {
        // The callback receives two arguments: the version name string first, then the integer
        // version code.
        cb.invoke("2.5.12", 202050322);
    }

    @ReactMethod
    public void getDeviceModelId(Callback cb) {
        // Passes Build.MODEL then Build.MANUFACTURER, so JavaScript gets the model as the first
        // argument and the maker as the second.
        cb.invoke(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
    }

    @ReactMethod
    public void setNotificationData(String title, String appName, long timer, String asset_url, String notification_key) {
    }

    @ReactMethod
    public void cancelNotification(String notid) {
        NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // notid must be a decimal integer string such as "42"; anything else makes
        // Integer.parseInt throw NumberFormatException before any notification is cancelled.
        // Cancelling an id with no posted notification has no effect.
        notificationManager.cancel(Integer.parseInt(notid));

    }

    @ReactMethod
    public void init() {
    }

    @ReactMethod
    public String getAppSessionId() {
        return null;
    }

    @ReactMethod
    public void freeMemory() {
        // Runs pending finalizers first so the objects they release can be reclaimed by the
        // collection requested next; both gc calls are only requests that the runtime may ignore.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @ReactMethod
    public void setSubscriberID(String id) {
    }

    @ReactMethod
    public void printPrepareAppSession() {
    }

    @ReactMethod
    public void setSSOLoginCredentials(String sessionID, String ssoToken, String ssoID) {
    }

    @ReactMethod
    public void setGameScore(String gameName, int score) {

    }

    @ReactMethod
    public void markAppClose() {
    }

    @ReactMethod
    public void addGameDuration(String gameName, String score) {

    }

    @ReactMethod
    public void markAppResume() {
    }

    @ReactMethod
    public void printAppSession() {

    }

    @ReactMethod
    public void markGameOpen(String category) {

    }

    @ReactMethod
    public void markAppLoaded() {

    }

    @ReactMethod
    public void setAppDuration() {

    }

    @ReactMethod
    public void markAppDownload(String gameDetail, String FROM_JIO_GO) {

    }

    @ReactMethod
    public void markAppInstall(String gameDetail, String FROM_JIO_GO) {

    }

    @ReactMethod
    public void markAppUninstall(String uninstallDetail, String FROM_JIO_GO) {

    }

    @ReactMethod
    public void markAppUpdate(String update, String gameDetail, String FROM_JIO_GO, String gamename) {

    }

    @ReactMethod
    public void setApiError(String error_type, int rescode, String apiUrl) {
    }

    @ReactMethod
    public void markGameClose(String category) {
    }

    @ReactMethod
    public void markDiu(String actions, String category, String game, String notification_time) {

    }

    @ReactMethod
    public void markDeepLinkOpen(String openJioGupmae, String category5, String Long, String fromAccordionJioGames) {

    }

    @ReactMethod
    public void syncNativeGamesSession(String category5) {

    }

    @ReactMethod
    public void syncNativeGameSessions() {

    }

    @ReactMethod
    public void markSearchResultClicked(String search, String list_of_results) {

    }
}
