package com.zennodor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.fragments.pln.PlnPrepaidFragment2;

/**
 * Reads the meter number from a barcode photo taken with the camera, then reopens the PLN screen
 * stored in pref "sc" (0 postpaid, 1 prepaid) with the number as "kontakn".
 */
public class ScannerActivity extends Activity {

	static final int REQUEST_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no layout; the camera opens at once and this activity ends with its result.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an output URI, the capture returns only a small bitmap in "data". A cancel or a
		// missing bitmap leads to the toast.
		Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
		String number = photo == null ? null : decode(photo);
		if (number == null) {
			Toast.makeText(this, "Barcode tidak terbaca", Toast.LENGTH_SHORT).show();
		} else {
			int sc = getSharedPreferences("kodepp", MODE_PRIVATE).getInt("sc", 0);
			// Any "sc" other than 1 opens the postpaid screen.
			Intent back = new Intent(this, sc == 1 ? PlnPrepaidFragment2.class : PlnPostpaidFragment2.class);
			back.putExtra("kontakn", number);
			startActivity(back);
		}
		// Finishes in every case, so a failed read returns to the screen below.
		finish();
	}

	static String decode(Bitmap photo) {
		// ARGB pixels row by row; the stride equals the width.
		int[] pixels = new int[photo.getWidth() * photo.getHeight()];
		photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
