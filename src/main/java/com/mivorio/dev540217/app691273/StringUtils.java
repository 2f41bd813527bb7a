package com.mivorio.dev540217.app691273;

import android.content.Context;

/** Text helpers for the pages' share text. */
public final class StringUtils {
    private StringUtils() {
    }

    /** The string resource nameRes, or the app's label when nameRes is -1. */
    public static String getAppName(Context context, int nameRes) {
        if (nameRes != -1) {
            return context.getString(nameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
