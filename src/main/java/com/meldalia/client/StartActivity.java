/*
 * Decides at launch whether the game runs as is, takes fresh data files and a native library, or
 * hands a newer package to the system installer, then starts GameActivity. Three build-info
 * records drive it: one bundled in the assets, one copied beside the data files in the external
 * directory, and one inside a downloaded package at <externalDir>/bin/<packageName>.apk. onCreate
 * fills them through initBuildInfo, copies bundled files when the assets are newer, and compares
 * the installed record with the downloaded one. A lower ANDROID_JAVA_CODE_VERSION leads to a full
 * package install; a lower BUILD_NUMBER leads to extracting resources and the library from the
 * downloaded package. initFiles rereads all three records after a successful copy, so later checks
 * and logs see the updated installed build.
 */
package com.meldalia.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

	private static final String TAG = "GameStartActivity";
	
    /**
     * Chunk size used by copy for every file transfer in this class.
     */
    private static final int COPY_BUFFER_SIZE = 4096;
    /**
     * Number of attempts installLibrary makes before it reports failure.
     */
    private static final int MAX_TRIES = 5;
    private static final String mSharedObjectFileName = "libgame.so";
    private static final String mBuildInfoJsonFileName = "GameBuildInfo.json";
    
    /**
     * Set once in onCreate before initBuildInfo, which reads the downloaded package from this
     * path.
     */
    private String mNewApkPath = "";
    /**
     * External files directory, or the internal files directory when external storage is
     * unavailable; every copied data file and the installed build-info file are placed under it.
     */
    private String mExternalDataDir = null;
    private BuildInfo mAssetsBuildInfo;
    /**
     * Read from the build-info file copied into mExternalDataDir; stays at the -1 defaults until a
     * first copy succeeds, so bundled assets always count as newer on a fresh install.
     */
    private BuildInfo mInstalledBuildInfo;
    /**
     * Read from the downloaded package; stays at the -1 defaults when no package exists, so
     * neither update branch in onCreate is taken.
     */
    private BuildInfo mExternalBuildInfo;

    /**
     * Copies one asset to an absolute path, creating parent directories and overwriting any old
     * file. Returns true only when the bytes copied match the on-disk length after the sync, so a
     * short write counts as failure; any IOException also yields false.
     */
    public static boolean copyFileFromAsset(Context context, String assetPath, String destinationPath) {
		boolean isCopied = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
	    try {
	    	inputStream = context.getAssets().open(assetPath);

	        File destinationFile = new File(destinationPath);
	        // The result of mkdirs is ignored; a missing directory surfaces as an IOException when
	        // the stream is opened.
	        destinationFile.getParentFile().mkdirs();
	        destinationFile.createNewFile();
	        outputStream = new FileOutputStream(destinationFile, false);

	        long totalBytesCopied = copy(inputStream, outputStream);

	        // Syncs to disk before the length check so the comparison reflects what was stored.
	        outputStream.getFD().sync();

	        isCopied = (totalBytesCopied == destinationFile.length());
		} 
	    catch (IOException e) {
			e.printStackTrace();
		}
	    finally {
	        closeSilently(inputStream);
	        closeSilently(outputStream);
	    }
	    
		return isCopied;
	}

    /**
     * Same copy-and-verify steps as copyFileFromAsset, but the source is an entry of an open zip,
     * named with its full path inside the archive, such as "assets/bin/config.ini".
     */
    public static boolean copyFileFromZip(ZipFile zip, String assetPath, String destinationPath) {
		boolean isCopied = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
	    try {
	    	ZipEntry assetItem = zip.getEntry(assetPath);
	    	inputStream = zip.getInputStream(assetItem);

	        File destinationFile = new File(destinationPath);
	        destinationFile.getParentFile().mkdirs();
	        destinationFile.createNewFile();
	        outputStream = new FileOutputStream(destinationFile, false);

	        long totalBytesCopied = copy(inputStream, outputStream);

	        outputStream.getFD().sync();

	        isCopied = (totalBytesCopied == destinationFile.length());
		} 
	    catch (IOException e) {
			e.printStackTrace();
		}
	    finally {
	        closeSilently(inputStream);
	        closeSilently(outputStream);
	    }
	    
		return isCopied;
	}

    /**
     * Copies the package to <filesDir>/install.apk and launches the installer for that copy; when
     * the copy throws, it logs and returns without launching anything.
     */
    public static void installApk (Context context, File apkPath) {
    	String apkName = "install.apk";
    	String destinationPath = context.getFilesDir() + "/" + apkName;
    	FileInputStream inputStream = null;
    	FileOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(apkPath);
			File destinationFile = new File(destinationPath);
			destinationFile.createNewFile();
			outputStream = new FileOutputStream(destinationFile, false);
			
			copy(inputStream, outputStream);
			outputStream.getFD().sync();
		} 
		catch (IOException e) {
			e.printStackTrace();
			return;
		}
		finally {
	        closeSilently(inputStream);
	        closeSilently(outputStream);
		}
		
		context.startActivity(getApkInstallIntent(context, new File(destinationPath)));
    }
    
    /**
     * Builds a VIEW intent with the package-archive MIME type. Above API 23 a content uri comes
     * from FileProvider under the authority "<short name>.update.provider" with read access
     * granted; on older releases a plain file uri is used.
     */
    public static Intent getApkInstallIntent(Context context, File apk) {

        Uri uri = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The caller may be a non-activity context, so the installer is started in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            String authority = GameHelper.getAppShortName(context) + ".update.provider";
            uri = FileProvider.getUriForFile(context, authority, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = getApkUri(apk);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        return intent;
    }

    // Makes the copied apk accessible to the package installer before handing out a file uri.
    private static Uri getApkUri(File apk) {
        // Runs chmod 644 as a child process and waits for it; a nonzero exit status is only logged
        // and the uri is still returned.
        try {
            String[] command = {"chmod", "644", apk.toString()};
            if (new ProcessBuilder(command).start().waitFor() != 0) {
                Log.e(TAG, "Cannot make the apk readable for the package installer: " + apk);
            }
        }
        catch (IOException | InterruptedException e) {
        	e.printStackTrace();
        }
        return Uri.fromFile(apk);
    }
    
    /**
     * Builds the path <externalDir>/bin/<packageName>.apk and returns it whether or not the file
     * exists; existence only affects logging here.
     */
    private static String detectNewApkPath(Context context) {
    	String newApkName = context.getApplicationContext().getPackageName();
    	String newApkPath = detectExternalDirPath(context) + "/bin/" + newApkName + ".apk";
    	
    	if (new File(newApkPath).exists()) {
    		Log.d(TAG, "new apk is available = " + newApkPath);
    	}
    	
    	return newApkPath;
    }
    
    /**
     * Prefers the app-specific external files directory when media is mounted and the platform
     * returns a directory; otherwise falls back to the internal files directory, so the result is
     * never null.
     */
    private static String detectExternalDirPath(Context context) {
    	String externalDataDir = null;
    	boolean isExternalStorageAvailable = 
    			Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	if (isExternalStorageAvailable) {
    		File dataDir = context.getExternalFilesDir(null);
    		if (dataDir != null) {
    			externalDataDir = dataDir.getAbsolutePath();
    		}
    	}
    	
    	if (externalDataDir == null) {
    		externalDataDir = context.getFilesDir().getAbsolutePath();
    	}
    	
    	Log.d(TAG, "external storage path = " + externalDataDir);
    	
    	return externalDataDir;
    }
    
    /**
     * Reads the stream to its end, decodes it as UTF-8 and parses it; returns null on read or
     * parse errors. The stream is left open for the caller to close.
     */
    private static JSONObject getJSONObject(InputStream in) {
    	
    	JSONObject jsonObject = null;
    	
    	try {
	    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    	byte[] buf = new byte[1024];
	    	int n = 0;
	    	while ((n = in.read(buf)) != -1)
	    	{
	    	    byteArrayOutputStream.write(buf, 0, n);
	    	}
	    	String json = byteArrayOutputStream.toString("UTF-8");
	    	Log.d(TAG, "Parse json\n" + json);
	    	jsonObject = new JSONObject(json);
    	} catch(IOException | JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return jsonObject;
    }

    /**
     * Static form of the update check in onCreate, without the assets comparison. Returns true
     * when the downloaded package has a higher code version or a higher build number than the
     * installed record; with no package present its -1 defaults keep the result false.
     */
    public static boolean checkNewVersion(Context context) {
    	Log.d(TAG, "checkNewVersion");
    	boolean is_new_version_available = false;
    	String externalDataDir = detectExternalDirPath(context);
    	String newApkPath = detectNewApkPath(context);
    	BuildInfo installedBuildInfo = initBuildInfoFromExternalStorage(context, externalDataDir);
    	BuildInfo externalBuildInfo = initBuildInfoFromApk(context, newApkPath);
    	
    	if (installedBuildInfo.ANDROID_JAVA_CODE_VERSION < externalBuildInfo.ANDROID_JAVA_CODE_VERSION ||
    			installedBuildInfo.BUILD_NUMBER < externalBuildInfo.BUILD_NUMBER) {
    		is_new_version_available = true;
    		Log.d(TAG, "New version available!");
    	}

    	return is_new_version_available;
    }

    /**
     * Holds the three values read from a build-info file. The -1 defaults mean "unknown", and
     * every comparison in this class treats them as older than any real build.
     */
    private static class BuildInfo {
    	public String BUILD_INFO = "uninitialized";
    	public int BUILD_NUMBER = -1;
    	public int ANDROID_JAVA_CODE_VERSION = -1;
    	
    	@Override
    	public String toString() {
    		return ("{ 'BUILD_INFO': " + BUILD_INFO + ", " +
    				"'BUILD_NUMBER': " + BUILD_NUMBER + ", " +
    				"'ANDROID_JAVA_CODE_VERSION': " + ANDROID_JAVA_CODE_VERSION + " }");
    	}
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Landscape following the sensor, either way round.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        mExternalDataDir = detectExternalDirPath(this);
        mNewApkPath = detectNewApkPath(StartActivity.this);
        
        initBuildInfo();
        
        // Copies bundled files when the package itself carries a newer build, for example a store
        // update from build 10 to 11; initFiles then reloads all three records.
        if (mAssetsBuildInfo.BUILD_NUMBER > mInstalledBuildInfo.BUILD_NUMBER) {
        	initFiles(null);
        }

        // A higher code version in the downloaded package cannot be met by swapping files, so the
        // whole package is installed and this activity ends without starting the game.
        if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION 
        		< mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION) {
        	installNewApkVersion();
        	finish();
        } else {
        	// Example: installed build 12 and downloaded build 15 with equal code versions means
        	// resources and the library are extracted from the package before the game starts.
        	if (mInstalledBuildInfo.BUILD_NUMBER
            		< mExternalBuildInfo.BUILD_NUMBER) {
            	installNewSoVersion();
            }
        	
        	startGameActivity();
        }
    } 
    
    /**
     * Starts GameActivity with no transition animation in either direction and closes this
     * activity so Back does not return to it.
     */
    private void startGameActivity() {
    	Log.d(TAG, "Start build " + mInstalledBuildInfo.BUILD_INFO);
    	Intent sdlActivity = new Intent(StartActivity.this, GameActivity.class);
        sdlActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(sdlActivity);
        overridePendingTransition(0, 0);
        
    	finish();
    }
    

    
    /**
     * Does nothing unless the downloaded package is newer by code version or by build number; this
     * guard matters when initFiles falls back here after a failed extraction.
     */
    private void installNewApkVersion() {
    	Log.d(TAG, "install new apk");
    	
    	if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION
        		>= mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION &&
        		mInstalledBuildInfo.BUILD_NUMBER
        		>= mExternalBuildInfo.BUILD_NUMBER) {
    		Log.d(TAG, "Cannot install new apk: already has been installed new version.");
    		return;
    	}
    	
    	installApk(StartActivity.this, new File(mNewApkPath));
    }
    
    /**
     * Extracts files only from a package signed with the same certificates as the running app; the
     * zip is closed after initFiles returns.
     */
    private void installNewSoVersion() {
    	Log.d(TAG, "install new shared object");
    	
    	if (!hasSameSignature(mNewApkPath)) {
    		Log.e(TAG, "Cannot install new shared object: apk signature does not match " + mNewApkPath);
    		return;
    	}
    	
    	File newApk = new File(mNewApkPath);
    	
		try {
			ZipFile zip = new ZipFile(newApk);
			initFiles(zip);
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns false when either package's info or signatures are missing, when the archive has no
     * signatures, or when its package name differs. Signatures are compared as sets, so their
     * order does not matter.
     */
    private boolean hasSameSignature(String apkPath) {
    	PackageManager pm = getPackageManager();
    	try {
    		PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		PackageInfo other = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    		if (own == null || other == null || own.signatures == null || other.signatures == null
    				|| other.signatures.length == 0 || !getPackageName().equals(other.packageName)) {
    			return false;
    		}
    		return new HashSet<>(Arrays.asList(own.signatures))
    				.equals(new HashSet<>(Arrays.asList(other.signatures)));
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
    
    /**
     * Collects entries whose names contain ".res", each cut to start at "resources". For example
     * "assets/resources/maps/a.res" becomes "resources/maps/a.res", the same form the asset
     * listing produces, and initFiles adds the "assets/" prefix back when reading the zip.
     */
    private ArrayList<String> getResListFromZip(ZipFile zip) {
    	ArrayList<String> resFiles = new ArrayList<>();
    	
    	Enumeration<? extends ZipEntry> zipFiles = zip.entries();
    	while(zipFiles.hasMoreElements()) {
    		String fileName = zipFiles.nextElement().getName();
    		if (fileName.contains(".res")) {
    			Log.d(TAG, "getResListFromZip: " + fileName);
    			resFiles.add(fileName.substring(fileName.indexOf("resources")));
    		}
    	}
    	
    	return resFiles;
    }
    
    /**
     * Walks the asset tree from pathInAssets. A name containing ".res" is taken as a file; any
     * other name is listed again as a directory, and a plain file yields an empty listing. A
     * listing error ends only the level that failed.
     */
    private ArrayList<String> getResListFromAssets(Context context, String pathInAssets) {
    	ArrayList<String> resFiles = new ArrayList<>();
    	AssetManager assets = context.getAssets();
    	
		try {
			for (String fileName : assets.list(pathInAssets)) {
				String fullPath = pathInAssets + "/" + fileName;
				if (fileName.contains(".res")) {
	    			Log.d(TAG, "getResListFromAssets: " + fileName);
					resFiles.add(fullPath);
				} else {
					resFiles.addAll(getResListFromAssets(context, fullPath));
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return resFiles;
    }

    /**
     * Builds a map from source names to destination paths: two fixed configuration files renamed
     * on copy, the build-info file, and every resource found in the zip or the assets. It copies
     * each entry, then installs the native library into the private "lib" directory. Success
     * requires every copy and the library install to succeed.
     */
    private void initFiles(ZipFile zip) {

    	boolean hasCopiedFiles = false;
    	
    	if (zip != null) {
    		Log.d(TAG, "init files from zip");
    	} else {
    		Log.d(TAG, "init files from assets");
    	}
    	
    	HashMap<String, String> assets = new HashMap<String, String>();
    	// Destinations are relative to mExternalDataDir, so onCreate must set it before any call
    	// here.
    	assets.put("bin/config.ini", mExternalDataDir + "/bin/Settings.ini");
    	assets.put("bin/key.pem", mExternalDataDir + "/bin/ca.pem");
    	assets.put(mBuildInfoJsonFileName, mExternalDataDir + "/" + mBuildInfoJsonFileName);

        ArrayList<String> resources = null;
    	if (zip != null) {
    		resources = getResListFromZip(zip);
    	}
        else {
    		resources = getResListFromAssets(this, "resources");
    	}
        for(String res : resources) {
    		assets.put(res, mExternalDataDir + "/" + res);
        }
        
        hasCopiedFiles = true;
    	// HashMap order is unspecified, so the build-info file may be written before other copies
    	// fail; the failure branch below deletes it for that reason.
    	for (HashMap.Entry<String, String> entry : assets.entrySet()) {
    		String fileName = entry.getKey();
    		String destinationPath = entry.getValue();
    		boolean result = false;
    		
    		if (zip == null) {
	    		result = copyFileFromAsset(this, fileName, destinationPath);
    		}
    		else {
    			result = copyFileFromZip(zip, "assets/" + fileName, destinationPath);
    		}
    		
    		if (!result) {
    			Log.d(TAG, "Cannot copy file " + fileName + " to " + destinationPath);
    		}
    		hasCopiedFiles = hasCopiedFiles && result;
    	}
    	
        // The library is installed even if an earlier copy failed; the "&&" keeps the earlier
        // result while still running installLibrary.
        hasCopiedFiles = installLibrary(zip, mSharedObjectFileName, 
    			getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() + "/" + mSharedObjectFileName) && hasCopiedFiles;
    	
    	if (!hasCopiedFiles) {
        	// Deleting the copied build-info file sets the installed record back to the -1
        	// defaults on the next read, so the next launch retries the bundled copy.
        	File file = new File(mExternalDataDir + "/" + mBuildInfoJsonFileName);
        	if (file.exists()) {
        		file.delete();
        	}
    		Toast.makeText(this, 
    				"Cannot copy internal files.\nPlease try again or reinstall app", 
    				Toast.LENGTH_SHORT).show();
    		
    		// When extraction from a downloaded package fails, the full package install is tried
    		// instead and the records are not reloaded.
    		if (zip != null) {
    			installNewApkVersion();
    			return;
    		}
    	}
    	
    	initBuildInfo();
    }
    
    /**
     * Returns defaults when the stream is null and closes the stream otherwise. Fields are
     * assigned in order, so a missing key keeps the ones after it at default; for example, with
     * BUILD_NUMBER absent, BUILD_INFO is set but both numbers stay -1.
     */
    private static BuildInfo parseBuildInfo(InputStream jsonFile) {
    	BuildInfo buildInfo = new BuildInfo();
        if (jsonFile != null) {
        	JSONObject json = getJSONObject(jsonFile);
        	closeSilently(jsonFile);
        	if (json != null) {
	        	try {
					buildInfo.BUILD_INFO = json.getString("BUILD_INFO");
					buildInfo.BUILD_NUMBER = json.getInt("BUILD_NUMBER");
					buildInfo.ANDROID_JAVA_CODE_VERSION = json.getInt("ANDROID_JAVA_CODE_VERSION");
				} 
	        	catch (JSONException e) {
					e.printStackTrace();
				}
        	} else {
        		Log.e(TAG, "getJSONObject() return null pointer to JSON!");	
        	}
        }
        
        return buildInfo;
    }
    
    private static BuildInfo initBuildInfoFromAssets(Context context) {

    	Log.d(TAG, "init build info from assets");
    	
        BuildInfo buildInfo = new BuildInfo();
    	AssetManager assets = context.getAssets();
        try {
			// An IOException from opening the asset leaves the default record in place.
			buildInfo = parseBuildInfo(assets.open(mBuildInfoJsonFileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        Log.d(TAG, "Assets build info = " + buildInfo.toString());
        
        return buildInfo;
    }
    
    /**
     * Reads <path>/GameBuildInfo.json; when the file is absent the default record is returned.
     */
    private static BuildInfo initBuildInfoFromExternalStorage(Context context, String path) {

    	Log.d(TAG, "init build info from path " + path);
    	
        BuildInfo buildInfo = new BuildInfo();
        String jsonPath = path + "/" + mBuildInfoJsonFileName;
        File jsonFile = new File(jsonPath);
        
		try {
			if (jsonFile.exists()) {
				buildInfo = parseBuildInfo(new FileInputStream(jsonFile));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        Log.d(TAG, "Installed build info = " + buildInfo.toString());
        
        return buildInfo;
    }
    
    /**
     * Opens the downloaded package as a zip and reads assets/GameBuildInfo.json from it; a missing
     * package gives the default record.
     */
    private static BuildInfo initBuildInfoFromApk(Context context, String path) {

    	Log.d(TAG, "init build info from apk");
        BuildInfo buildInfo = new BuildInfo();
        File jsonFile = new File(path);
        try {
        	if (jsonFile.exists()) {
		        ZipFile zip = new ZipFile(jsonFile);		
				buildInfo = parseBuildInfo(zip.getInputStream(zip.getEntry("assets/" + mBuildInfoJsonFileName)));
				zip.close();
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}

        Log.d(TAG, "Apk build info = " + buildInfo.toString());
        
        return buildInfo;
    }
    
    /**
     * Rereads all three records; mExternalDataDir and mNewApkPath must already be set.
     */
    private void initBuildInfo() {
    	Log.d(TAG, "init build info");
    	
        mAssetsBuildInfo = initBuildInfoFromAssets(this);
        mInstalledBuildInfo = initBuildInfoFromExternalStorage(this, mExternalDataDir);
        mExternalBuildInfo = initBuildInfoFromApk(this, mNewApkPath);
    }
    
    /**
     * Writes the library to destinationName, up to MAX_TRIES times. Each attempt deletes and
     * recreates the file, copies from the zip when one is given, or otherwise from this app's
     * native library directory, syncs, and checks the length. A failed step or an IOException
     * moves on to the next attempt.
     */
    public boolean installLibrary(final ZipFile zipFile,final String libName, final String destinationName) {
        File destinationFile = new File(destinationName);
        ZipEntry entry = null;
        int try_number = 0;
        while (try_number++ < MAX_TRIES) {
            try {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                if (destinationFile.exists() && !destinationFile.delete()) {
                    continue;
                }
                if (!destinationFile.exists() && !destinationFile.createNewFile()) {
                    continue;
                }
                try {
                    if (zipFile != null) {
                        // ABIs are tried in the device's order of preference, and the first one
                        // with a matching lib/<abi>/<libName> entry is used.
                        String[] abis = supportedAbis();
                        Log.d(TAG, "Supported ABIs: " + Arrays.toString(abis));
                        for (String abi : abis) {
                            entry = zipFile.getEntry("lib/" + abi + "/" + libName);
                            if (entry != null) {
                                Log.d(TAG, "Selected ABI: " + abi);
                                break;
                            }
                        }
                        // With no entry for any supported ABI, retrying cannot help, so the loop
                        // ends and false is returned.
                        if (entry == null) {
                            break;
                        }
						inputStream = zipFile.getInputStream(entry);
                    }
                    else {
                    	String soSourcePath = this.getApplicationInfo().nativeLibraryDir + "/" + libName;
                    	File soSourceFile = new File(soSourcePath);
                    	inputStream = new FileInputStream(soSourceFile);
                    }
                    
                    outputStream = new FileOutputStream(destinationFile);
                    long totalBytesCopied = copy(inputStream, outputStream);
                    outputStream.getFD().sync();
                    if (totalBytesCopied != destinationFile.length()) {
                        continue;
                    }
                }
                catch (IOException e) {
                    continue;
                }
                finally {
                    closeSilently(inputStream);
                    closeSilently(outputStream);
                }
                // Readable and executable by all users, writable by the owner.
                destinationFile.setReadable(true, false);
                destinationFile.setExecutable(true, false);
                destinationFile.setWritable(true);
                return true;
            }
			catch (IOException ex) {}
        }
        Log.e(TAG, "FATAL! Couldn't install the library " + libName);
        return false;
    }
    /**
     * Copies until end of stream, flushes, and returns the number of bytes written; callers
     * compare it with the file length to detect a short write.
     */
    private static long copy(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long totalBytesCopied = 0L;
        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
            totalBytesCopied += bytesRead;
        }
        outputStream.flush();
        return totalBytesCopied;
    }
    
    /**
     * Accepts null and discards any IOException from close, so it can be used in finally blocks
     * for streams that may never have been opened.
     */
    private static void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ex) {}
        }
    }
    /**
     * Returns ABIs in order of preference: the full list on API 21 and above, otherwise the
     * primary ABI, then the secondary one when it is set.
     */
    private String[] supportedAbis() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }
        if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0) {
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        return new String[] { Build.CPU_ABI };
    }
}
