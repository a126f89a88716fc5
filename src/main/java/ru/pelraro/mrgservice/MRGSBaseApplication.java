package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * Application класс, который передаёт контекст приложения в SDK
 */

@SuppressLint("Registered")
public class MRGSBaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the context at startup so SDK getters that look it up find it.
        MRGService.setAppContext(getApplicationContext());
    }
}
