package me.obvenia.obvenia;

import android.app.Application;

import app.call.common.AppConfig;
import app.call.common.AppState;

/**
 * The Application: fills at process start the state that the other classes expect filled.
 * The API host comes from the setting "obvenia.api.host" (a system property).
 */
public class ObveniaApp extends Application {

    public static ObveniaApp instance;

    public static ObveniaApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppState.INSTANCE.initContext(this);
        AppConfig.defaultHost = System.getProperty("obvenia.api.host", "http://localhost:8080/");
    }
}
