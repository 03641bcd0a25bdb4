package com.galsavik.jiogamestore;

import android.app.Application;
import android.content.Context;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.g_2;
import com.facebook.react.p;
import com.facebook.react.r;
import com.facebook.react.u;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.galsavik.jiogamestore.ads.AdsPackage;
import com.galsavik.jiogamestore.ads.VmaxAdPackage;
import com.galsavik.jiogamestore.contentProvider.ContentProviderPackage;
import com.swmansion.reanimated.e_2;

import java.util.List;

public class MainApplication extends Application implements p {

    public static final String logTag = MainApplication.class.getSimpleName();

    private final u reactNativeHost = new u(this) {

        @Override
        public boolean l() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> g() {
            List<ReactPackage> packages = new g_2(this).a();

            // Packages that cannot be auto-linked yet can be added manually here, for example:
            packages.add(new ContentProviderPackage());
            // Manual packages are appended after the generated list, one new instance per call.
            packages.add(new VmaxAdPackage());

            packages.add(new com.galsavik.jiogamestore.analytics.AnalyticsPackage());
            packages.add(new com.galsavik.jiogamestore.simInfo.SimInfoPackage());

            packages.add(new AdsPackage());

            return packages;
        }

        @Override
        protected String e() {
            return "index";
        }

        @Override
        protected JSIModulePackage d() {
            return new e_2();
        }
    };

    public static long startTimeMillis;

    @Override
    public u a() {
      return reactNativeHost;
    }

    @Override
    public void onCreate() {
      // SoLoader is initialized before the React host and before super.onCreate.
      SoLoader.l(/* context */ this, /* native exopackage */ false);
      initializeReactHost(this, a().h());
      super.onCreate();
      // Taken after native loading and host setup, so this time excludes them.
      startTimeMillis = System.currentTimeMillis();
      String tag = "A_SDK " + logTag;
      String message = "onCreate: " + startTimeMillis;
    }

    private static void initializeReactHost(Context context, r reactNativeHost) {
    }
}
