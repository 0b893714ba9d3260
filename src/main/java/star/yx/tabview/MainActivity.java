package star.yx.tabview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;

/**
 * Main screen: a bottom tab bar (gvTopBar) over a container that holds the selected tab's
 * fragment. Tabs, in order: home, discover, messages, and the profile or, for a guest, the
 * welcome page.
 */
public class MainActivity extends BaseActivity implements OnMenuItemClickListener {
	private static final String STATE_TAB = "select_tab";

	private GridView gvTopBar;
	ArrayList<View> tabWidgetList = null;

	/**
	 * Each entry holds the normal icon, the selected icon and the title string, in tab order.
	 */
	private TabItemInfo[] tab_item_info = {
			new TabItemInfo(R.drawable.tab_home, R.drawable.tab_home_pre, R.string.tap_home),
			new TabItemInfo(R.drawable.tab_yujian, R.drawable.tab_yujian_pre, R.string.tap_date),
			new TabItemInfo(R.drawable.tab_msg, R.drawable.tab_msg_pre, R.string.tap_message),
			new TabItemInfo(R.drawable.tab_my, R.drawable.tab_my_pre, R.string.tap_personall) };

	/**
	 * Starts at -1 so that the first SwitchTab always builds a page.
	 */
	int mSelectTabId = -1;
	private ITabClickListener mCurrentTab;

	public static void launch(Context c) {
		Intent intent = new Intent(c, MainActivity.class);
		// CLEAR_TOP finishes an existing MainActivity and everything above it, so the tabs are
		// rebuilt for the current login state.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The feature must be requested before BaseActivity's tint manager creates the decor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		gvTopBar = (GridView) findViewById(R.id.gvTopBar);
		gvTopBar.setVerticalSpacing(0);
		// Creating the adapter fills tabWidgetList, which SetTabItemBackground needs.
		gvTopBar.setAdapter(new ImageAdapter());
		gvTopBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SwitchTab(position);
			}
		});
		SwitchTab(savedInstanceState != null ? savedInstanceState.getInt(STATE_TAB, 0) : 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TAB, mSelectTabId);
	}

	/**
	 * Shows tab id (0..3). Clicking the tab that is already shown only tells its page through
	 * onMenuItemClick; another tab gets a new page that replaces the one in Container.
	 */
	public void SwitchTab(int id) {
		// Each tab click re-arms the double-back exit, so the next Back only shows the hint.
		SetTwoClickFlg();
		if (id == mSelectTabId && mCurrentTab != null) {
			mCurrentTab.onMenuItemClick();
			return;
		}
		mSelectTabId = id;
		mCurrentTab = newTab(id);
		BaseFragment page = mCurrentTab.getFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.Container, page).commit();
		getSupportFragmentManager().executePendingTransactions();
		SetTabItemBackground(id);
		page.fetchData();
	}

	/**
	 * A tab page's context menu reports its item clicks to this host; they go on to the page shown.
	 */
	@Override
	public void onMenuItemClick(View clickedView, int position) {
		if (mCurrentTab != null) {
			mCurrentTab.onMenuItemClick();
		}
	}

	private ITabClickListener newTab(int id) {
		switch (id) {
		case 0:
			return new FirstPageFragment();
		case 1:
			return new DiscoverFragment();
		case 2:
			return new MessagesFragment();
		default:
			// Tab 3 follows the login state each time it is opened: the default uid is a guest.
			if (UserBasicInfo.DEFAULAT_ID.equals(UserBasicInfo.getInstance().uid)) {
				return new NoRegisterProfileFragment();
			}
			return new ProfileFragment();
		}
	}

	/**
	 * The selected tab gets white text, its selected icon and a visible highlight; the others
	 * grey text, the normal icon and a hidden highlight that keeps its space.
	 */
	void SetTabItemBackground(int nCurrentIndex) {
		for (int i = 0; i < tabWidgetList.size(); i++) {
			ViewCache viewCache = (ViewCache) tabWidgetList.get(i).getTag();
			boolean selected = i == nCurrentIndex;
			viewCache.tipName.setTextColor(selected ? 0xFFFFFFFF : 0xFF555555);
			viewCache.image.setImageResource(selected ? tab_item_info[i].select_res_id
					: tab_item_info[i].res_id);
			viewCache.bgSelect.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * One view per tab is inflated up front and returned by position, so getView and
	 * SetTabItemBackground work on the same views.
	 */
	private class ImageAdapter extends BaseAdapter {
		ImageAdapter() {
			tabWidgetList = new ArrayList<View>();
			for (int i = 0; i < tab_item_info.length; i++) {
				View view = getLayoutInflater().inflate(R.layout.main_tab_item, null);
				ViewCache viewCache = new ViewCache(view);
				viewCache.tipName.setText(tab_item_info[i].title_id);
				viewCache.image.setImageResource(tab_item_info[i].res_id);
				viewCache.bgSelect.setVisibility(View.INVISIBLE);
				view.setTag(viewCache);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return tabWidgetList.get(position);
		}
	}

	private static class ViewCache {
		final TextView tipName;
		final ImageView image;
		final ImageView bgSelect;

		ViewCache(View baseView) {
			tipName = (TextView) baseView.findViewById(R.id.tip_name);
			image = (ImageView) baseView.findViewById(R.id.id_image);
			bgSelect = (ImageView) baseView.findViewById(R.id.bg_select_img);
		}
	}

	static class TabItemInfo {
		TabItemInfo(int res_id, int select_res_id, int title_id) {
			this.res_id = res_id;
			this.select_res_id = select_res_id;
			this.title_id = title_id;
		}

		int res_id;
		int select_res_id;
		int title_id;
	}
}
