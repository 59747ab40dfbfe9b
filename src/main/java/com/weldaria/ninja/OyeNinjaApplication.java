/*
 * Keeps a static reference to the running Application so other code can reach an application
 * Context, and offers a reset that wipes the app's private data directory and relaunches at
 * SplashActivity. onCreate must have set instance before getAppContext is called, since
 * getAppContext dereferences it.
 */
package com.weldaria.ninja;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.weldaria.ninja.activity.SplashActivity;
import com.weldaria.ninja.util.AppUtils;
import com.weldaria.ninja.util.DeviceStore;

import java.io.File;

public class OyeNinjaApplication extends Application {


    public static OyeNinjaApplication instance;

    public static Context getAppContext() {
        return OyeNinjaApplication.getInstance().getApplicationContext();
    }

    public static OyeNinjaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void clearDataAndRestart(boolean isSessionExpired) {
        // The data directory is taken as the parent of the cache directory, and every entry in it
        // except lib is deleted.
        File cacheDir = OyeNinjaApplication.getAppContext().getCacheDir();
        File dataDir = new File(cacheDir.getParent());
        if (dataDir.exists()) {
            for (String s : dataDir.list()) {
                if (!s.equals("lib")) {
                    File file = new File(dataDir, s);
                    deleteRecursive(file);
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
            // The app restarts once, after every entry is deleted.
            DeviceStore.setAddress(null);
            Intent intent = new Intent(OyeNinjaApplication.getAppContext(), SplashActivity.class);
            intent.putExtra("SESSION_EXPIRED", isSessionExpired);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK finishes the activities already in the task, so the app starts over from
            // the splash screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            OyeNinjaApplication.getAppContext().startActivity(intent);
        }
    }

    /**
     * Deletes children depth first and stops at the first child that cannot be deleted, returning
     * false; a directory itself is deleted only after all of its children are. Any exception is
     * passed to AppUtils.logException and gives false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory != null && fileOrDirectory.isDirectory())
                for (String child : fileOrDirectory.list()) {
                    if (!deleteRecursive(new File(fileOrDirectory, child)))
                        return false;
                }

            return fileOrDirectory.delete();
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }
}
