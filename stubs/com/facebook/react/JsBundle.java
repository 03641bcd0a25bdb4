// Stand-in for the JavaScript side of React Native: instead of a JS bundle, a plain text file of the
// calls the JavaScript would make, one a line, run in order on a "js" thread; every callback,
// promise result, emitted event and error is printed. Lines ('#' starts a comment):
//   call Module.method arg…   args: "text", 12, 1.5, true/false, callback, promise
//   view Name prop=value…     creates a view by its manager's name and sets its props
//   web request spot [arg]    a game's web page asks the web view for an ad (RNCWebViewManager)
//   locale tag                the device's language changes (e.g. hi-IN)
//   orientation landscape|portrait   the device turns (the activity and its views are told, as on a device)
//   back                      the user presses Back on the activity in front
//   tap [tag]                 the user taps the view with that tag, or the middle, of the activity in front
//   tap url                   the user taps a link to url in the web view in front (its client gets the navigation)
//   wait ms                   lets that much time pass
package com.facebook.react;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsBundle {
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private static final Pattern TOKEN = Pattern.compile("(\\w+=)?\"([^\"]*)\"|\\S+");

    private final ReactInstanceManager manager;
    private Thread thread;

    JsBundle(ReactInstanceManager manager) {
        this.manager = manager;
    }

    public static void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Everything printed so far. */
    public static List<String> printed() {
        return printed;
    }

    void start(String path) {
        if (path == null || path.isEmpty()) {
            print("react: no bundle given");
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            print("react: cannot read bundle " + path + ": " + e);
            return;
        }
        thread = new Thread(() -> run(lines), "js");
        thread.start();
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public void run(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                execute(line);
            } catch (Throwable t) {
                print("error in '" + line + "': " + t);
            }
        }
    }

    /** Runs one bundle line. */
    public void execute(String line) throws Exception {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group(2) != null ? (m.group(1) != null ? m.group(1) : "") + "\"" + m.group(2) + "\"" : m.group());
        }
        List<String> args = tokens.subList(Math.min(2, tokens.size()), tokens.size());
        switch (tokens.get(0)) {
            case "call":
                call(tokens.get(1), args);
                break;
            case "view":
                onUiThread(() -> createView(tokens.get(1), args));
                break;
            case "web":
                List<String> values = new ArrayList<>();
                for (String arg : args) {
                    values.add(unquote(arg));
                }
                RNCWebViewManager.dispatchAdRequest(tokens.get(1), values);
                break;
            case "locale":
                onUiThread(() -> changeLocale(tokens.get(1)));
                break;
            case "orientation":
                onUiThread(() -> changeOrientation(tokens.get(1)));
                break;
            case "back":
                onUiThread(() -> {
                    print("device: back on " + manager.getForegroundActivity().getClass().getSimpleName());
                    // onBackPressed is called directly, while a device sends a Back key event
                    // through the window first, where a focused view can take it.
                    manager.getForegroundActivity().onBackPressed();
                });
                break;
            case "tap":
                onUiThread(() -> {
                    Activity front = manager.getForegroundActivity();
                    if (tokens.size() > 1 && tokens.get(1).contains(":")) {
                        tap(unquote(tokens.get(1)));
                        return;
                    }
                    if (tokens.size() > 1) {
                        View view = front.getWindow().getDecorView().findViewWithTag(tokens.get(1));
                        print("device: tap " + tokens.get(1) + (view == null ? ": no such view" : ""));
                        if (view != null) {
                            // performClick is called with no touch events, so touch listeners and
                            // the pressed state never see this tap, unlike a tap on a device.
                            view.performClick();
                        }
                        return;
                    }
                    print("device: tap on " + front.getClass().getSimpleName());
                    View root = front.getWindow().getDecorView();
                    long now = android.os.SystemClock.uptimeMillis();
                    for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, root.getWidth() / 2f, root.getHeight() / 2f, 0));
                    }
                });
                break;
            case "wait":
                Thread.sleep(Long.parseLong(tokens.get(1)));
                break;
            default:
                throw new IllegalArgumentException("unknown bundle line");
        }
    }

    private void call(String target, List<String> args) throws Exception {
        String moduleName = target.substring(0, target.indexOf('.'));
        String methodName = target.substring(target.indexOf('.') + 1);
        NativeModule module = manager.getModules().get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(target + "#" + i, method.getParameterTypes()[i], args.get(i));
                }
                try {
                    Object result = method.invoke(module, values);
                    if (method.getReturnType() != void.class) {
                        print("return " + target + ": " + format(result));
                    }
                } catch (InvocationTargetException e) {
                    print("error " + target + ": " + e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + target + " with " + args.size() + " arguments");
    }

    private Object convert(String name, Class<?> type, String arg) {
        if (type == Callback.class) {
            // A React Native callback throws when native code invokes it a second time. This one
            // prints on every invocation.
            return (Callback) values -> print("callback " + name + ": " + format(values));
        }
        if (type == Promise.class) {
            return (Promise) value -> print("promise " + name + " resolved: " + format(value));
        }
        String text = unquote(arg);
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return "null".equals(arg) ? null : text;
    }

    private void createView(String name, List<String> props) throws Exception {
        ViewManager manager = this.manager.getViewManagers().get(name);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + name);
        }
        ThemedReactContext context = new ThemedReactContext(this.manager.getCurrentReactContext(),
                this.manager.getCurrentActivity());
        View view = manager.createView(context);
        this.manager.getRootView().addView(view);
        print("view " + name + " created");
        for (String prop : props) {
            String key = prop.substring(0, prop.indexOf('='));
            String value = prop.substring(prop.indexOf('=') + 1);
            Method setter = null;
            for (Method method : manager.getClass().getMethods()) {
                ReactProp reactProp = method.getAnnotation(ReactProp.class);
                if (reactProp != null && reactProp.name().equals(key)
                        && (value.startsWith("\"") == (method.getParameterTypes()[1] == String.class))) {
                    setter = method;
                }
            }
            if (setter == null) {
                throw new IllegalArgumentException("no prop " + key + " on " + name);
            }
            setter.invoke(manager, view, convert(key, setter.getParameterTypes()[1], value));
        }
    }

    private void changeLocale(String tag) {
        Activity activity = manager.getCurrentActivity();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(tag));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        print("device: locale " + tag);
        // Unless the manifest declares these configChanges, a device restarts the activity on a
        // locale change. Here onConfigurationChanged is always called instead, and the activity is
        // never recreated.
        activity.onConfigurationChanged(config);
    }

    private void changeOrientation(String orientation) {
        Activity activity = manager.getCurrentActivity();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = "landscape".equals(orientation) ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        print("device: orientation " + orientation);
        // As with the locale, a device would restart the activity unless orientation is in its
        // configChanges. Here it is only told, then the views are told too.
        activity.onConfigurationChanged(config);
        activity.getWindow().getDecorView().dispatchConfigurationChanged(config);
    }

    /** A tap on a link: the front web view's client gets the navigation, with the user's gesture. */
    private void tap(String url) {
        WebView web = frontWebView(manager.getForegroundActivity().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web view in front");
        }
        print("device: tap " + url + " in " + web.getClass().getSimpleName());
        Uri uri = Uri.parse(url);
        boolean handled = web.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        if (!handled) {
            web.loadUrl(url);
        }
    }

    /** The web view drawn last (on top) under view, or null. */
    private static WebView frontWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        WebView front = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = frontWebView(((ViewGroup) view).getChildAt(i));
                front = web != null ? web : front;
            }
        }
        return front;
    }

    private interface UiTask {
        void run() throws Exception;
    }

    /** Runs a task on the main thread and waits for it. */
    private static void onUiThread(UiTask task) throws Exception {
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the main thread did not run the task");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static String unquote(String arg) {
        return arg.startsWith("\"") && arg.endsWith("\"") && arg.length() > 1 ? arg.substring(1, arg.length() - 1) : arg;
    }

    /** JSON-like text of a value passed to JavaScript. */
    public static String format(Object value) {
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                text.append(text.length() > 1 ? ", " : "").append(format(item));
            }
            return text.append("]").toString();
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return String.valueOf(value);
    }
}
