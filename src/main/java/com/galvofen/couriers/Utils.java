package com.galvofen.couriers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class Utils {
	/**
	 * Null until onServiceConnected runs, so stopMyService needs a completed bind first.
	 */
	public static MyFirebaseMessagingService mService = null;
	public static boolean mBound = false;

	// Поле, где храним активность, из которой вызывается метод
	public static Activity mActivity;


	public static void bindService(Context context) {
		// Bind to the service.
		context.bindService(new Intent(context, MyFirebaseMessagingService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}


	static MyReceiver myReceiver;

	// Each Volley.newRequestQueue starts threads of its own that are never stopped, so requests
	// sent again and again share this one queue.
	static RequestQueue mRequestQueue;

	public static RequestQueue getRequestQueue(Context context) {
		if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return mRequestQueue;
	}

	// Запрос разрешений
	public static void requestLocationPermissions() {
		// Android 11 and later ignore a request that mixes background with foreground location, so
		// there only foreground is asked for; Settings asks for background location on its own.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// Results go to the stored activity's onRequestPermissionsResult.
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Settings.ACCESS_BACKGROUND_LOCATION_CODE);
		} else {
			ActivityCompat.requestPermissions(mActivity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, Settings.ACCESS_FINE_COARSE_LOCATION_CODE);
		}
	}




	public static void registerReceiver(Context context, Activity activity) {
		// The latest caller replaces any activity stored earlier.
		mActivity = activity;

		// One instance is created and reused, so unregisterReceiver removes the same object that
		// was registered.
		if (myReceiver == null) myReceiver = new MyReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(myReceiver, new IntentFilter("com.galvofen.couriers.broadcast"));
	}



	public static void unregisterReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver);
	}



	/**
	 * Unbinds the shared connection. The connection field is final and set, so the check always
	 * passes. Unbinding while not bound throws IllegalArgumentException.
	 */
	public static void unbindService(Context context) {
		// Unbind from the service.
		if (mServiceConnection != null) {
			context.unbindService(mServiceConnection);
			mBound = false;
		}
	}



	public static void stopMyService() {
		mService.stopLocationService();
	}



	public static void startMyService() {
		MyFirebaseMessagingService.startLocationService();
	}


	// S E R V I C E

	// Обработчик состояния связи с MyFirebaseMessagingService
	public static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only for the binder returned by MyFirebaseMessagingService.
			MyFirebaseMessagingService.LocalBinder binder = (MyFirebaseMessagingService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mService keeps its last reference; only the flag is cleared.
			mBound = false;
		}
	};



	// Приёмник локальных broadcast-сообщений от службы
	private static class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "ForAction" extra are ignored. The null check must come before
			// equals.
			if (intent.getStringExtra("ForAction") != null && intent.getStringExtra("ForAction").equals("GpsPermission")) {
				Log.i("11111111", "44444444444");
				MainScreen.showLocationText();
				}
		}
	}
}
