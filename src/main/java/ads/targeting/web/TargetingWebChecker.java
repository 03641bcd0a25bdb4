/*
 * Evaluates an ad-level targeting expression against key-value pairs by running a bundled
 * JavaScript validator inside an off-screen WebView, then reports the boolean to an
 * AdEventListener. Construction starts a load on the UI thread: the WebView is built, the script
 * comes from TargetingJs or the TargetingValidator.js asset, and it is wrapped in an HTML page.
 * checkAdLevelTargeting either runs the expression at once or keeps it in the pending fields until
 * onPageFinished runs it. The page's answer, the two-second timer and load errors all go through
 * sendResponse, whose responded flag allows one reply per check.
 */
package ads.targeting.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.adcallback.AdEventListener;
import ads.player.Logger;
import ads.player.TargetingJs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class TargetingWebChecker {
    /**
     * Receives the script text once TargetingJs has fetched it; an empty or null value makes
     * initWebView fall back to the bundled asset.
     */
    public interface JsLoadCallback {
        void onScriptLoaded(String jscript);
    }

    /**
     * Registered on the WebView under jsInterfaceName, so page script reaches it as tvjsInterface.
     * A call means the expression was evaluated, so the value is sent as a successful response.
     */
    public final class JsBridge {
        @JavascriptInterface
        public final void onMatchTargetingExpression(boolean value) {
            Logger.Companion.debug(adspotId + ": matchTargetingExpression returned with: " + value);
            sendResponse(true, Boolean.valueOf(value));
        }
    }

    /**
     * Used to post all WebView work to the UI thread; release and startLoading dereference it
     * without a null check.
     */
    private Activity activity;
    private final String jsInterfaceName = "tvjsInterface";
    private AdEventListener jsCallback;
    private boolean jsLoaded;
    private boolean loading;
    /**
     * Reset by each checkAdLevelTargeting call and set by the first sendResponse, so a late JS
     * answer after a timeout is only logged.
     */
    private boolean responded;
    /**
     * Non-null while a timeout is armed; sendResponse shuts it down and clears it.
     */
    private ScheduledExecutorService timeoutExecutor;
    /**
     * Holds the latest check made before the script finished loading; kept together with
     * pendingKeyValues and cleared once run.
     */
    private String pendingExpression;
    private JSONObject pendingKeyValues;
    private String adspotId;
    private volatile WebView webView;

    public TargetingWebChecker(Activity mContext) {
        this.activity = mContext;
        startLoading();
    }

    /**
     * Reads the bundled asset line by line, rejoining lines with '\n'. If the asset is empty, the
     * first readLine returns null, the StringBuilder constructor throws, and the catch leaves
     * contents empty, so an empty string is returned. Failures from close() are rethrown unchecked
     * through sneakyThrow.
     */
    private final String readTargetingScript(AssetManager manager) {
        StringBuilder contents = new StringBuilder();
        BufferedReader br = null;
        InputStream in = null;
        try {
            try {
                in = manager.open("TargetingValidator.js");
                br = new BufferedReader(new InputStreamReader(in));
                contents = new StringBuilder(br.readLine());
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    contents.append('\n');
                    contents.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    br.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return contents.toString();
    }

    /**
     * Creates and configures the WebView, then loads the script asynchronously. Any exception
     * during setup is reported at once as a failed response.
     */
    private final void initWebView(Context mContext, WebViewClient wvClient) {
        try {
            this.webView = new WebView(mContext);
            WebView view = this.webView;
            if (view != null) {
                view.setWebViewClient(wvClient);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                WebView mixedContentView = this.webView;
                if (mixedContentView != null) {
                    WebSettings settings = mixedContentView.getSettings();
                    if (settings != null) {
                        // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, only available from
                        // API 21.
                        settings.setMixedContentMode(0);
                    }
                }
            }
            WebView jsView = this.webView;
            if (jsView != null) {
                WebSettings jsSettings = jsView.getSettings();
                if (jsSettings != null) {
                    jsSettings.setJavaScriptEnabled(true);
                }
            }
            WebView bridgeView = this.webView;
            if (bridgeView != null) {
                // The bridge must be added before the page loads so the script can call back into
                // JsBridge.
                bridgeView.addJavascriptInterface(new JsBridge(), this.jsInterfaceName);
            }
            TargetingJs.readTargetingAsync(mContext, new JsLoadCallback() {
                @Override
                public void onScriptLoaded(String jscript) {
                    String script = jscript;
                    if (TextUtils.isEmpty(jscript)) {
                        Logger.Companion.debug(adspotId + ": js file is empty so reading it from assets");
                        AssetManager assets = mContext.getAssets();
                        script = TargetingWebChecker.this.readTargetingScript(assets);
                    }
                    final String contents = script;
                    // Only an Activity can post to the UI thread here. With any other context the
                    // page is never loaded, and a pending check ends only through the two-second
                    // timeout.
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The script is inlined in the head, so it is evaluated as the
                                // page loads, before onPageFinished marks it ready.
                                String text = "<!DOCTYPE html><html><head><script>" + contents + "</script></head><body></body></html>";
                                WebView view = webView;
                                if (view != null) {
                                    view.loadDataWithBaseURL("", text, "text/html", "UTF-8", null);
                                }
                            }

                        });
                    }
                }
            });
        } catch (Exception e) {
            sendResponse(false, null);
        }
    }

    /**
     * Builds a javascript: URL calling cq.isTargetingExpressionMatch with the expression and the
     * key values, which are re-parsed in JS. Nothing runs if the WebView or activity is gone. The
     * result arrives later through JsBridge.
     */
    private final void runTargetingExpression(JSONObject keyValueObj, String expressionVal) {
        WebView view = this.webView;
        if (view != null) {
            Activity activity = this.activity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        String param = keyValueObj.toString();
                        String searcherChar = "\"";
                        String replaceChar = "\\\"";
                        // Backslashes are escaped first so the values stay intact inside the JS string literal
                        String escapedParam = StringsKt.replace(param, "\\", "\\\\", false);
                        // Example: {"a":"x\"y"} becomes {\"a\":\"x\\\"y\"}, which the JS string
                        // literal turns back into {"a":"x\"y"} for JSON.parse.
                        String filteredParam = StringsKt.replace(escapedParam, searcherChar, replaceChar, false);
                        // The expression gets the same two-step escaping so it can sit inside
                        // double quotes.
                        String escapedExpression = StringsKt.replace(StringsKt.replace(expressionVal, "\\", "\\\\", false), searcherChar, replaceChar, false);
                        Logger.Companion.debug("javascript:cq.isTargetingExpressionMatch(\"" + escapedExpression + "\",JSON.parse(\"" + filteredParam + "\"))");
                        WebView targetView = view;
                        targetView.loadUrl("javascript:cq.isTargetingExpressionMatch(\"" + escapedExpression + "\",JSON.parse(\"" + filteredParam + "\"))");

                    }
                });
            }
        }
    }

    private final void startLoading() {
        loading = true;
        // The WebView has to be created and configured on the UI thread. The loading flag stops
        // checkAdLevelTargeting from starting a second load meanwhile.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // getActivity is passed as the context so initWebView can reach runOnUiThread.
                TargetingWebChecker.this.initWebView(TargetingWebChecker.this.getActivity(), new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Logger.Companion.debug(TargetingWebChecker.this.adspotId + ": JS loading started");
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Logger.Companion.debug(TargetingWebChecker.this.adspotId + ": JS loading Finished");
                        // Once set, later checks skip the pending fields and run immediately,
                        // until release clears the flag.
                        jsLoaded = true;
                        loading = false;
                        // A check that arrived before the page finished is run now. Only the
                        // latest one is kept, because each call to checkAdLevelTargeting
                        // overwrites both fields.
                        if (pendingExpression != null && pendingKeyValues != null) {
                            JSONObject temp = pendingKeyValues;
                            String tempExp = pendingExpression;
                            runTargetingExpression(temp, tempExp);
                            pendingExpression = null;
                            pendingKeyValues = null;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if (Build.VERSION.SDK_INT >= 23) {
                            Logger.Companion logger = Logger.Companion;
                            StringBuilder sb = new StringBuilder();
                            logger.warn(sb.append(TargetingWebChecker.this.adspotId).append(": Error while executing JS: ").append((error != null) ? error.getDescription() : null).toString());
                        } else {
                            Logger.Companion logger = Logger.Companion;
                            StringBuilder sb = new StringBuilder();
                            logger.warn(sb.append(TargetingWebChecker.this.adspotId).append(": Error while executing JS: ").append((error != null) ? error.toString() : null).toString());
                        }
                        // Fails only a check that is still waiting for the page. The pending
                        // fields are left set, but release drops the WebView, so the next
                        // checkAdLevelTargeting starts a fresh load.
                        if (pendingExpression != null && pendingKeyValues != null) {
                            sendResponse(false, null);
                        }
                        release();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        Logger.Companion.warn(TargetingWebChecker.this.adspotId + ": Error while executing JS: " + description + " - " + errorCode);
                        if (pendingExpression != null && pendingKeyValues != null) {
                            sendResponse(false, null);
                        }
                        release();
                    }
                });
            }
        });
    }

    /**
     * Starts one check: it resets the reply guard, stores the listener and arms the timeout before
     * deciding whether to run now or defer. A second call before the page loads replaces the first
     * call's pending check and listener.
     */
    public final void checkAdLevelTargeting(String adspotId, String expressionVal, JSONObject keyValueObj, AdEventListener jsCallback) {
        Logger.Companion.debug(adspotId + ": Inside checkAdLevelTargeting()");
        this.responded = false;
        this.adspotId = adspotId;
        this.jsCallback = jsCallback;
        startTimeoutTimer();
        try {
            if (jsLoaded) {
                Logger.Companion.debug(adspotId + ": Js already loaded");
                runTargetingExpression(keyValueObj, expressionVal);
            } else {
                // A new load starts only after release has cleared the WebView and no load is
                // already in progress.
                if (webView == null && !loading) {
                    Logger.Companion.debug(adspotId + ": init wv");
                    startLoading();
                }
                pendingKeyValues = keyValueObj;
                pendingExpression = expressionVal;
            }
        } catch (Exception e) {
            sendResponse(false, null);
        }
    }

    // Sends a failed response if no result arrived within two seconds
    private final void startTimeoutTimer() {
        // If an earlier check left the executor armed, no new timer is scheduled and the earlier
        // deadline still applies.
        if (timeoutExecutor == null) {
            Logger.Companion.debug(adspotId + ": Starting jsOperationHandler Timer");
            // A single-thread scheduler, so the timeout runs off the UI thread and calls
            // sendResponse from there.
            timeoutExecutor = Executors.newScheduledThreadPool(1);
            Runnable appSyncRunnable = new Runnable() {
                @Override
                public final void run() {
                    Logger.Companion.debug(adspotId + ": Inside run of jsOperationHandler, sending response on timer end");
                    sendResponse(false, null);
                }
            };
            ScheduledExecutorService scheduledExecutorService = timeoutExecutor;
            scheduledExecutorService.schedule(appSyncRunnable, 2L, TimeUnit.SECONDS);
        }
    }

    /**
     * Replies at most once per check. It cancels the timer first so the timeout cannot send a
     * second reply. A success passes the JS boolean to onAdFailed; a failure calls onAdLoaded with
     * null.
     */
    public final void sendResponse(boolean success, Boolean result) {
        if (!responded) {
            responded = true;
            try {
                ScheduledExecutorService scheduledExecutorService = timeoutExecutor;
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.shutdownNow();
                }
                timeoutExecutor = null;
            } catch (Exception e) {
            }
            if (success) {
                AdEventListener callback = jsCallback;
                if (callback != null) {
                    callback.onAdFailed(result);
                }
            } else {
                AdEventListener callback = jsCallback;
                if (callback != null) {
                    callback.onAdLoaded(null);
                }
            }
        } else {
            Logger.Companion.debug(adspotId + ": else case of sendResponse");
        }
    }

    /**
     * Clears the load state so the next checkAdLevelTargeting rebuilds the WebView. The interface
     * removal and destroy are posted to the UI thread, where WebView calls must run.
     */
    public final void release() {
        jsLoaded = false;
        loading = false;
        adspotId = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                WebView view = webView;
                if (view != null) {
                    view.removeJavascriptInterface(jsInterfaceName);
                }
                WebView destroyedView = webView;
                if (destroyedView != null) {
                    destroyedView.destroy();
                }
            }
        });
        this.webView = null;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception is thrown as is; the
        // declared return value is never produced.
        throw (T) thrown;
    }
}
