/*
 * Sets up the React Native host for the app. Release builds run without developer support, the
 * JavaScript entry module is index, and the package list is the autolinked set plus several app
 * packages added by hand. On create it initialises the native library loader before touching the
 * host's instance manager, and it records the start time once the base setup has run.
 */
package com.galsavik.jiogamestore;

import android.app.Application;
import android.content.Context;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.galsavik.jiogamestore.ads.AdsPackage;
import com.galsavik.jiogamestore.ads.VmaxAdPackage;
import com.galsavik.jiogamestore.contentProvider.ContentProviderPackage;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    public static final String logTag = MainApplication.class.getSimpleName();

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The autolinked packages come first and the hand-added ones are appended after them;
            // a package that cannot be autolinked belongs in this list.
            List<ReactPackage> packages = new PackageList(this).getPackages();

            // Packages that cannot be auto-linked yet can be added manually here, for example:
            packages.add(new ContentProviderPackage());
            packages.add(new VmaxAdPackage());

            packages.add(new com.galsavik.jiogamestore.analytics.AnalyticsPackage());
            packages.add(new com.galsavik.jiogamestore.simInfo.SimInfoPackage());

            packages.add(new AdsPackage());

            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected JSIModulePackage getJSIModulePackage() {
            // Supplies Reanimated's JSI module so its native bindings are installed into the
            // JavaScript runtime.
            return new ReanimatedJSIModulePackage();
        }
    };

    public static long startTimeMillis;

    @Override
    public ReactNativeHost getReactNativeHost() {
      return reactNativeHost;
    }

    @Override
    public void onCreate() {
      // SoLoader must be ready before the instance manager is fetched on the next line, since
      // React loads its native libraries through it.
      SoLoader.init(/* context */ this, /* native exopackage */ false);
      initializeReactHost(this, getReactNativeHost().getReactInstanceManager());
      super.onCreate();
      // Recorded after the base onCreate, so it marks when application setup finished, in epoch
      // milliseconds.
      startTimeMillis = System.currentTimeMillis();
    }

    private static void initializeReactHost(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
