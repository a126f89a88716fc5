package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A module whose init returns false is still kept and still receives all four lifecycle calls
 * below.
 */
public interface MRGSModule {

    /*
        Инициализация модуля.
     */
    boolean init(MRGService service, Bundle mrgsSdkOption, Bundle secrets);

    // Название модуля
    String getName();

    // Версия модуля
    String getVersion();

    // Номер сборки
    String getBuild();

    // Строка с версией модуля
    String getVersionString();

    void onStart(Activity activity);
    void onStop(Activity activity);
    void onAppStart(Activity activity);
    void onAppStop(Activity activity);


}
