package app.core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/** The home screen's banner carousel: one full-width image page per drawable id. */
public class BannerPagerAdapter extends PagerAdapter {

	private final Context context;
	private final ArrayList<Integer> images;

	/**
	 * The list is held, not copied, so changing it later needs notifyDataSetChanged before the
	 * pager sees it.
	 */
	public BannerPagerAdapter(Context context, ArrayList<Integer> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageResource(images.get(position));
		container.addView(image);
		// The page view doubles as the page key, so isViewFromObject is an identity test and
		// destroyItem can remove it directly.
		return image;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
}
