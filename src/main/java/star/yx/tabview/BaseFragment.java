package star.yx.tabview;

import android.support.v4.app.Fragment;

import com.elvono.activity.BaseActivity;
import com.elvono.httputil.ACache;

/**
 * Base of the tab pages: the same cache and error-dialog helpers that BaseActivity gives the
 * activities, built on the host activity.
 */
public abstract class BaseFragment extends Fragment {
	private ACache mCache;
	/**
	 * Save time passed to ACache.put, the same 2 * 60 as BaseActivity.
	 */
	private int CACHE_TIME_OUT = 2 * 60;

	/**
	 * Called by MainActivity each time this page's tab is shown.
	 */
	public abstract void fetchData();

	/**
	 * Created on first use from the host activity, so it needs the fragment to be attached.
	 */
	protected ACache getCache() {
		if (null == mCache) {
			mCache = ACache.get(getActivity());
		}
		return mCache;
	}

	protected void saveToCache(String key, String content) {
		getCache().put(key, content, CACHE_TIME_OUT);
	}

	protected void removeKey(String key) {
		getCache().remove(key);
	}

	protected String loadCache(String key) {
		return getCache().getAsString(key);
	}

	/**
	 * A page that is no longer attached shows nothing: BaseActivity.showError swallows the failure.
	 */
	protected void showError(int title_id, String message) {
		BaseActivity.showError(getActivity(), title_id, message);
	}
}
