/*
 * Shows the app's status rows for location permission (background too on Android 10 and later),
 * GPS, network and notifications, with buttons that ask for permissions or open system settings.
 * onCreate builds the rows and their buttons once. onResume re-reads the permissions and
 * notifications and registers the GPS listener and the connectivity receiver, which onPause
 * removes; onStart and onStop do the same for the local position broadcast. Permission answers
 * come back to onRequestPermissionsResult, routed by request code. State is shared through static
 * fields here and on MainScreen and FirstScreen, such as the shared location manager and the
 * menu-item strings.
 */
package com.galvofen.couriers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

public class Settings extends AppCompatActivity {
	/**
	 * Starts true and is rewritten from the fine and coarse permission check in onCreate, in
	 * onResume and after a background-permission answer.
	 */
	public static boolean GpsPermissionGranted = true;
	/**
	 * Stays false until onCreate or checkGpsEnabled reads the provider, and both skip the read
	 * while MainScreen.locationManager is null.
	 */
	public static boolean GpsEnabled;

	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult picks which rows to
	 * repaint by comparing against them.
	 */
	public static final int ACCESS_FINE_COARSE_LOCATION_CODE = 100;
	public static final int ACCESS_BACKGROUND_LOCATION_CODE = 101;

	/**
	 * The layout's default text colour, taken in onCreate before any row is painted red, so every
	 * row switched back to an allowed or on state can be restored with it. Each method that uses
	 * it runs after onCreate.
	 */
	ColorStateList oldColors;

