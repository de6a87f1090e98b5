/*
 * Hosts BookingFragment in content_frame under a toolbar that is set as the action bar with the up
 * button shown.
 */
package com.zennodor.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import app.booking.BookingFragment;

public class KeretaApiActivity extends AppCompatActivity {

	public KeretaApiActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      		setContentView(R.layout.activity_kereta_api);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// replace swaps out any fragment already in content_frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new BookingFragment()).commit();
	}

}
