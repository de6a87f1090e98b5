package com.zennodor.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import b.b.k.e_2;

import com.zennodor.R;

public class KeretaApiJadwalActivity extends e_2 {

	public KeretaApiJadwalActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      		setContentView(R.layout.activity_kereta_api_jadwal);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		N(toolbar);
		F().s(true);
	}

}
