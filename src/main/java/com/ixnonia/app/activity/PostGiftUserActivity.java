/*
 * Shows a screen with an action bar (home, share and a sample toast action) for one user, and can
 * send a request about that user to the server. onCreate picks the user from the launching intent
 * or falls back to the shared UserBasicInfo instance. postGiftRequest builds a JSON body carrying
 * that user's uid and sends it through HttpUtil.doUserRequest. Its response handler closes the
 * progress dialog and shows either a success or an error message, so onCreate must have run first.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PostGiftUserActivity extends BaseActivity {
	final String TAG = "PostGiftUserActivity";
	/**
	 * Set once in onCreate; postGiftRequest reads its uid, so it must not be null when a request
	 * is sent.
	 */
	private UserBasicInfo mPersonalInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		// The home icon fires the intent built by HomeActivity.createIntent rather than just
		// finishing this screen.
		actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));

		actionBar.setDisplayHomeAsUpEnabled(true);

		// Share action
		actionBar.addAction(new ActionBar.IntentAction(this,
				createShareIntent(), R.drawable.ic_title_share_default));
		actionBar.addAction(new ExampleAction());

		// A caller can pass the user as the "personalObj" entry of a bundle stored under
		// "mPersonalInfo"; without that bundle the shared instance from
		// UserBasicInfo.getInstance() is used instead.
		Bundle bundle = getIntent().getBundleExtra("mPersonalInfo");
		if (bundle == null) {
			mPersonalInfo = UserBasicInfo.getInstance();
		} else {
			mPersonalInfo = (UserBasicInfo) bundle
					.get("personalObj");
		}
	}

	/**
	 * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the receiving app each time
	 * instead of a default being used.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				"Shared from the ActionBar widget.");
		return Intent.createChooser(shareIntent, "Share");
	}

	/**
	 * The body sent has the shape {"request_code":1001,"data":{"care_u_id":<uid>}}, with the uid
	 * taken from mPersonalInfo.
	 */
	private void postGiftRequest() {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("request_code", 1001);
			JSONObject data = new JSONObject();
			data.put("care_u_id", mPersonalInfo.uid);
			requestObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}
		String message = requestObject.toString();
		// Every branch of both callbacks below stops this dialog, so success, a non-200 status and
		// a transport failure all dismiss it.
		ProgressDiaglog.startProgressDialog(context);
		HttpUtil.doUserRequest(message, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				ProgressDiaglog.stopProgressDialog();
				// Only status 200 counts as success; any other status reaching onSuccess is logged
				// and reported with the same message as a network failure.
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					BaseActivity.showError(PostGiftUserActivity.this, R.string.load_failed,
							getString(R.string.waiting_from_web));
				} else {
					showSuccess(PostGiftUserActivity.this,
							R.string.request_success);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A transport or HTTP failure gets the same load-failed message as a non-200
				// status in onSuccess.
				ProgressDiaglog.stopProgressDialog();
				BaseActivity.showError(PostGiftUserActivity.this, R.string.load_failed,
						getString(R.string.waiting_from_web));
			}
		});
	}

	/**
	 * Sample ActionBar.Action implementation.
	 */
	private class ExampleAction extends ActionBar.AbstractAction {

		public ExampleAction() {
			// The drawable passed to AbstractAction becomes the icon this action shows in the bar.
			super(R.drawable.ic_title_export_default);
		}

		@Override
		public void performAction(View view) {
			Toast.makeText(PostGiftUserActivity.this, "Example action",
					Toast.LENGTH_SHORT).show();
		}
	}
}
