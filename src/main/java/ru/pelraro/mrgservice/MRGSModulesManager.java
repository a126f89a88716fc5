/*
 * Owns the list of SDK modules found at runtime. initModules builds that list once by reflection
 * from MRGSModules.MODULES and calls init on each module in turn. The four lifecycle methods then
 * pass each Activity event to every module in list order.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class MRGSModulesManager {

    /**
     * The list stays empty until initModules runs, so earlier lifecycle calls do nothing.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();


    void initModules(MRGService mrgsService, Bundle mrgsSdkOption, Bundle secrets) {

        // A later call does nothing once any module exists. If no module class was found, the list
        // stays empty and the next call tries again.
        if (mrgsModules.isEmpty()) {

            mrgsModules = createModules();

            for (MRGSModule module : mrgsModules) {

                try {
                    // A false result logs and flags the integration check, but a thrown error is
                    // only logged. In both cases the module stays in the list and still gets
                    // lifecycle calls.
                    if (!module.init(mrgsService, mrgsSdkOption, secrets)) {
                        MRGSLog.v("Can not init module " + module.getName() + "!!!");
                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    } else {
                        MRGSLog.d(String.format("MRGS Initialization Module %s (%s)", module.getName(), module.getVersionString()));
                    }
                } catch (Throwable e) {

                    MRGSLog.v("Can not init module " + module.getName() + " : " + e.getMessage());
                }
            }
        }
    }

    private List<MRGSModule> createModules() {

        ArrayList<MRGSModule> list = new ArrayList<>(MRGSModules.MODULES.length);

        for (String moduleName : MRGSModules.MODULES) {

            // For example, "MRGSBillingModule" becomes "ru.pelraro.mrgservice.MRGSBillingModule".
            moduleName = "ru.pelraro.mrgservice." + moduleName;

            if (MRGSReflection.isClassExists(moduleName)) {

                MRGSReflection.Instance instance = MRGSReflection.createInstance(moduleName);

                if (instance != null && instance.getOriginalInstance() != null) {
                    // The class must implement MRGSModule, or this cast throws.
                    list.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }
        return list;
    }

    List<MRGSModule> getModules() {
        return mrgsModules;
    }

    /**
     * Unlike init, these calls have no try block, so an exception from one module stops the
     * modules after it.
     */
    void onStart(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            module.onStart(activity);
        }
    }
    void onStop(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            module.onStop(activity);
        }
    }
    void onAppStart(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            module.onAppStart(activity);
        }
    }
    void onAppStop(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            module.onAppStop(activity);
        }
    }
}
