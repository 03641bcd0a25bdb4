// Stand-in for React Native's instance manager (ReactInstanceManager): it builds the bridge modules and view managers from
// the packages, keeps the current activity, and runs the JS bundle (see JsBundle) on its JS thread.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application application;
    private final String jsMainModuleName;
    private final List<ReactPackage> packages;
    private final JSIModulePackage jsiModulePackage;
    private final boolean developerSupport;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private ReactApplicationContext context;
    private Activity currentActivity;
    private ViewGroup rootView;
    private JsBundle bundle;
    private Activity foregroundActivity;

    ReactInstanceManager(Application application, String jsMainModuleName, List<ReactPackage> packages,
      JSIModulePackage jsiModulePackage, boolean developerSupport) {
        this.application = application;
        this.jsMainModuleName = jsMainModuleName;
        this.packages = packages;
        this.jsiModulePackage = jsiModulePackage;
        this.developerSupport = developerSupport;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { foregroundActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Recreates the React context: new modules and view managers from the same packages. */
    public void recreateReactContextInBackground() {
        // Runs at once on the calling thread and does not rerun the bundle, whereas React Native
        // builds the new context on a background thread and loads the JavaScript again.
        JsBundle.print("react: recreating the React context");
        createContext();
    }

    void startApplication(Activity activity, ViewGroup rootView, String mainComponentName) {
        this.currentActivity = activity;
        this.rootView = rootView;
        if (context == null) {
            createContext();
        }
        JsBundle.print("react: running " + mainComponentName + " from bundle " + jsMainModuleName);
        bundle = new JsBundle(this);
        // The bundle is started with the value of the "bundle" system property, and
        // jsMainModuleName goes only into the printed line.
        bundle.start(System.getProperty("bundle"));
    }

    private void createContext() {
        modules.clear();
        viewManagers.clear();
        context = new ReactApplicationContext(application);
        context.setCurrentActivity(currentActivity);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                viewManagers.put(viewManager.getName(), viewManager);
            }
        }
        JsBundle.print("react: " + packages.size() + " packages, modules " + modules.keySet()
                + ", view managers " + viewManagers.keySet()
                + (jsiModulePackage != null ? ", JSI package " + jsiModulePackage.getClass().getName() : ""));
    }

    void onHostResume(Activity activity) {
        // Only the activity is updated here, whereas React Native's onHostResume also tells the
        // context's lifecycle listeners.
        currentActivity = activity;
        context.setCurrentActivity(activity);
    }

    /**
     * Empty here, whereas React Native's onHostPause moves the instance out of the resumed state
     * and tells the lifecycle listeners.
     */
    void onHostPause(Activity activity) {
    }

    void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
            context.setCurrentActivity(null);
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return context;
    }

    public Map<String, NativeModule> getModules() {
        return modules;
    }

    public Map<String, ViewManager> getViewManagers() {
        return viewManagers;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The activity last resumed: the one the user sees. */
    Activity getForegroundActivity() {
        return foregroundActivity;
    }

    ViewGroup getRootView() {
        return rootView;
    }

    /** The bundle run by the last start; null before. */
    public JsBundle getBundle() {
        return bundle;
    }
}
