/*
 * Hosts four tab screens in one activity group: a GridView tab bar and a LinearLayout container
 * that shows the window of whichever child activity is running. onCreate requests a location fix,
 * builds the tab bar, shows tab 0 and then sets up push messages with a custom notification
 * layout. Tapping a tab restyles the tab views, then calls SwitchActivity, which starts the child
 * for that position and puts its decor view in the container. The tab views are inflated once by
 * the adapter into tabWidgetList, and SetTabItemBackground restyles those same views. Back must be
 * pressed twice to exit, and each tab switch resets that.
 */
package com.elvono.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.elvono.commonUtil.MyLog;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DateActivity;
import com.ixnonia.app.activity.HomeActivity;
import com.ixnonia.app.activity.MessageActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.push.BaiduUtils;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

public class MainActivity extends ActivityGroup {

	private final String TAG = "MainActivity";
	private Context mContext = null;
	/**
	 * While true, a back press only shows a toast; SwitchActivity sets it back to true.
	 */
	private boolean bIsFirstClick = true;
	/**
	 * Stays null until ImageAdapter's constructor fills it with one inflated view per tab, indexed
	 * like tab_item_info.
	 */
	ArrayList<View> tabWidgetList = null;
	/**
	 * Created on the first switch with four slots indexed by tab position; each slot keeps the
	 * decor view from that tab's latest start.
	 */
	View[] viewList;
	public LinearLayout container;
	private GridView gvTopBar;
	/**
	 * The order here fixes each tab's position and must match class_array.
	 */
	private TabItemInfo tab_item_info[] = { new TabItemInfo(R.drawable.tab_home,
			R.drawable.tab_home_pre, R.string.tap_home), new TabItemInfo(
			R.drawable.tab_yujian, R.drawable.tab_yujian_pre,
			R.string.tap_date), new TabItemInfo(R.drawable.tab_msg,
			R.drawable.tab_msg_pre, R.string.tap_message), new TabItemInfo(
			R.drawable.tab_my, R.drawable.tab_my_pre, R.string.tap_personall) };
	/**
	 * Slot 3 is rewritten on every switch to tab 3, depending on the login state.
	 */
	Class[] class_array = new Class[] { HomeActivity.class, DateActivity.class,
			MessageActivity.class, PersonalActivity.class };
	/**
	 * Read by getView to choose the selected or normal icon.
	 */
	int mSelectTabId = 0;
	private ImageAdapter topImgAdapter;

	public static void launch(Context c) {
		Intent intent = new Intent(c, MainActivity.class);
		// With CLEAR_TOP, activities above an existing MainActivity in the task are finished, so
		// the tabs come back to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mContext = this;
		MyLog.SaveOptLog(TAG, "first enter in");
		// initView looks up views, so it must follow setContentView; its SwitchActivity(0) shows
		// the first tab.
		initLocation();
		initView();
		initPushService();
	}

