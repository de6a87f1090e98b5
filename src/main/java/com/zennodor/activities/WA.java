package com.zennodor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import app.booking.LaunchPrefs;

/**
 * Welcome step between the splash and the login screen: shown on the first launch only, then
 * every start goes straight to the login (La).
 */
public class WA extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LaunchPrefs launchPrefs = new LaunchPrefs(this);
		// Returns before any layout is set. launchHomeScreen finishes this activity, so Back never
		// comes back here.
		if (!launchPrefs.isFirstTimeLaunch()) {
			launchHomeScreen();
			return;
		}
		setContentView(R.layout.activity_welcome);
		Button start = findViewById(R.id.btn_start);
		start.setOnClickListener(v -> {
			// The flag is cleared only on the tap; leaving without tapping shows the welcome again
			// on the next launch.
			launchPrefs.setFirstTimeLaunch(false);
			launchHomeScreen();
		});
	}

	private void launchHomeScreen() {
		startActivity(new Intent(this, La.class));
		finish();
	}
}
