package com.meldalia.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// README's start command (mvn -B -q test -Dtest=Launch [-Dapk=FILE]): launches StartActivity as
// Android's launcher would, with the host's part done first. It asserts nothing: it is no test.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws IOException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The package installer's part: the stand-in library in the native library dir.
        app.getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        String apk = System.getProperty("apk");
        if (apk != null) {
            File update = new File(app.getFilesDir(), "bin/" + app.getPackageName() + ".apk");
            update.getParentFile().mkdirs();
            Files.copy(Paths.get(apk), update.toPath());
        }

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent started = shadowOf(start).getNextStartedActivity();
        System.out.println("Started: " + started);
        if (started != null && started.getComponent() != null
                && GameActivity.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildActivity(GameActivity.class, started).setup();
        }

        System.out.println("Files left by the start:");
        list(app.getDataDir());
    }

    private static void list(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                list(file);
            } else {
                System.out.println("  " + file.getAbsolutePath() + "  " + file.length() + " bytes");
            }
        }
    }
}
