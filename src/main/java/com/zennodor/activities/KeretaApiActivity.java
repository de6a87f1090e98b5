package com.zennodor.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import b.b.k.e_2;

import com.zennodor.R;

public class KeretaApiActivity extends e_2 {

	public KeretaApiActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      		setContentView(R.layout.activity_kereta_api);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		N(toolbar);
		F().s(true);
	}

}