	/**
	 * Shows each position fix, and repaints the GPS row only when the GPS provider is switched on
	 * or off, ignoring other providers. It is registered with the location manager in onResume and
	 * removed in onPause.
	 */
	LocationListener locationListenerSettings = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			TextView tGpsPosition = findViewById(R.id.tGpsPosition);
			tGpsPosition.setText(location.getLatitude() + ", " + location.getLongitude());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				checkGpsEnabled();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				checkGpsEnabled();
			}
		}
	};

	/**
	 * Registered in onResume for connectivity changes. It ignores the intent's contents and asks
	 * FirstScreen.hasConnection again, painting the row like the code in onCreate.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TextView tNetStatus = findViewById(R.id.tToggleNetStatus);

			if (FirstScreen.hasConnection(getApplicationContext()))	{
				tNetStatus.setText("Включено");
				tNetStatus.setTextColor(oldColors);
			}
			else {
				tNetStatus.setText("Отключено");
				tNetStatus.setTextColor(Color.parseColor("#FF0000"));
			}
		}
	};


	/**
	 * Expects the location under the extra key "com.galvofen.couriers.location" and ignores
	 * broadcasts without it.
	 */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = intent.getParcelableExtra("com.galvofen.couriers.location");
			if (location != null) {
				TextView tGpsPosition = findViewById(R.id.tGpsPosition);
				tGpsPosition.setText(location.getLatitude() + ", " + location.getLongitude());
			}
		}
	};


	@Override
	protected void onStart() {
		// The local receiver registered here is unregistered in onStop.
		LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, new IntentFilter("com.galvofen.couriers.broadcast"));

		// Marks this screen as the current one before the base onStart.
		MainScreen.isAppRunning = true;
		FirstScreen.CURRENT_MENU_ITEM = "settings";

		super.onStart();

		// onCreate sets SELECTED_MENU_ITEM to "settings", so this redirect can fire only once
		// other code has set it to "first_screen" while this activity was stopped.
		if (FirstScreen.SELECTED_MENU_ITEM.equals("first_screen")) startActivity(new Intent(this, FirstScreen.class));

		Log.i("SETTINGS", "ONSTART "+ FirstScreen.CURRENT_MENU_ITEM);
		Log.i("SETTINGS", "MainScreen.isAppRunning " + MainScreen.isAppRunning);
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
		super.onStop();

		Log.i("SETTINGS", "ONSTOP "+ FirstScreen.CURRENT_MENU_ITEM);
		Log.i("SETTINGS", "MainScreen.isAppRunning " + MainScreen.isAppRunning);

		if (FirstScreen.CURRENT_MENU_ITEM.equals("settings")) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every creation, so the check in onStart compares against this value unless
		// something changes it in between.
		FirstScreen.SELECTED_MENU_ITEM = "settings";


		ActionBar actionbar= getSupportActionBar();
		// With Up enabled, pressing the arrow reaches onOptionsItemSelected, which treats it as
		// back.
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);

		// Must come before every findViewById below, because those lookups need the inflated
		// layout.
		setContentView(R.layout.activity_settings);



		TextView tPermGps = findViewById(R.id.tPermGps);
		final TextView tPermGps2Toggle = findViewById(R.id.tPermGps2Toggle);

		final TextView tPermGpsToggle = findViewById(R.id.tPermGpsToggle);
		tPermGpsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clicked view belongs to this activity's layout, so its context is this
				// activity and the result arrives in onRequestPermissionsResult with code 100.
				ActivityCompat.requestPermissions((Activity) view.getContext(),
						new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_FINE_COARSE_LOCATION_CODE);
			}
		});

		// Background location exists as a separate permission only from Android 10, so below that
		// this toggle gets no listener and its row is hidden further down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tPermGps2Toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// From Android 11 on, background location must be asked for alone, or the request is ignored.
				ActivityCompat.requestPermissions((Activity) view.getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
						? new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}
						: new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_BACKGROUND_LOCATION_CODE);
			}
		});


		// Below Android 10 the first row is renamed to plain location access and the background
		// row is hidden, because there one fine or coarse grant covers both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tPermGps.setVisibility(View.VISIBLE);
		else {
			tPermGps.setText("Доступ к местоположению");

			TextView tPermGps2 = findViewById(R.id.tPermGps2);
			final TextView tPermGps2Status = findViewById(R.id.tPermGps2Status);

			tPermGps2.setVisibility(View.GONE);
			tPermGps2Status.setVisibility(View.GONE);
			tPermGps2Toggle.setVisibility(View.GONE);
		}



		// At the first creation the manager may not exist yet, because onResume creates it later;
		// GpsEnabled then keeps its previous value.
		if (MainScreen.locationManager != null)	GpsEnabled = MainScreen.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		TextView tToggleGpsStatus = findViewById(R.id.tToggleGpsStatus);
		// Taken from a row that has not been recoloured yet; each later restore depends on this
		// value being the layout default.
		oldColors = tToggleGpsStatus.getTextColors();

		// Получить сотояние Интернет
		TextView tNetStatus = findViewById(R.id.tToggleNetStatus);
		if (FirstScreen.hasConnection(getApplicationContext()))	{
			tNetStatus.setText("Включено");
			tNetStatus.setTextColor(oldColors);
		}
		else {
			tNetStatus.setText("Отключено");
			tNetStatus.setTextColor(Color.parseColor("#FF0000"));
		}

		final TextView tGpsStatus = findViewById(R.id.tPermGpsStatus);
		// This branch runs if fine or coarse is missing.
		if (isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			tPermGpsToggle.setVisibility(View.VISIBLE);
			tGpsStatus.setText("Запрещено");
			tGpsStatus.setTextColor(Color.parseColor("#FF0000"));
			GpsPermissionGranted = false;
		}
		else {
			tPermGpsToggle.setVisibility(View.INVISIBLE);
			tGpsStatus.setText("Разрешено");
			tGpsStatus.setTextColor(oldColors);
			GpsPermissionGranted = true;
		}


		// On Android 10 and later the background row is shown as denied or allowed. Below that the
		// row is already hidden and left unpainted.
		final TextView tGpsStatus2 = findViewById(R.id.tPermGps2Status);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (isPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
				tPermGps2Toggle.setVisibility(View.VISIBLE);
				tGpsStatus2.setText("Запрещено");
				tGpsStatus2.setTextColor(Color.parseColor("#FF0000"));
			} else {
				tGpsStatus2.setText("Разрешено");
				tGpsStatus2.setTextColor(oldColors);
				tPermGps2Toggle.setVisibility(View.INVISIBLE);
			}
		}


		TextView tPermPushToggle = findViewById(R.id.tPermPushToggle);
		tPermPushToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				turnNotificationsOn();
			}
		});


		// Включить GPS
		TextView tToggleGps = findViewById(R.id.tGpsStatusToggle);
		tToggleGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				turnGPSOn(getApplicationContext());
			}
		});
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus comes back when a permission dialog or a system settings screen closes, so the GPS
		// row is refreshed here as well as in the listener.
		if (hasFocus) {
			checkGpsEnabled();

			if (checkLocationPermissions()) {
				// Есть разрешение на местоположение: проверить включённость GPS в службе
				MyFirebaseMessagingService.checkGpsEnabled();
			}
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For this code the request lists fine location first, so grantResults[0] is the fine
		// location answer.
		if (requestCode == ACCESS_FINE_COARSE_LOCATION_CODE) {
			final TextView tGpsStatus = findViewById(R.id.tPermGpsStatus);
			final TextView tGpsToggle = findViewById(R.id.tPermGpsToggle);

			// An empty result array means the request was interrupted; then no row changes.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tGpsStatus.setText("Разрешено");
					tGpsStatus.setTextColor(oldColors);
					tGpsToggle.setVisibility(View.INVISIBLE);

					MyFirebaseMessagingService.startMyFunctions();
				} else {
					// On denial a snackbar offers a shortcut to this app's system details page,
					// where the permission can still be granted by hand.
					Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_settings), "Вы отклонили запрос разрешения, но оно необходимо для работы приложения.", Snackbar.LENGTH_SHORT);
					snackbar.setAction("Настройки", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setLines(3);
					snackbar.show();
				}
			}
		}

		// For this code grantResults[0] is the background answer, because
		// ACCESS_BACKGROUND_LOCATION comes first in the request array in both Settings and Utils.
		if (requestCode == ACCESS_BACKGROUND_LOCATION_CODE) {
			final TextView tGpsStatus2 = findViewById(R.id.tPermGps2Status);
			final TextView tGpsToggle2 = findViewById(R.id.tPermGps2Toggle);

			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tGpsStatus2.setText("Разрешено");
					tGpsStatus2.setTextColor(oldColors);
					tGpsToggle2.setVisibility(View.INVISIBLE);

					MyFirebaseMessagingService.startMyFunctions();
				} else {
					Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_settings), "Вы отклонили запрос разрешения, но оно необходимо для работы приложения.", Snackbar.LENGTH_SHORT);
					snackbar.setAction("Настройки", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setLines(3);
					snackbar.show();
				}
			}

			// Обновить статус разрешения на Местоположение
			final TextView tGpsToggle = findViewById(R.id.tPermGpsToggle);
			final TextView tGpsStatus = findViewById(R.id.tPermGpsStatus);
			// Below Android 11 the same request also asks for fine and coarse location, so both
			// rows are read again from the system instead of from grantResults.
			if (isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				tGpsToggle.setVisibility(View.VISIBLE);
				tGpsStatus.setText("Запрещено");
				tGpsStatus.setTextColor(Color.parseColor("#FF0000"));
				GpsPermissionGranted = false;
			}
			else {
				tGpsToggle.setVisibility(View.INVISIBLE);
				tGpsStatus.setText("Разрешено");
				tGpsStatus.setTextColor(oldColors);
				GpsPermissionGranted = true;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (isPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					tGpsToggle2.setVisibility(View.VISIBLE);
					tGpsStatus2.setText("Запрещено");
					tGpsStatus2.setTextColor(Color.parseColor("#FF0000"));
				}
				else {
					tGpsStatus2.setText("Разрешено");
					tGpsStatus2.setTextColor(oldColors);
					tGpsToggle2.setVisibility(View.INVISIBLE);
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the Up arrow included, behaves as the back key.
		onBackPressed();
		return false;
	}


	// Отобразить состояние GPS
	void checkGpsEnabled() {
		final TextView tToggleGpsStatus = findViewById(R.id.tToggleGpsStatus);
		final TextView tGpsStatusToggle = findViewById(R.id.tGpsStatusToggle);

		if (MainScreen.locationManager == null) return;


		// The single = both stores the provider state in GpsEnabled and tests it.
		if (GpsEnabled = MainScreen.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))	{
			tToggleGpsStatus.setText("Включено");
			tToggleGpsStatus.setTextColor(oldColors);
			tGpsStatusToggle.setVisibility(TextView.GONE);
		}
		else {
			tToggleGpsStatus.setText("Выключено");
			tToggleGpsStatus.setTextColor(Color.parseColor("#FF0000"));
			((TextView) findViewById(R.id.tGpsPosition)).setText("");
			tGpsStatusToggle.setVisibility(TextView.VISIBLE);
		}
	}



	// В зависимости от версии Android возвращает, выдано ли хотя бы одно из разрешений на доступ к местоположению
	public boolean checkLocationPermissions() {
		// From Android 10 on, background or fine location counts; below, fine or coarse. Each
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Coarse alone does not count here: with only coarse granted this returns false on
			// Android 10, but true on Android 9 through the branch below.
			if (!isPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) || !isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION))
				return true;
			else return false;
		}
		else {
			if (!isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION) || !isPermissionDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION))
				return true;
			else return false;
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		// Creates the shared manager on first use, so checkGpsEnabled and onPause find it set from
		// here on.
		if (MainScreen.locationManager == null)	MainScreen.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Paired with removeUpdates in onPause. GPS updates need the fine location permission.
		if (!isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION)) MainScreen.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerSettings);


		// Элементы интерфейса, связанные с Местоположением (4)
		final TextView tGpsStatus = findViewById(R.id.tPermGpsStatus);
		final TextView tGpsToggle = findViewById(R.id.tPermGpsToggle);
		final TextView tGpsStatus2 = findViewById(R.id.tPermGps2Status);
		final TextView tGpsToggle2 = findViewById(R.id.tPermGps2Toggle);

		// Repeated here because the user may have changed permissions in system settings while
		// this activity was paused.
		if (isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			tGpsToggle.setVisibility(View.VISIBLE);
			tGpsStatus.setText("Запрещено");
			tGpsStatus.setTextColor(Color.parseColor("#FF0000"));
			GpsPermissionGranted = false;
		}
		else {
			tGpsToggle.setVisibility(View.INVISIBLE);
			tGpsStatus.setText("Разрешено");
			tGpsStatus.setTextColor(oldColors);
			GpsPermissionGranted = true;
		}

		// На Android 10 и выше есть дополнительный запрос фонового доступа к местоположению
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (isPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
				tGpsToggle2.setVisibility(View.VISIBLE);
				tGpsStatus2.setText("Запрещено");
				tGpsStatus2.setTextColor(Color.parseColor("#FF0000"));
			}
			else {
				tGpsToggle2.setVisibility(View.INVISIBLE);
				tGpsStatus2.setText("Разрешено");
				tGpsStatus2.setTextColor(oldColors);
			}
		}



		// Paired with unregisterReceiver in onPause, so each resume adds exactly one registration.
		registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));


		final TextView tPushStatus = findViewById(R.id.tPermPushStatus);
		final TextView tPushToggle = findViewById(R.id.tPermPushToggle);
		// Notifications have no runtime request here, so a disabled state only shows a toggle that
		// opens the app's settings page.
		if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
			tPushStatus.setText("Разрешено");
			tPushStatus.setTextColor(oldColors);
			tPushToggle.setVisibility(View.GONE);
		}
		else {
			tPushStatus.setText("Запрещено");
			tPushStatus.setTextColor(Color.parseColor("#FF0000"));
			tPushToggle.setVisibility(View.VISIBLE);
		}



		// Also stores this activity in Utils, so a permission request made through
		// Utils.requestLocationPermissions reports back to onRequestPermissionsResult here.
		Utils.registerReceiver(this, this);
	}


	@Override
	public void onPause() {
		// Undoes the three registrations made in onResume.
		if(MainScreen.locationManager != null) MainScreen.locationManager.removeUpdates(locationListenerSettings);
		unregisterReceiver(networkStateReceiver);
		Utils.unregisterReceiver(this);

		super.onPause();
	}


	// Проверка на разрешение (true, если разрешение НЕ выдано). Вспомогательный метод
	boolean isPermissionDenied(Context context, String Permission) {
		// Any result other than PERMISSION_GRANTED counts as denied.
		return (ActivityCompat.checkSelfPermission(context, Permission) != PackageManager.PERMISSION_GRANTED);
	}



	/**
	 * Opens this app's system details page; the notification row is read again in onResume when
	 * the user returns.
	 */
	private void turnNotificationsOn() {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}



	// Открыть системные настройки местоположения
	public static void turnGPSOn(Context context) {
		// NEW_TASK is needed because the caller passes the application context, and starting an
		// activity from a non-activity context requires that flag.
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
