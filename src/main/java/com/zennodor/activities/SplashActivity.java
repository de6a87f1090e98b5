/*
 * Splash screen that blinks its layout, waits about three seconds on a helper thread, then closes
 * itself and opens WA.
 */
package com.zennodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zennodor.R;

public class SplashActivity extends Activity {

	public Thread timerThread;

	/**
	 * Resetting the animation and clearing the old one makes each call restart the blink from its
	 * first frame.
	 */
	public final void startBlinkAnimation() {
	    Animation animation= AnimationUtils.loadAnimation(this, R.anim.blink);
	    animation.reset();
	    LinearLayout lin = (LinearLayout) findViewById(R.id.lin_lay);
	    lin.clearAnimation();
	    lin.startAnimation(animation);
	}

	
	
	@Override
	public void onAttachedToWindow() {
		// Gives this screen's window a 32-bit RGBA pixel format.
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_splash2);
 		startBlinkAnimation();
		
		// Waits three seconds, then closes the splash and opens the next screen
		 timerThread=  new Thread() {

			 @Override
			 public void run() {
				 try {
					 // wait needs the thread's own monitor, which is why it sits in a block
					 // synchronized on this. Nothing here calls notify, so the call returns once
					 // the 3000 ms timeout passes.
					 synchronized (this) {
						 wait(3000);
					 }
				 } catch (InterruptedException e) {
					 // An interrupt ends the wait early, and the thread still goes on to open the
					 // next screen.
					 e.printStackTrace();
				 }

				 finish();

				 timerThread.interrupt();
				 Intent i = new Intent(SplashActivity.this, WA.class);
                 startActivity(i);
                 
			 }
		 };
		 timerThread.start();
		 

		
        final Intent intent = getIntent();
		final String action = intent.getAction();
		final Uri data = intent.getData();   
		
	}
	
	
}