	private void initPushService() {
		// Starts push with login type 0 and the key that BaiduUtils.getMetaValue returns for the
		// name api_key.
		PushManager.startWork(getApplicationContext(),
				0,
				BaiduUtils.getMetaValue(this, "api_key"));

		// The notification layout and its view ids are looked up by name; getIdentifier returns 0
		// for a name that isn't found.
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();

		// 点击消息之后产生的通知Notification的样式
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				this.getApplicationContext(),
				resource.getIdentifier("notification_custom_builder", "layout",
						pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));
		// Tapping the notification removes it, and it plays the default sound and vibration.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier(
				"simple_notification_icon", "drawable", pkgName));
		// Registers the custom style under builder id 1.
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	private void initView() {
		// 获得GridView实例
		gvTopBar = (GridView) findViewById(R.id.gvTopBar);
		gvTopBar.setVerticalSpacing(0);
		// 生成自定义动态Adapter
		topImgAdapter = new ImageAdapter(this);
		// 给GridView实例添加一个Adapter
		gvTopBar.setAdapter(topImgAdapter);
		// 给按钮添加事件监听器
		gvTopBar.setOnItemClickListener(new ItemClickEvent());

		this.container = (LinearLayout)findViewById(R.id.Container);
		// The adapter set above has already filled tabWidgetList, so the restyle below has views
		// to work on.
		SwitchActivity(0);
		SetTabItemBackground(mContext, 0);
	}

	private void initLocation() {
		LocationClient locClient = new LocationClient(getApplicationContext());
		// Each callback stops the client after its first result, so only one fix is taken per
		// onCreate.
		locClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
				location.getLatitude();
				location.getLongitude();
				locClient.stop();
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				location.getLatitude();
				location.getLongitude();
				locClient.stop();
			}

		});
		locClient.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.SndOptLog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat from a held key. First press: flag becomes false
		// and the toast shows. A second press with no tab switch in between finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			MyLog.v(TAG, "onKeyDown, bIsFirstClick:" + bIsFirstClick);
			if (bIsFirstClick) {
				bIsFirstClick = false;
				Toast.makeText(mContext, getString(R.string.tip_exit_again), Toast.LENGTH_LONG)
						.show();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// set the item's background
	void SetTabItemBackground(Context context, int nCurrentIndex) {
		if (tabWidgetList != null) {
			int count = tabWidgetList.size();
			for (int i = 0; i < count; i++) {
				View view = tabWidgetList.get(i);
				if (i == nCurrentIndex) {
					MainActivity.ViewCache viewCache = new ViewCache(view);
					viewCache.getMarketNameView().setTextColor(Color.WHITE);
					viewCache.getImageView().setImageResource(
							tab_item_info[i].select_res_id);
					viewCache.getBackgroudImageView().setVisibility(
							View.VISIBLE);
				} else {
					MainActivity.ViewCache viewCache = new ViewCache(view);
					viewCache.getMarketNameView().setTextColor(0xFF555555);
					viewCache.getImageView().setImageResource(
							tab_item_info[i].res_id);
					viewCache.getBackgroudImageView().setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public void SwitchActivity(int id) {
		bIsFirstClick = true;

		if (viewList == null) {
			viewList = new View[4];
		}
		mSelectTabId = id;
		// For tab 3, a uid equal to UserBasicInfo.DEFAULAT_ID shows RegisterLoginWelcome instead
		// of PersonalActivity.
		if (mSelectTabId == 3) {
			if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
				class_array[id] = RegisterLoginWelcome.class;
			}else{
				class_array[id] = PersonalActivity.class;
			}
		}

		// Removes the previous child's view so only the new one is shown.
		container.removeAllViews();
		MyLog.SaveOptLog("switch", "" + id);
		Intent intent = new Intent(this, class_array[id]);
		// make sure the top activity is the activity which we start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// All tabs share the id "subActivity", so only one child runs under that id, and starting
		// another class there replaces the previous one.
		Window subActivity = getLocalActivityManager().startActivity(
				"subActivity", intent);
		viewList[id] = subActivity.getDecorView();
		// The decor view fills the container in both directions.
		container.addView(viewList[id], ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		container.setFocusable(true);
		container.requestFocus();
	}

	class ItemClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tab bar is restyled before the child switch, using the clicked grid position as
			// the tab index.
			SetTabItemBackground(mContext, position);
			SwitchActivity(position);
		}
	}

	/**
	 * Supplies the prebuilt tab views to the grid; it sets each tab's title and icon, but not the
	 * text color or the background.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Building an adapter replaces the shared list that SetTabItemBackground reads.
			tabWidgetList = new ArrayList<View>();
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			for (int i = 0; i < tab_item_info.length; i++) {
				View view = inflater.inflate(R.layout.main_tab_item, null);
				tabWidgetList.add(view);
			}
		}

		public int getCount() {
			return tab_item_info.length;
		}

		public Object getItem(int position) {
			return tab_item_info[position];
		}

		public long getItemId(int position) {
			// Every item reports id 0; clicks are handled by position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewCache viewCache;
			// Without a recycled view, it takes the prebuilt view for this position and tags it
			// with a ViewCache. A recycled view reuses the tag it already carries.
			if (convertView == null) {
				rowView = tabWidgetList.get(position);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) convertView.getTag();
			}
			TextView market_name_view = viewCache.getMarketNameView();
			market_name_view.setText(tab_item_info[position].title_id);
			ImageView market_img_view = viewCache.getImageView();
			if (position == mSelectTabId)
				market_img_view
						.setImageResource(tab_item_info[position].select_res_id);
			else
				market_img_view
						.setImageResource(tab_item_info[position].res_id);

			return rowView;
		}

	}

	/**
	 * Finds the three child views of one tab view on first use and keeps them.
	 */
	private class ViewCache {
		private View baseView = null;
		private TextView market_name_view = null;
		private ImageView imageView = null;
		private ImageView backgroudImgView = null;

		public ViewCache(View baseView_) {
			baseView = baseView_;
		}

		public TextView getMarketNameView() {
			if (market_name_view == null) {
				market_name_view = (TextView) baseView
						.findViewById(R.id.tip_name);
			}
			return market_name_view;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.id_image);
			}

			return imageView;
		}

		public ImageView getBackgroudImageView() {
			if (backgroudImgView == null) {
				backgroudImgView = (ImageView) baseView
						.findViewById(R.id.bg_select_img);
			}

			return backgroudImgView;
		}
	}

	/**
	 * Holds a tab's normal icon, selected icon and title string resource ids.
	 */
	class TabItemInfo {
		public TabItemInfo(int res_id, int selectRes_id, int titleRes_id) {
			this.res_id = res_id;
			select_res_id = selectRes_id;
			title_id = titleRes_id;
		}

		int res_id;
		int select_res_id;
		int title_id;
	}
}
