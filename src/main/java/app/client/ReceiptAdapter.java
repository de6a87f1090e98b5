package app.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennodor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * Lists receipt lines and can render the same text onto an image that is saved as a JPEG in the
 * shared Pictures folder.
 */
public class ReceiptAdapter extends BaseAdapter {
	public Context context             = null;
	public ArrayList<String> items     = null;
	public LayoutInflater inflater     = null;

	/**
	 * Constructor
	 * @param context The current context.
	 * @param items The lines to represent in the ListView.
	 */
	public ReceiptAdapter(Context context, ArrayList<String> items) {
		this.context    = context;
		this.items      = items;
		this.inflater   =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	// Shows each line in a monospaced font on a receipt-coloured background
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) { 	
			view = inflater.inflate(R.layout.list_item2, null);
		}
		String message  = items.get(pos);
		// A null line leaves the row untouched, so a recycled row keeps whatever it showed before.
		if (message != null) {
			TextView tv     = (TextView) view.findViewById(R.id.list_item_text_view);
			if (tv != null) {
				tv.setText(message);
				tv.setTextSize(14);
				tv.setTextColor(Color.BLACK);
				tv.setBackgroundColor(Color.rgb(212, 217, 199));
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "courier.ttf");
				tv.setTypeface(tf, Typeface.NORMAL);
				
				
			}
		}
		return view;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	/**
	 * Draws the receipt text onto the given image resource and saves the
	 * result as a JPEG in the pictures folder.
	 *
	 * @param context context whose resources hold the image
	 * @param imageResource resource ID of the background image
	 * @param receiptText text drawn onto the image
	 *
	 */
	public void saveReceiptImage(Context context, int imageResource, String receiptText){

		Resources res = context.getResources();
		// Density turns dp into pixels. At a density of 2.0, the 14 dp text is 28 px and the 16 dp
		// margin is 32 px.
		float scale = res.getDisplayMetrics().density;
		Bitmap mainImage = BitmapFactory.decodeResource(res, imageResource);
		Bitmap.Config bitmapConfig = mainImage.getConfig();
		//Config.ARGB_8888 for color
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// A mutable copy is needed because a Canvas can only draw on a mutable bitmap.
		mainImage = mainImage.copy(bitmapConfig, true);
		//Create a canvas on which the text will be drawn.
		Canvas canvas = new Canvas(mainImage);
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		//Dark grey monospaced text with a white shadow.
		Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "courier.ttf");
		textPaint.setTypeface(tf);
		textPaint.setColor(Color.rgb(61, 61, 61));
		textPaint.setTextSize((int) (14 * scale));
		textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
	
		//Leave a margin of 8 dp on each side and centre the text block.
		int w = canvas.getWidth() - (int) (scale * 16);
		
		StaticLayout textLayout = new StaticLayout(receiptText, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int h = textLayout.getHeight();
		// The subtraction is done in int before widening, so odd differences lose half a pixel.
		// For example, width 1000 and w 968 give x = 16. A text block taller than the image gets a
		// negative y and overflows top and bottom.
		float x = (mainImage.getWidth() - w) / 2;
		float y = (mainImage.getHeight() - h) / 2;
		// Save and restore keep the translation from affecting anything drawn on this canvas
		// afterwards.
		canvas.save();
		canvas.translate(x, y);
		textLayout.draw(canvas);
		canvas.restore();
		
		// The name takes a random number from 0 to 9999, so two saves can choose the same name.
		String title = "Struk-" + new Random().nextInt(10000) + ".jpg";

		OutputStream outputStream = null;
		File file = null; 

		// From Android 10 (Q) the image goes through MediaStore into Pictures. Earlier versions
		// write straight into the public Pictures directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = this.context.getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

			// If insert returns null, requireNonNull throws a NullPointerException, which the
			// FileNotFoundException catch does not handle.
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			try {
				outputStream = resolver.openOutputStream(Objects.requireNonNull(imageUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else {
			String imagesDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).toString();
			 file = new File(imagesDir, title);
			try {
				outputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// When no stream could be opened, nothing is saved and the caller is not told.
		if (outputStream == null) return;
		mainImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
