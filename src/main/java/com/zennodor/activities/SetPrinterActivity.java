/*
 * Shows the activity_set_printer layout, installs its toolbar as the action bar and enables the up
 * arrow; it holds no other state or logic.
 */
package com.zennodor.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennodor.R;

public class SetPrinterActivity extends AppCompatActivity {

	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_set_printer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
