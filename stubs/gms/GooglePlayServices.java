package gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stand-in for Google Play services, a part of the device that can't be had here: installs the
 * package com.google.android.gms (holding the c2dm SEND permission) and answers firebase-messaging's
 * token requests with a token computed from the installation id, the sender and the app's package.
 * Robolectric resets packages and receivers for each test, so it is installed in each (Host.start).
 */
public final class GooglePlayServices {
    /** The token answered last. */
    public static String token;

    private GooglePlayServices() {
    }

    public static void install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        shadowOf(app.getPackageManager()).installPackage(gms);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                answer(request);
            }
        }, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
    }

    static void answer(Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        String source = request.getStringExtra("appid") + "|" + request.getStringExtra("sender") + "|"
                + app.getCreatorPackage();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            token = request.getStringExtra("appid") + ":APA91b"
                    + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Message message = Message.obtain();
        message.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", request.getStringExtra("kid") + token);
        try {
            ((Messenger) request.getParcelableExtra("google.messenger")).send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
