package com.privevex.wizardpager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvono.activity.BaseActivity;
import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.LoginActivity;
import com.ixnonia.app.adapter.QestionWizardModel;
import com.loopj.android.http.TextHttpResponseHandler;
import com.privevex.wizardpager.wizard.model.AbstractWizardModel;
import com.privevex.wizardpager.wizard.model.CustomerInfoPage;
import com.privevex.wizardpager.wizard.model.HeaderImageAndSignnameInfoPage;
import com.privevex.wizardpager.wizard.model.InviteCodeInfoPage;
import com.privevex.wizardpager.wizard.model.Page;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.privevex.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.privevex.wizardpager.wizard.ui.ReviewFragment;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration wizard: the pages of QestionWizardModel one after another, then a review step that
 * submits them. The answers are gathered in UserBasicInfo by the page fragments; a registered
 * user is sent to the login screen, which opens filled in with the stored name and password.
 */
public class RegisterHomeActivity extends BaseActivity implements PageFragmentCallbacks,
		ReviewFragment.Callbacks {
	private static final String TAG = "RegisterHomeActivity";
	private static final String STATE_MODEL = "model";

	private AbstractWizardModel mWizardModel;
	private List<Page> mCurrentPageSequence;
	private ViewPager mPager;
	private WizardPagerAdapter mPagerAdapter;
	private TextView mStepView;
	private Button mPrevButton;
	private Button mNextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The model comes first: a recreated activity re-attaches the page fragments in
		// super.onCreate, and they look their pages up at once.
		mWizardModel = new QestionWizardModel(this);
		if (savedInstanceState != null) {
			mWizardModel.load(savedInstanceState.getBundle(STATE_MODEL));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_register_home);

		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();

		mStepView = (TextView) findViewById(R.id.wizard_step);
		mPager = (ViewPager) findViewById(R.id.wizard_pager);
		mPagerAdapter = new WizardPagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A swipe may not pass a required page that is still incomplete.
				int allowed = firstIncompletePage();
				if (position > allowed) {
					mPager.setCurrentItem(allowed);
					return;
				}
				updateBottomBar();
			}
		});

		mPrevButton = (Button) findViewById(R.id.wizard_prev);
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});

		mNextButton = (Button) findViewById(R.id.wizard_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = mPager.getCurrentItem();
				if (position == mCurrentPageSequence.size()) {
					submit();
				} else if (isIncomplete(mCurrentPageSequence.get(position))) {
					showIncomplete(position);
				} else {
					mPager.setCurrentItem(position + 1);
				}
			}
		});
		updateBottomBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(STATE_MODEL, mWizardModel.save());
	}

	/**
	 * A page fragment's own request comes back through FragmentActivity, which finds the fragment
	 * by the index in the upper bits; a result for a plain request code goes to the page shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode & 0xffff0000) != 0) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (mPagerAdapter.mPrimaryItem != null) {
			mPagerAdapter.mPrimaryItem.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public Page onGetPage(String key) {
		return mWizardModel.findByKey(key);
	}

	@Override
	public AbstractWizardModel onGetModel() {
		return mWizardModel;
	}

	@Override
	public void onEditScreenAfterReview(String pageKey) {
		for (int i = 0; i < mCurrentPageSequence.size(); i++) {
			if (mCurrentPageSequence.get(i).getKey().equals(pageKey)) {
				mPager.setCurrentItem(i);
				break;
			}
		}
	}

	private boolean isIncomplete(Page page) {
		return page.isRequired() && !page.isCompleted();
	}

	/**
	 * The index of the first required page not yet completed, or the review step's index when
	 * every one is.
	 */
	private int firstIncompletePage() {
		for (int i = 0; i < mCurrentPageSequence.size(); i++) {
			if (isIncomplete(mCurrentPageSequence.get(i))) {
				return i;
			}
		}
		return mCurrentPageSequence.size();
	}

	private void showIncomplete(int position) {
		mPager.setCurrentItem(position);
		showError(R.string.message_tip, getString(R.string.wizard_page_incomplete,
				mCurrentPageSequence.get(position).getTitle()));
	}

	private int indexOfPage(Class<? extends Page> pageClass) {
		for (int i = 0; i < mCurrentPageSequence.size(); i++) {
			if (pageClass.isInstance(mCurrentPageSequence.get(i))) {
				return i;
			}
		}
		return 0;
	}

	private void updateBottomBar() {
		int position = mPager.getCurrentItem();
		int count = mCurrentPageSequence.size() + 1;
		boolean review = position == mCurrentPageSequence.size();
		mStepView.setText(getString(R.string.wizard_step_format, position + 1, count,
				review ? getString(R.string.wizard_review_title) : mCurrentPageSequence.get(position).getTitle()));
		mPrevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
		mNextButton.setText(review ? R.string.wizard_submit : R.string.wizard_next);
	}

	/**
	 * Sends the answers gathered in UserBasicInfo. The avatar goes as the URL its upload
	 * returned, so a submit waits for a running upload and asks again for a picture that has none.
	 */
	private void submit() {
		int incomplete = firstIncompletePage();
		if (incomplete < mCurrentPageSequence.size()) {
			showIncomplete(incomplete);
			return;
		}
		if (MiAiApplication.getInstance().isUploading()) {
			showError(R.string.message_tip, getString(R.string.wizard_avatar_uploading));
			return;
		}
		final UserBasicInfo userInfo = UserBasicInfo.getInstance();
		if (userInfo.userHeaderImageUrl == null) {
			mPager.setCurrentItem(indexOfPage(HeaderImageAndSignnameInfoPage.class));
			showError(R.string.message_tip, getString(R.string.wizard_avatar_not_uploaded));
			return;
		}

		ProgressDiaglog.startProgressDialog(this);
		HttpUtil.register(userInfo, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				showError(R.string.register_failed, getString(R.string.server_failed));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ProgressDiaglog.stopProgressDialog();
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					showError(R.string.register_failed, getString(R.string.server_failed));
					return;
				}
				try {
					JSONObject rootObject = new JSONObject(responseString);
					int errCode = rootObject.getInt("err_code");
					if (errCode == HttpUtil.SUCCESS) {
						// Stored, so the login screen opens with this name; the password it shows is held in memory.
						userInfo.saveUserBasicInfo();
						Toast.makeText(getApplicationContext(), R.string.wizard_register_success,
								Toast.LENGTH_SHORT).show();
						startActivity(new Intent(RegisterHomeActivity.this, LoginActivity.class));
						finish();
					} else if (errCode == HttpUtil.LR_API_INVITE_CODE_ERROR) {
						mPager.setCurrentItem(indexOfPage(InviteCodeInfoPage.class));
						showError(R.string.register_failed, getString(R.string.wizard_invite_code_error));
					} else if (errCode == HttpUtil.LR_API_USERNAME_DUPLICATE_ERROR) {
						mPager.setCurrentItem(indexOfPage(CustomerInfoPage.class));
						showError(R.string.register_failed, getString(R.string.wizard_name_duplicate));
					} else {
						MyLog.v(TAG, "[analyticJson] errorcode:" + errCode + ",message:" + rootObject.getString("err_msg"));
						showError(R.string.register_failed, getString(R.string.server_failed));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showError(R.string.register_failed, getString(R.string.server_failed));
				}
			}
		});
	}

	/**
	 * One fragment per page, then the review step. The fragment shown is kept so that results
	 * can be passed to it.
	 */
	private class WizardPagerAdapter extends FragmentStatePagerAdapter {
		Fragment mPrimaryItem;

		WizardPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			if (position >= mCurrentPageSequence.size()) {
				return new ReviewFragment();
			}
			return mCurrentPageSequence.get(position).createFragment();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			mPrimaryItem = (Fragment) object;
		}

		@Override
		public int getCount() {
			return mCurrentPageSequence.size() + 1;
		}
	}
}
