package com.zennodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zennodor.activities.La;
import com.zennodor.activities.SplashActivity;
import com.zennodor.activities.WA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * "The program": starts the payment server stand-in, then the app from its launcher activity as a
 * device would, printing each screen's views (and target/launch-*.png) on the way to the login form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Host.server();
		// The first screen is built directly, because there is no screen under it for Host.start
		// to pause.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("splash", splash);
		WA welcome = Host.next(WA.class);
		show("welcome", welcome);
		welcome.findViewById(R.id.btn_start).performClick();
		La login = Host.next(La.class);
		// Idles the looper so posted work on the login screen finishes before it is printed and
		// drawn.
		shadowOf(login.getMainLooper()).idle();
		show("login", login);
	}

	static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getName());
		System.out.print(Host.describe(root));
		// The size comes from the layout under the qualifiers, e.g. 360dp × 640dp at xhdpi (2x) is
		// about 720 × 1280 px; a zero size makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; a missing target directory makes this
		// throw.
		try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
