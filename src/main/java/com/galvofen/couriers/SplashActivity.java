/*
 * Forwards straight to FirstScreen and finishes, so pressing back from FirstScreen never returns
 * here.
 */
package com.galvofen.couriers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, FirstScreen.class);
		startActivity(i);
		finish();
	}
}
