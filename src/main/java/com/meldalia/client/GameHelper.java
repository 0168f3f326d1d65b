package com.meldalia.client;

import android.content.Context;

public class GameHelper {

    // The last part of the package name, e.g. "client" for com.meldalia.client.
    public static String getAppShortName(Context context) {
        String packageName = context.getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
