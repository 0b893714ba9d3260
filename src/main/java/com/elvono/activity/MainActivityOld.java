/*
 * Hosts four tab screens inside one ActivityGroup, with a GridView of tab items as the tab bar and
 * a LinearLayout container for the screen content. A tap on a tab item calls SetTabItemBackground
 * to restyle the items, then SwitchActivity. On a tab's first visit, SwitchActivity starts its
 * sub-activity through the local activity manager and keeps its decor view in viewList. Later
 * visits only toggle visibility and slide the view in. onCreate also starts the push service with
 * a custom notification layout. Static postUserPushInfo reports the push ids to the server, and
 * startVoipService starts SIP registration, whose results come back through registerstatus.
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
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DateActivity;
import com.ixnonia.app.activity.HomeActivity;
import com.ixnonia.app.activity.HomeRegisterLoginWelcome;
import com.ixnonia.app.activity.MessageActivity;
import com.ixnonia.app.activity.MineActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.push.BaiduUtils;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ralvalor.ngn.manager.RegisterManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnSipService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class MainActivityOld extends ActivityGroup implements RegisterManager.RegisterCallback {
	private static final String TAG = "MainActivityOld";

	public LinearLayout container;
	private GridView gvTopBar;
	private ImageAdapter topImgAdapter;

	/**
	 * Decor view of each tab's sub-activity, indexed like class_array and filled lazily by
	 * SwitchActivity; a null entry means that tab has not been started yet.
	 */
	View[] viewList;
	private Context mContext = null;// 上下文
	/**
	 * Back-key exit state: the first press only shows a toast, and SwitchActivity sets it back to
	 * true on every call, so the two presses must come with no tab tap between them.
	 */
	private boolean bIsFirstClick = true;

	/**
	 * Filled by ImageAdapter's constructor with one inflated item view per tab_item_info entry;
	 * SetTabItemBackground does nothing while it is still null.
	 */
	ArrayList<View> tabWidgetList = null;

	/**
	 * Array order defines tab indexes 0 to 3 and must match class_array and the fixed count of 4
	 * used in SwitchActivity.
	 */
	private TabItemInfo[] tab_item_info = {
			new TabItemInfo(R.drawable.tab_home, R.drawable.tab_home_pre, R.string.tap_home),
			new TabItemInfo(R.drawable.tab_yujian, R.drawable.tab_yujian_pre, R.string.tap_date),
			new TabItemInfo(R.drawable.tab_msg, R.drawable.tab_msg_pre, R.string.tap_message),
			new TabItemInfo(R.drawable.tab_my, R.drawable.tab_my_pre, R.string.tap_personall) };

	/**
	 * Entry 3 is overwritten in SwitchActivity according to the user's login state before that tab
	 * is first started.
	 */
	Class[] class_array = { HomeActivity.class, DateActivity.class, MessageActivity.class, PersonalActivity.class };

	/**
	 * -1 means no tab is shown yet, so the first SwitchActivity(0) call always passes the
	 * mSelectTabId != id check.
	 */
	int mSelectTabId = -1;
	private boolean isUserQuit = false;

	/**
	 * Holds the normal icon, the selected icon and the title string resource ids of one tab.
	 */
	class TabItemInfo {
		public TabItemInfo(int res_id, int select_res_id, int title_id) {
			this.res_id = res_id;
			this.select_res_id = select_res_id;
			this.title_id = title_id;
		}

		int res_id;
		int select_res_id;
		int title_id;
	}

	public static void launch(Context c) {
		Intent intent = new Intent(c, MainActivityOld.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 同类型的Activity清除
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView; Android rejects window features requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Used by the toast in onKeyDown and passed on by the tab click listener.
		mContext = this;
		MyLog.SaveOptLog(TAG, "first enter in");
		initView();

		initPushService();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initPushService() {
		// The api key is read by BaiduUtils.getMetaValue under the name api_key.
		PushManager.startWork(getApplicationContext(), 0,
				BaiduUtils.getMetaValue(this, "api_key"));

		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		// Layout and view ids are looked up by name at runtime, and getIdentifier returns 0 for
		// any name not present in the package.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				resource.getIdentifier("notification_custom_builder", "layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));

		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));

		// 推送高级设置，通知栏样式设置为自定义的Builder
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// Order matters: the adapter's constructor fills tabWidgetList and container must be found
		// before SwitchActivity adds a view to it, so both come before the first switch.
		gvTopBar = (GridView) findViewById(R.id.gvTopBar);
		gvTopBar.setVerticalSpacing(0);
		topImgAdapter = new ImageAdapter(this);
		gvTopBar.setAdapter(topImgAdapter);
		gvTopBar.setOnItemClickListener(new ItemClickEvent());

		container = (LinearLayout) findViewById(R.id.Container);
		SwitchActivity(0);
		// The first tab is highlighted directly because no click event fires for the initial
		// selection.
		SetTabItemBackground(mContext, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.SndOptLog();
	}
	
	
	/**
	 * Builds {"request_code":1016,"data":{"pushchannel_id":…,"pushuser_id":…}} and sends it
	 * through HttpUtil.doUserRequest. It returns without a request when the channel id is null or
	 * empty. The user id is not checked, and JSONObject.put with a null value leaves that key out.
	 */
	public static void postUserPushInfo()  {
		String pushchannelId = MiAiApplication.getInstance().getPushChannelId();
		String pushuserId = MiAiApplication.getInstance().getPushUserId();
		if (pushchannelId == null || pushchannelId.length() == 0) {
			return;
		}
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code", 1016);
			JSONObject dataObject = new JSONObject();
			dataObject.put("pushchannel_id", pushchannelId);
			dataObject.put("pushuser_id", pushuserId);
			rootObject.put("data", dataObject);
		}
		catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}
		String jsonString = rootObject.toString();

		// The outcome is only logged; a failed request is not retried.
		HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MyLog.v(TAG, "[postUserPushInfo] statusCode=" + statusCode);
			}

			@Override
			public void onSuccess(int statuCode, Header[] headers, String responseString) {
				if (statuCode != HttpStatus.SC_OK) {
					MyLog.v(TAG, "[postUserPushInfo] statusCode=" + statuCode);
				} else {
					MyLog.v(TAG, "[postUserPushInfo] responseString=" + responseString);
				}
			}
		});
	}


	/**
	 * Runs only for a logged-in user, meaning uid differs from UserBasicInfo.DEFAULAT_ID. The
	 * callback is registered before the delayed start, so registerstatus receives the result. The
	 * registration check runs 50 ms later on the calling thread's looper.
	 */
	private void startVoipService() {
		if (!UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
			RegisterManager.getInstance().registerCallback(this);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					final NgnEngine mEngine = NgnEngine.getInstance();
					final INgnSipService mSipService = mEngine.getSipService();
					if (mSipService != null) {
						MyLog.v(TAG, "[startVoipService] RegisterManager.getInstance().getRegisterStatus():"
								+ RegisterManager.getInstance().getSavedRegisterStatus());
						// Registration starts only when the SIP service reports no registration
						// and RegisterManager is neither registered nor in progress, so repeated
						// calls do not start a second attempt.
						if (!mSipService.isRegistered() && (RegisterManager.getInstance().getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS
								&& RegisterManager.getInstance().getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_INPROGRESS)) {
							MyLog.v(TAG, "[startVoipService] start login.");
							// start registration
							RegisterManager.getInstance().register(
									Utils.isLetterDigit(UserBasicInfo.getInstance().userName) ? UserBasicInfo
											.getInstance().userName : UserBasicInfo.getInstance().uid,
									"SIP_PASSWORD_PLACEHOLDER", // password
									"203.0.113.10",
									String.valueOf(5555), // port
									"voip.example"

							);
						}
					}
				}
			}, 50);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// A repeat count of 0 ignores the auto-repeat events sent while the key is held down.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			MyLog.v(TAG, "onKeyDown, bIsFirstClick:" + bIsFirstClick);

			if (bIsFirstClick) {
				bIsFirstClick = false;
				Toast.makeText(mContext, getString(R.string.tip_exit_again), Toast.LENGTH_LONG).show();
			} else {
				finish();
			}
		} else {
			// Keys other than a first Back press get the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * ViewCache
	 */
	private class ViewCache {
		private View baseView = null;
		private TextView market_name_view = null;
		private ImageView imageView = null;
		private ImageView backgroudImgView = null;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getMarketNameView() {
			if (market_name_view == null) {
				market_name_view = (TextView) baseView.findViewById(R.id.tip_name);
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
				backgroudImgView = (ImageView) baseView.findViewById(R.id.bg_select_img);
			}
			return backgroudImgView;
		}
	}// end of ViewCache

	// 选中项字体置白并显示背景，否则相反
	void SetTabItemBackground(Context context, int nCurrentIndex) {
		if (tabWidgetList != null) {
			int count = tabWidgetList.size();

			for (int i = 0; i < count; i++) {
				View view = tabWidgetList.get(i);

				if (i == nCurrentIndex) {
					// A new cache is built on each call, so the child views are looked up again
					// every time.
					ViewCache viewCache = new ViewCache(view);
					viewCache.getMarketNameView().setTextColor(Color.WHITE);
					viewCache.getImageView().setImageResource(tab_item_info[i].select_res_id);
					viewCache.getBackgroudImageView().setVisibility(View.VISIBLE);
				} else {
					ViewCache viewCache = new ViewCache(view);
					viewCache.getMarketNameView().setTextColor(0xFF555555);
					viewCache.getImageView().setImageResource(tab_item_info[i].res_id);
					viewCache.getBackgroudImageView().setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * id must be 0 to 3; a larger value throws ArrayIndexOutOfBoundsException on viewList.
	 */
	public void SwitchActivity(int id) {
		/*
		 * 底部tab,点击后初始化bIsFirstClick为true使按两次Back键才能退出
		 */
		bIsFirstClick = true;
		if (null == viewList) {
			viewList = new View[4];
			for (int i = 0; i < 4; i++) {
				viewList[i] = null;
			}
		}

		// Tapping the tab already shown changes nothing except the back-key reset above.
		if (mSelectTabId != id) {
			// The login check affects tab 3 only before it is first started. After that,
			// viewList[3] holds the started view, and that view is shown again whatever the login
			// state.
			if (id == 3) {
				if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
					class_array[id] = HomeRegisterLoginWelcome.class;
				} else {
					class_array[id] = MineActivity.class;
				}
			}

			// Every stored view is hidden first, so exactly the target view ends up visible.
			for (int i = 0; i < 4; i++) {
				if (viewList[i] != null)
					viewList[i].setVisibility(View.GONE);
			}

			if (viewList[id] != null) {
				// 从左侧滑入，起始位置为X轴自身的-1.0f倍（即向左偏移本身宽度）
				if (id < mSelectTabId) {
					TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(200);
					viewList[id].startAnimation(animation);
				} else {
					// 从右侧滑入，起始位置为X轴自身的1.0f倍（即向右偏移本身宽度）
					TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(200);
					viewList[id].startAnimation(animation);
				}
				mSelectTabId = id;// 设置当前被选的选项
				viewList[id].setVisibility(View.VISIBLE);
			} else {
				mSelectTabId = id;
				MyLog.SaveOptLog("switch", "" + id);

				// On the first visit the sub-activity is started and its decor view is stored in
				// viewList. Each tab has its own id, so starting one tab does not destroy another.
				Intent intent = new Intent(MainActivityOld.this, class_array[id]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除其他的Activity
				// The id "subActivity" + id is unique per tab, so the local activity manager keeps
				// one activity per tab.
				Window subActivity = getLocalActivityManager().startActivity("subActivity" + id, intent);
				viewList[id] = subActivity.getDecorView();

				container.addView(viewList[id], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				container.setFocusable(true);
				container.requestFocus();

			}
		}
	}

	/**
	 * 点击监听
	 */
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SetTabItemBackground(mContext, position);
			SwitchActivity(position);
		}
	}

	/**
	 * GridViewAdapter
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		/**
		 * One view per tab is inflated up front with no parent and stored in tabWidgetList, and
		 * getView hands out these views.
		 */
		public ImageAdapter(Context c) {
			mContext = c;
			tabWidgetList = new ArrayList<View>();
			LayoutInflater factory = ((Activity) mContext).getLayoutInflater();
			for (int i = 0; i < tab_item_info.length; i++) {
				View view = factory.inflate(R.layout.main_tab_item, null);
				tabWidgetList.add(view);
			}
		}

		@Override
		public int getCount() {
			return tab_item_info.length;
		}

		@Override
		public Object getItem(int position) {
			return tab_item_info[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A convertView was returned by this adapter before and already carries its ViewCache tag,
		 * so it is reused without new lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewCache viewCache;

			if (convertView == null) {
				rowView = tabWidgetList.get(position);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) convertView.getTag();
			}

			// Set marketName
			TextView market_name_view = viewCache.getMarketNameView();
			market_name_view.setText(tab_item_info[position].title_id);

			ImageView market_img_view = viewCache.getImageView();

			// Only the icon follows mSelectTabId here; text colour and the background image are
			// set by SetTabItemBackground.
			if (position == mSelectTabId) {
				market_img_view.setImageResource(tab_item_info[position].select_res_id);
			} else {
				market_img_view.setImageResource(tab_item_info[position].res_id);
			}

			return rowView;
		}
	}

	@Override
	public void registerstatus(RegisterManager.REGISTER_STATUS status, String str) {
		Log.d(TAG, "registerstatus status:" + status);
		switch (status) {
		case REGISTER_FAILED:
			break;
		case REGISTER_SUCCESS:
			break;
		case UNREGISTER_SUCCESS:
		case UNREGISTER_FAILED:
			NgnEngine.getInstance().stop();
			RegisterManager.getInstance().unRegisterCallback(this);
			break;

		default:
			break;
		}

	}
}// end of MainActivityOld
