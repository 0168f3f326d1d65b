/*
 * Loads the game's native library from the app-private "lib" directory when the activity is
 * created.
 */
package com.meldalia.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GameActivity extends Activity {

    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StartActivity installs (and updates) the game's library here.
        String libraryPath = getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() + "/libgame.so";
        Log.d(TAG, "load library " + libraryPath);
        // System.load needs an absolute file path, not a library name, and throws
        // UnsatisfiedLinkError if loading fails.
        System.load(libraryPath);
    }
}
