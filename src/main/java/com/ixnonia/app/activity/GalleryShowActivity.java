/*
 * onCreate splits the comma-separated image_0 into mImages, skipping blank parts and the text
 * "null". It closes at once, before any layout is set, when nothing is left. From then on mImages
 * is the only data that the pager adapter, the index text and the page listener read. Each page is
 * a plain ImageView that ImageLoader fills using the shared options from getImageOption.
 */
package com.ixnonia.app.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.PersonalTimeLineListViewAdapter.TimeLine;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer for a timeline post's picture(s). The Intent carries a Bundle under
 * "timeline_info" holding the TimeLine under "timeline_info_obj"; its image_0 (one URL, or several
 * separated by commas) is paged through, with the post's text below. A tap closes the viewer.
 */
public class GalleryShowActivity extends BaseActivity {
	private final List<String> mImages = new ArrayList<String>();
	private DisplayImageOptions options;
	private TextView mIndexView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("timeline_info");
		TimeLine timeLine = bundle == null ? null : (TimeLine) bundle.getSerializable("timeline_info_obj");
		if (timeLine != null && timeLine.image_0 != null) {
			for (String url : timeLine.image_0.split(",")) {
				if (url.trim().length() > 0 && !url.trim().equals("null")) {
					mImages.add(url.trim());
				}
			}
		}
		// finish() does not end onCreate, so the return keeps the code below from touching views
		// that were never inflated. Past this point timeLine is also non-null.
		if (mImages.isEmpty()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_gallery_show);
		TextView contentView = (TextView) findViewById(R.id.gallery_content);
		// The text view is made visible only for real content; otherwise it keeps its layout
		// visibility.
		if (timeLine.content != null && timeLine.content.length() > 0 && !timeLine.content.equals("null")) {
			contentView.setText(timeLine.content);
			contentView.setVisibility(View.VISIBLE);
		}
		mIndexView = (TextView) findViewById(R.id.gallery_index);
		ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// Sets the index for the first page, which no page change has selected yet.
		showIndex(0);
	}

	private void showIndex(int position) {
		// With a single picture the index text is never set. position is zero-based, so the first
		// of three pictures passes 1 and 3 to the string.
		if (mImages.size() > 1) {
			mIndexView.setText(getString(R.string.util_gallery_index, position + 1, mImages.size()));
		}
	}

	private DisplayImageOptions getImageOption() {
		// Built once on first use and then reused for every page.
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.photo)
					.showImageForEmptyUri(R.drawable.photo)
					.showImageOnFail(R.drawable.photo).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}
		return options;
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(GalleryShowActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mImages.get(position), imageView, getImageOption());
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancelling stops a load still running for a page that has left the pager from
			// setting its bitmap on the removed view.
			ImageLoader.getInstance().cancelDisplayTask((ImageView) object);
			container.removeView((View) object);
		}
	}
}
