/*
 * Shows the activity_kereta_api_penumpang layout with its toolbar as the action bar and the up
 * button enabled; all content comes from the layout.
 */
package com.zennodor.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

public class KeretaApiPenumpangActivity extends AppCompatActivity {

	public KeretaApiPenumpangActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      		setContentView(R.layout.activity_kereta_api_penumpang);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
