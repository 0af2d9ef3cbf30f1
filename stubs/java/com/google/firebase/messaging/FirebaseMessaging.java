package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Cloud Messaging's client (Google's service is not to be had here): the
 * registration token is made once per install and kept in the app's preferences, so the same token
 * comes back later and after a restart.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences(PREFERENCES, 0);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            byte[] random = new byte[96];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit().putString(TOKEN, token).commit();
        }
        return Tasks.forResult(token);
    }
}
