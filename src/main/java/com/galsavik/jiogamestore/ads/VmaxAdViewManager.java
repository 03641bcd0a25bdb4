/*
 * Exposes JioAdView to JavaScript as the component named "RCTNativeView", creating one view for
 * each mounted component and forwarding four props to setters on it.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class VmaxAdViewManager extends SimpleViewManager<JioAdView> {


    @Override
    public String getName() {
        return "RCTNativeView";
    }

    @Override
    protected JioAdView createViewInstance(ThemedReactContext reactContext) {
        JioAdView j = new JioAdView(reactContext);
        return j;
    }

    @ReactProp(name = "adspotKey")
    public void setAdspotKey(JioAdView view, String adspotKey) {
        view.setAdspotId(adspotKey);
    }

    /**
     * Shares the Java name setAdspotKey with the string setter above; React Native binds each prop
     * by the annotation's name, and the int parameter keeps the two overloads distinct.
     */
    @ReactProp(name = "adType")
    public void setAdspotKey(JioAdView view, int adspotType) {
        view.setAdType(adspotType);
    }

    @ReactProp(name = "adWidth")
    public void setWidth(JioAdView view, int w) {
        view.setWidth(w);
    }

    @ReactProp(name = "adHeight")
    public void setHeight(JioAdView view, int h) {
        view.setHeight(h);
    }

}
