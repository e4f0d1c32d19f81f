// Stand-in for TouchGallery's UrlPagerAdapter: a small working replacement written for this
// project. One page per URL, each page a SmartImageView that loads its URL.
package ru.truba.touchgallery.GalleryWidget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;

public class UrlPagerAdapter extends PagerAdapter {

	private final Context context;
	private final List<String> urls;

	public UrlPagerAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = new ArrayList<String>(urls);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SmartImageView page = new SmartImageView(context);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Pages are plain images with no progress bar or zoom, unlike TouchGallery's
		// UrlTouchImageView pages.
		page.setImageUrl(urls.get(position), android.R.drawable.ic_menu_report_image);
		container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
