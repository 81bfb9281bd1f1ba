/*
 * An Application subclass that publishes itself in a static field and initialises AppSettings when
 * the process starts, giving the SDK a context without one being passed in.
 */
package renlario.client;

import android.app.Application;
import android.content.Context;

import renlario.client.application.AppSettings;
import renlario.client.application.Utils;

/**
 * The SDK's application: the host app's Application extends it.
 */
public class MainApp extends Application {

    public static MainApp instance;

    public static Context getAppContext() {
        // instance is null until onCreate runs, so calling this earlier throws
        // NullPointerException.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Settings are set up right after instance is stored, before any activity of the process
        // starts.
        AppSettings.getInstance().init(this);
    }

    public boolean isConnected() {
        // A result of -1 from getNetworkType counts as no connection; any other value counts as
        // connected.
        return Utils.getNetworkType(this) != -1;
    }
}
