package com.meldalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Pairs of paths: each even index is an asset path and the next entry is where that asset is
     * installed under the files dir. For example, asset bin/config.ini becomes bin/Settings.ini
     * and bin/key.pem becomes bin/ca.pem, while the other entries keep their path.
     */
    private static final String[] BUNDLED = {"bin/config.ini", "bin/Settings.ini", "bin/key.pem", "bin/ca.pem",
            "GameBuildInfo.json", "GameBuildInfo.json", "resources/base.res", "resources/base.res",
            "resources/ui/menu.res", "resources/ui/menu.res"};

    /**
     * Set anew by installApp for each test, so no test sees another test's application or
     * directories.
     */
    private Application app;
    private File dataDir;
    private File installedLibrary;

    @Before
    public void installApp() {
        app = RuntimeEnvironment.getApplication();
        // The package installer's part: the stand-in library in the native library dir.
        app.getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        dataDir = app.getFilesDir();
        // Where StartActivity copies libgame.so and where GameActivity loads it from.
        installedLibrary = new File(app.getDir("lib", Context.MODE_PRIVATE), "libgame.so");
        // FileProvider keeps the first files dir that it is asked for, and each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * setup() runs create, start and resume, so StartActivity's start-up work has finished when
     * this returns.
     */
    private StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Text shaped like GameBuildInfo.json. For example, buildInfo(2, 1) gives BUILD_NUMBER 2 and
     * ANDROID_JAVA_CODE_VERSION 1. In these tests a higher build number is an in-place update, and
     * a higher Java code version sends the APK to the package installer.
     */
    private static String buildInfo(int buildNumber, int javaCodeVersion) {
        return "{ \"BUILD_INFO\": \"update\", \"BUILD_NUMBER\": " + buildNumber
                + ", \"ANDROID_JAVA_CODE_VERSION\": " + javaCodeVersion + " }";
    }

    // A downloaded update, where the game puts it.
    private File writeApk(int buildNumber, int javaCodeVersion) throws IOException {
        File apk = new File(dataDir, "bin/" + app.getPackageName() + ".apk");
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entry names carry the "assets/" prefix so each one maps onto a BUNDLED asset path.
            // Only config, key and menu are included, which leaves the other installed files as
            // bundled. The library exists only for armeabi-v7a, so a device whose supported ABIs
            // exclude that one finds no library in the APK.
            String[][] entries = {{"assets/GameBuildInfo.json", buildInfo(buildNumber, javaCodeVersion)},
                    {"assets/bin/config.ini", "updated config"}, {"assets/bin/key.pem", "updated key"},
                    {"assets/resources/ui/menu.res", "updated menu"}, {"lib/armeabi-v7a/libgame.so", "updated library"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return apk;
    }

    /**
     * The installed package's signature and the signature reported for the archive at the APK path
     * are set separately. Equal hex strings stand for the same signer.
     */
    private void signApk(File apk, String installedSignature, String apkSignature) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(installedSignature)};
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[] {new Signature(apkSignature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private void assertBundledInstalled() throws IOException {
        for (int i = 0; i < BUNDLED.length; i += 2) {
            assertArrayEquals(BUNDLED[i], asset(BUNDLED[i]), Files.readAllBytes(new File(dataDir, BUNDLED[i + 1]).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("target/libgame.so")), Files.readAllBytes(installedLibrary.toPath()));
    }

    @Test
    public void launchStartsGameActivityThatLoadsTheInstalledLibrary() throws IOException {
        StartActivity activity = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(GameActivity.class, started).setup();
        // /proc/self/maps lists the files mapped into this process under their resolved paths,
        // hence the canonical path. A match shows that System.load mapped the installed copy.
        assertTrue(read(new File("/proc/self/maps")).contains(installedLibrary.getCanonicalPath()));
    }

    @Test
    public void firstStartInstallsTheBundledFilesAndASecondCopiesNothing() throws IOException {
        launch();
        assertBundledInstalled();

        Files.write(new File(dataDir, "bin/Settings.ini").toPath(), "changed by the game".getBytes());
        // A second start must leave alone a file the game has since changed.
        launch();
        assertEquals("changed by the game", read(new File(dataDir, "bin/Settings.ini")));
    }

    @Test
    public void failedCopyRemovesTheBuildInfoAndSaysSo() {
        // The cache dir holds no libgame.so, so copying the library fails.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
        launch();

        assertFalse(new File(dataDir, "GameBuildInfo.json").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files."));
    }

    @Test
    public void newerBuildSignedLikeTheAppReplacesTheInstalledFiles() throws IOException {
        // Build 2 is newer than the bundled one and both signatures match. The updated entries
        // therefore replace the installed files, including those that were installed under another
        // name.
        signApk(writeApk(2, 1), "0a0b", "0a0b");
        launch();

        assertTrue(read(new File(dataDir, "GameBuildInfo.json")).contains("\"BUILD_NUMBER\": 2"));
        assertEquals("updated config", read(new File(dataDir, "bin/Settings.ini")));
        assertEquals("updated key", read(new File(dataDir, "bin/ca.pem")));
        assertEquals("updated menu", read(new File(dataDir, "resources/ui/menu.res")));
        assertEquals("updated library", read(installedLibrary));
    }

    @Test
    public void newerBuildWithAForeignSignatureIsRefused() throws IOException {
        // Differing signatures leave every bundled file and the library exactly as first
        // installed.
        signApk(writeApk(2, 1), "0a0b", "0c0d");
        launch();

        assertBundledInstalled();
    }

    @Test
    public void newerBuildWithoutALibraryForThisDeviceGoesToThePackageInstaller() throws IOException {
        signApk(writeApk(2, 1), "0a0b", "0a0b");
        // The only supported ABI is x86_64, and the APK's library is for armeabi-v7a only. The
        // copy fails with the toast, and the installer is started as well.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        StartActivity activity = launch();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files."));
        shadowOf(activity).getNextStartedActivity(); // GameActivity, started after the installer
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void newerJavaCodeStartsThePackageInstaller() throws IOException {
        // No signApk call is made here: the installer path is expected without any signatures
        // being set.
        File apk = writeApk(1, 2);
        StartActivity activity = launch();

        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "install.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("client.update.provider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onOlderSystemsTheInstallerGetsAnApkThatOthersCanReadButNotWrite() throws IOException {
        writeApk(1, 2);
        File copy = new File(dataDir, "install.apk");
        Files.createFile(copy.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        StartActivity activity = launch();

        assertEquals(Uri.fromFile(copy), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy.toPath())));
    }

    @Test
    public void checkNewVersionComparesTheDownloadedApkWithTheInstalledBuild() throws IOException {
        launch();
        // Right after the first launch no APK has been downloaded, so the result is false. An APK
        // of build 1 also gives false, and one of build 2 gives true.
        assertFalse(StartActivity.checkNewVersion(app));
        writeApk(1, 1);
        assertFalse(StartActivity.checkNewVersion(app));
        writeApk(2, 1);
        assertTrue(StartActivity.checkNewVersion(app));
    }
}
