/*
 * Looks up resource ids by name in the app's own package for layouts, view ids, drawables and
 * strings. Each lookup returns 0 when the name is null or empty or the context is null, and
 * getIdentifier also gives 0 for an unknown name. Callers can therefore treat 0 as "not found".
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.res.Resources;

public class MRGSResources {

    public static int getLayoutByName(Context context, String name) {
        int result = 0;
        if (!MRGSStringUtils.isEmpty(name) && context != null) {
            Resources r = context.getResources();
            // The package name comes from the context, so only resources bundled with the running
            // app are found.
            result = r.getIdentifier(name, "layout", context.getPackageName());
        }
        return result;
    }

    public static int getViewIdByName(Context context, String name) {
        int result = 0;
        if (!MRGSStringUtils.isEmpty(name) && context != null) {
            Resources r = context.getResources();
            result = r.getIdentifier(name, "id", context.getPackageName());
        }
        return result;
    }

    public static int getDrawableIdByName(Context context, String name) {
        int result = 0;
        if (!MRGSStringUtils.isEmpty(name) && context != null) {
            Resources r = context.getResources();
            result = r.getIdentifier(name, "drawable", context.getPackageName());
        }
        return result;
    }

    public static int getStringIdByName(Context context, String name) {
        int result = 0;
        if (!MRGSStringUtils.isEmpty(name) && context != null) {
            Resources r = context.getResources();
            result = r.getIdentifier(name, "string", context.getPackageName());
        }
        return result;
    }

}
