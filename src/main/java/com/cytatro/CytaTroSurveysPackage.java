package com.cytatro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CytaTroSurveysPackage implements ReactPackage {
    public CytaTroSurveysPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new CytaTroSurveysModule bound to the given context, so a module
        // instance is never shared across React contexts.
        NativeModule module = new CytaTroSurveysModule(reactContext);
        return Arrays.asList(module);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package registers native modules only; it supplies no view managers.
        return Collections.emptyList();
    }
}
