package com.cytatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The native module that CytaTroSurveysPackage registers; JavaScript reaches it by its name.
 */
public class CytaTroSurveysModule extends ReactContextBaseJavaModule {
    public CytaTroSurveysModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CytaTroSurveys";
    }
}
