/*
 * Holds the app's Firebase Remote Config instance and the store icon selector read from it.
 * initRemoteConfig must run before any read, because getRemoteString uses the static instance;
 * fetchRemoteConfig runs it on first use. After each fetch the selector is read again, and once
 * more after a successful activation, so getIconCssQuery returns the latest value read at that
 * moment.
 */
package com.ralvero.robotmon.utils;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ralvero.robotmon.StyleRes;

public abstract class StartupTasks {

    private static FirebaseRemoteConfig remoteConfig;

    /**
     * Null until initRemoteConfig runs; ScriptIconSyncTask uses it as its CSS selector.
     */
    private static String iconCssQuery;

    public static String getIconCssQuery() {
        return iconCssQuery;
    }

    private static String getRemoteString(String key) {
        return remoteConfig.getString(key);
    }

    public static void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(StyleRes.remoteConfigDefaults);
        loadIconCssQuery();
    }

    public static void fetchRemoteConfig() {
        if (remoteConfig == null) {
            StartupTasks.initRemoteConfig();
        }
        try {
            // An argument of 1 lets cached values older than one second be refreshed.
            remoteConfig.fetch(1L).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        Log.d("RemoteConfig", "Fetch remote config > succeeded");
                        // Activation is asynchronous: the selector is read again once it is done.
                        StartupTasks.remoteConfig.activate().addOnCompleteListener(activated -> StartupTasks.loadIconCssQuery());
                    } else {
                        Log.e("RemoteConfig", "Fetch remote config > failed", task.getException());
                    }
                    // Runs on both outcomes, before activation finishes, so the selector reflects
                    // the values active at this point.
                    StartupTasks.loadIconCssQuery();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadIconCssQuery() {
        iconCssQuery = StartupTasks.getRemoteString("GooglePlayIconCssQuery");
    }
}
