package com.ixbeto.glideapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import renlario.client.MainApp;

public class GlideApplication extends MainApp {

    public static Context appContext;
    public static Context applicationContext;

    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        applicationContext = getApplicationContext();
    }

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
