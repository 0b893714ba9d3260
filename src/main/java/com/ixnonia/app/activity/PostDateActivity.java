/*
 * Builds the screen for composing a date post. The user picks a date kind from a grid and fills
 * pay type, time, address, gift and detail through dialog fragments, which report back through
 * onFragment_Dialog_Listener; an optional gallery image is shown and uploaded to obtain a web
 * path. Every choice lands in the single mDateInfo instance. The action-bar confirm action runs
 * checkFull, asks for confirmation, then postGiftRequest sends one JSON request and finishes the
 * screen on success. When the intent carries a target user, the title names that user and the
 * request is addressed to their uid.
 */
package com.ixnonia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.view.Dialog_SingleChoice_Fragment;
import com.ixnonia.app.view.Dialog_String_Fragment;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDateActivity extends BaseActivity implements
		View.OnClickListener, Dialog_String_Fragment.Fragment_Dialog_Listener {
	final String TAG = "PostDateActivity";
	
	private ImageView date_detail_picture;
	private TextView date_detail_picture_desc;
	private TextView post_type;
	private TextView date_pay_type;
	private TextView date_time;
	private TextView date_address;
	private TextView date_liwu_type;
	private TextView date_detail_desc;
	
	/**
	 * Id returned by addAction for the confirm button; onClick compares a clicked view's Integer
	 * tag with it to tell the confirm action apart from the form rows.
	 */
	private int mAddActionId;
	
	/**
	 * Grid selection history, -1 meaning none; the adapter styles cells from both. Tapping cell 2
	 * and then cell 4 leaves last = 2 and select = 4.
	 */
	private int mLastSelectPosition = -1;
	private int mSelectPosition = -1;
	
	/**
	 * Shared form state written by the grid, the dialog listener and the image flow, and read by
	 * checkFull and postGiftRequest.
	 */
	private DateInfo mDateInfo = new DateInfo();
	private static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 1;
	private Handler handler = new Handler();
	/**
	 * Null when no target user was passed; postGiftRequest then sends an open post (date_type 0)
	 * instead of one addressed to a uid.
	 */
	private UserBasicInfo mToPersonalInfo;
	/**
	 * Local path of the picked image; mImageWebPath is set only after an upload response with a
	 * key arrives.
	 */
	private String mImagePath;
	private String mImageWebPath;
	
	/**
	 * Failed upload completions are counted per activity instance; the post-increment test retries
	 * at counts 0, 1 and 2 and stops at 3, giving at most three re-uploads after the first
	 * attempt.
	 */
	final int RETRY_MAX_TIMES=3;
	int retryTimes = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postdate_acvity_layout);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
	    actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTabButtonClickListener(this);
		
		// The target user travels as "personal_obj" inside the "to_personal_info" bundle extra.
		Bundle dataBundle = getIntent().getBundleExtra("to_personal_info");
		if (dataBundle == null) {
			mToPersonalInfo = null;
		} else {
			mToPersonalInfo = (UserBasicInfo) dataBundle
					.get("personal_obj");
			
			// The title uses the user name, replaced by the real name when that is non-empty.
			actionBar.setTitle(getString(R.string.tap_date_to_you) + " " + mToPersonalInfo.userName);
			if (null != mToPersonalInfo.userRealName && mToPersonalInfo.userRealName.length() > 0)
				actionBar.setTitle(getString(R.string.tap_date_to_you) + " " + mToPersonalInfo.userRealName);
		}
		// Binds the text and image views that the dialog listener and image callback write to
		// later.
		initView();
		handler = new Handler();
		actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
		actionBar.setDisplayHomeAsUpEnabled(true);
		ActionBar.Action otherAction = null;

		// The confirm button; its clicks reach onClick through setTabButtonClickListener and are
		// recognized by the tag matching mAddActionId.
		otherAction = new ActionBar.IntentAction(
				this,
				new Intent(this,
						RegisterHomeActivity.class),
				R.drawable.bottom_confirm_button_normal);

		mAddActionId = actionBar.addAction(otherAction);
		
	}

	/**
	 * Grid cells in display order; a cell's index is what gets stored as dateType and sent as
	 * date_topic.
	 */
	TypeValue[] arrayType = new TypeValue[] {
			new TypeValue(R.drawable.date_coffee_bg1,
					R.drawable.date_coffee, "咖啡"),
			new TypeValue(R.drawable.date_dinner_bg1,
					R.drawable.date_dinner, "吃饭"),
			new TypeValue(R.drawable.date_coffee_bg1,
					R.drawable.date_shopping, "逛街"),
			new TypeValue(R.drawable.date_coffee_bg1,
					R.drawable.date_sport, "运动"),
			new TypeValue(R.drawable.date_coffee_bg1,
					R.drawable.date_ktv, "唱歌"),
			new TypeValue(R.drawable.date_coffee_bg1,
					R.drawable.date_other,"其他"), };

	@Override
	public void onClick(View v) {
		if (v != null && v.getTag() != null
				&& (Integer) v.getTag() == mAddActionId) {
			// Missing required fields show an error; otherwise a confirmation dialog runs
			// postGiftRequest only after the user accepts.
			if (!checkFull()) {
				BaseActivity.showError(PostDateActivity.this,
						R.string.message_tip, getString(R.string.date_input_error));
			} else {
				BaseActivity.showWarn(PostDateActivity.this,
						R.string.post_date_tip_message, "",
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
								postGiftRequest();
							}
						});
			}
		} else {
			// Each row opens a dialog tagged with the row's own id via setPosition, so
			// onFragment_Dialog_Listener knows which field the answer belongs to.
			switch (v.getId()) {

			case R.id.date_picture_layout:
				showUserAvatarDlg();
				break;
			case R.id.date_pay_type_layout: {
				Dialog_SingleChoice_Fragment m = Dialog_SingleChoice_Fragment
						.newInstance();
				m.setCancelable(true);
				m.setTitle(getString(R.string.date_pay));
				m.setLx(mDateInfo.payString);
				// List order matches getPayType(String): the first entry maps to 0, the second to
				// 1, the third to 2.
				ArrayList<String> list = new ArrayList<String>();
				list.add(getString(R.string.pay_type_1));
				list.add(getString(R.string.pay_type_2));
				list.add(getString(R.string.pay_type_3));
				m.setDate(list);
				m.setPosition(R.id.date_pay_type_layout);
				m.setDismissListener(this);
				m.show(getFragmentManager(), "Singlechoice");
				break;
			}

			case R.id.date_date_time_layout: {

				// Free-text dialog prefilled with the current time text; the same pattern serves
				// address and detail.
				Dialog_String_Fragment m = Dialog_String_Fragment.newInstance();
				m.setCancelable(true);
				m.setTitle(getString(R.string.date_time));
				m.setData(mDateInfo.time);
				m.setPosition(R.id.date_date_time_layout);
				m.setDismissListener(this);
				m.show(getFragmentManager(), "String");
				break;
			}

			case R.id.date_address_layout: {
				Dialog_String_Fragment m = Dialog_String_Fragment.newInstance();
				m.setCancelable(true);
				m.setTitle(getString(R.string.date_address));
				m.setData(mDateInfo.address);
				m.setPosition(R.id.date_address_layout);
				m.setDismissListener(this);
				m.show(getFragmentManager(), "String");
				break;
			}


			case R.id.date_gift_layout: {
				Dialog_SingleChoice_Fragment m = Dialog_SingleChoice_Fragment
						.newInstance();
				m.setCancelable(true);
				m.setTitle(getString(R.string.date_gift));
				m.setLx(mDateInfo.gift);
				// The chosen text itself is stored in mDateInfo.gift; no index is kept.
				ArrayList<String> list = new ArrayList<String>();
				list.add("不需要");
				list.add("需要");
				m.setDate(list);
				m.setPosition(R.id.date_gift_layout);
				m.setDismissListener(this);
				m.show(getFragmentManager(), "Singlechoice");
				break;
			}

			case R.id.date_detail_layout: {

				Dialog_String_Fragment m = Dialog_String_Fragment.newInstance();
				m.setCancelable(true);
				m.setTitle(getString(R.string.date_detail_info0));
				m.setData(mDateInfo.detail);
				m.setPosition(R.id.date_detail_layout);
				m.setDismissListener(this);
				m.show(getFragmentManager(), "String");
				break;
			}
			default:
				break;
			}
		}

	}
	
	private void showUserAvatarDlg() {
		// 选择本地文件
		Intent getImageByalbum = new Intent(Intent.ACTION_PICK, null);
		getImageByalbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(getImageByalbum,
				REQUESTCODE_UPLOADAVATAR_LOCATION);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.v(TAG, "onActivityResult, request code:" + requestCode);
		switch (requestCode) {

		case REQUESTCODE_UPLOADAVATAR_LOCATION:
			if (data != null) {
			// A cancelled pick, or a result with no data, changes nothing.
			if (resultCode == RESULT_OK) {
				final Uri uri = data.getData();

				// The work runs on this activity's main-thread handler after 50 ms, so the view
				// updates below happen on the UI thread.
				handler.postDelayed(new Runnable() {
					public void run() {

						try {

							// Path resolution falls back in order: real path, then
							// ImageUtil.getPath, then the raw URI path.
							String image_path = ImageUtil.getRealPath(PostDateActivity.this,uri);
							if (image_path == null)
								image_path = ImageUtil.getPath(PostDateActivity.this,uri);
							if (image_path == null)
								image_path = uri.getPath();
							
							mImagePath = image_path;
							date_detail_picture.setVisibility(View.VISIBLE);
							date_detail_picture_desc.setVisibility(View.GONE);
							// The preview is decoded with 480 and 640 as size arguments,
							// separately from the upload decode.
							date_detail_picture.setImageBitmap(ImageUtil.safeDecodeStream(PostDateActivity.this,image_path, 480, 640));
							
							// Upload begins right after the preview is shown; any exception in
							// this block is printed and the pick is otherwise dropped.
							doUploadHeaderImage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 50);

			} 
			}
			break;
		default:
			break;
		}

	}
	/**
	 * Re-decodes mImagePath at 480x640 and uploads the bytes. If the bitmap comes back null, no
	 * upload is made and the dialog is stopped.
	 */
	private void doUploadHeaderImage(){
		ProgressDiaglog.startProgressDialog(this);
			Bitmap bitmap = ImageUtil.getSmallBitmapEx(mImagePath, 480, 640);
				if (bitmap != null){
					byte[] bitmapdata=ImageUtil.Bitmap2Bytes(bitmap);
					// The upload uses a token from HttpUtil and a null key, leaving the stored
					// name to the server, whose answer carries it as "key".
					String token = HttpUtil.getToken(null);
					UploadManager uploadManager = new UploadManager();
					uploadManager.put(bitmapdata, null, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info,
										JSONObject response) {
									// A null response counts as a failure: retry while attempts
									// remain, else close the progress dialog. Each retry re-enters
									// doUploadHeaderImage and starts the dialog again.
									if (response == null)
									{
										if(retryTimes++<RETRY_MAX_TIMES)
											doUploadHeaderImage();
										else{
											ProgressDiaglog.stopProgressDialog();
										}
										
									}else{
									try {
										MyLog.v(TAG, "KEY:"+key+", response key:" + response.getString("key"));
										String responseKey = response.getString("key");
										// The stored key becomes the web path; postGiftRequest
										// sends it only if it contains "http".
										mImageWebPath = "http://cdn.example/"+responseKey;
									} catch (JSONException e) {
										// A response without a readable "key" is handled like a
										// null response; return skips the dialog stop below
										// because the retry or else-branch already handled it.
										if(retryTimes++<RETRY_MAX_TIMES)
											doUploadHeaderImage();
										else{
										ProgressDiaglog.stopProgressDialog();
										e.printStackTrace();
										}
										return ;
									}
									ProgressDiaglog.stopProgressDialog();
									}
								}
							}, new UploadOptions(null, null, false,
									new UpProgressHandler() {
										@Override
										public void progress(String key,
												double percent) {
											MyLog.i(TAG, key + ": "
													+ percent);
										}
									}, null));
				}else{
					ProgressDiaglog.stopProgressDialog();
				}
			
	}

	/**
	 * Form state. dateType and payType use -1 for "not chosen". The fields under "aux info",
	 * but gift, are not written by this class.
	 */
	public static class DateInfo {
		public int dateType = -1;
		public int payType = -1;
		public String address;
		public String detail;
		public String time;
		public String payString;
	
		// aux info
		public String uid;
		public String did;
		public int my_join_count = -1;
		public String realname;
		public String username;
		public String userImageUrl;
		public String userLiveCity;
		public String birthday;
		public String userTall;
		public String dateCreateTime;
		public String dateImageUrl;
		/**
		 * Holds the chosen text, null until picked; org.json's put drops a key whose value is
		 * null, so an unpicked gift is left out of the request.
		 */
		public String gift;
	}

	/**
	 * One grid cell: background drawable, icon drawable and label.
	 */
	class TypeValue {
		public TypeValue(int bgId, int typeId, String name) {
			this.bgId = bgId;
			this.typeId = typeId;
			this.typename = name;
		}

		public int bgId;
		public int typeId;
		public String typename;
	}

	/**
	 * Renders arrayType into the grid, reusing inflated cells through a ViewHolder kept in the
	 * view's tag.
	 */
	class StaggeredAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView bgImage;
			ImageView frontImage;
			TextView typeName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PostDateActivity.this)
						.inflate(R.layout.post_data_type_grid_item_layout,
								null);

				ViewHolder mViewHolder = new ViewHolder();
				mViewHolder.bgImage = (ImageView) convertView
						.findViewById(R.id.type_circle_back);
				mViewHolder.frontImage = (ImageView) convertView
						.findViewById(R.id.type_circle_image);
				mViewHolder.typeName = (TextView) convertView
						.findViewById(R.id.type_name);

				convertView.setTag(mViewHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// The previous selection is tested first and gets the coffee background with default
			// text; the current selection gets the ktv background and highlight color; every other
			// cell uses its own bgId.
			if (mLastSelectPosition == position) {
				holder.bgImage.setImageResource(R.drawable.date_coffee_bg1);
				holder.typeName.setTextColor(getResources().getColor(
						R.color.text_color_default));
			} else if (mSelectPosition == position) {
				holder.bgImage.setImageResource(R.drawable.date_ktv_bg1);
				holder.typeName.setTextColor(getResources().getColor(R.color.setting_edit_color));
			} else {
				holder.bgImage.setImageResource(arrayType[position].bgId);
				holder.typeName.setTextColor(getResources().getColor(
						R.color.text_color_default));
			}
			holder.frontImage.setImageResource(arrayType[position].typeId);
			holder.typeName.setText(arrayType[position].typename);
			return convertView;
		}

		@Override
		public int getCount() {
			return arrayType.length;
		}

		@Override
		public Object getItem(int position) {
			return arrayType[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler works from position only.
			return 0;
		}
	}

	private StaggeredAdapter mAdapter;

	/**
	 * Maps a date kind 0 to 5 to its string resource; any other value, including -1, returns null.
	 */
	public static String getDateType(Context context, int dateType) {
		String typeName = null;
		switch (dateType) {
		case 0:
			typeName = context.getString(R.string.date_type_0);
			break;
		case 1:
			typeName = context.getString(R.string.date_type_1);
			break;
		case 2:
			typeName = context.getString(R.string.date_type_2);
			break;
		case 3:
			typeName = context.getString(R.string.date_type_3);
			break;
		case 4:
			typeName = context.getString(R.string.date_type_4);
			break;
		case 5:
			typeName = context.getString(R.string.date_type_5);
			break;
		default:
			break;
		}
		return typeName;
	}

	/**
	 * Requires a chosen kind and pay type plus non-empty address, time and detail; gift and image
	 * are optional.
	 */
	private boolean checkFull() {
		if (mDateInfo.dateType == -1 || mDateInfo.payType == -1
				|| null == mDateInfo.address || mDateInfo.address.length() == 0
				|| null == mDateInfo.time || mDateInfo.time.length() == 0
				|| null == mDateInfo.detail || mDateInfo.detail.length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Maps pay type 0 to 2 to its label; anything else returns null.
	 */
	public static String getPayType(Context context, int payType) {
		String typeName = null;
		switch (payType) {
		case 0:
			typeName = context.getString(R.string.pay_type_1);
			break;
		case 1:
			typeName = context.getString(R.string.pay_type_2);
			break;
		case 2:
			typeName = context.getString(R.string.pay_type_3);
			break;
		default:
			break;
		}
		return typeName;
	}

	/**
	 * Inverse of the dialog list; text matching none of the three labels yields 0, the first pay
	 * type. A null argument would throw, but the listener passes only non-empty text.
	 */
	int getPayType(String payString) {
		int ret = 0;
		if (payString.equals(getString(R.string.pay_type_1)))
			ret = 0;
		else if (payString.equals(getString(R.string.pay_type_2)))
			ret = 1;
		else if (payString.equals(getString(R.string.pay_type_3)))
			ret = 2;
		return ret;
	}

	@Override
	public void onFragment_Dialog_Listener(Bundle data) {
		// A false "result" means the dialog was dismissed without an answer, and nothing changes.
		boolean isupdata = data.getBoolean("result");
		if (isupdata) {
			data.putBoolean("result", isupdata);
			int position = data.getInt("position");
			String result = data.getString("data");
			// Empty answers are ignored, so a field keeps its earlier value.
			if (result == null || result.length() == 0)
				return;
			// "position" carries the row id set with setPosition when the dialog was opened.
			switch (position) {
			case R.id.date_pay_type_layout:
				date_pay_type.setText(result);
				mDateInfo.payType = getPayType(result);
				break;
			case R.id.date_date_time_layout:
				date_time.setText(result);
				mDateInfo.time = result;
				break;
			case R.id.date_address_layout:
				date_address.setText(result);
				mDateInfo.address = result;
				break;
			case R.id.date_gift_layout:
				date_liwu_type.setText(result);
				mDateInfo.gift = result;
				break;
				
			case R.id.date_detail_layout:
				date_detail_desc.setText(result);
				mDateInfo.detail = result;
				break;

			default:
				break;
			}

		}

	}

	private void initView() {
		GridView gridView = (GridView) findViewById(R.id.grid_date_type);
		mAdapter = new StaggeredAdapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Shifts the old selection into mLastSelectPosition before recording the new one,
				// then redraws so both cells restyle.
				mLastSelectPosition = mSelectPosition;
				mSelectPosition = position;
				mAdapter.notifyDataSetChanged();
				// The grid index becomes the date kind directly, e.g. the fifth cell stores 4.
				mDateInfo.dateType = position;
				post_type.setText(arrayType[position].typename);
			}
		});
		mAdapter.notifyDataSetChanged();

		post_type = (TextView) findViewById(R.id.post_type);
		date_pay_type = (TextView) findViewById(R.id.date_pay_type);
		date_time = (TextView) findViewById(R.id.date_time);
		date_address = (TextView) findViewById(R.id.date_address);
		date_liwu_type = (TextView) findViewById(R.id.date_liwu_type);
		date_detail_desc = (TextView) findViewById(R.id.date_detail_desc);
		date_detail_picture_desc = (TextView) findViewById(R.id.date_detail_picture_desc);
		date_detail_picture = (ImageView) findViewById(R.id.date_detail_picture);

		// Every form row routes to onClick, which dispatches on the view id.
		findViewById(R.id.date_pay_type_layout).setOnClickListener(this);
		findViewById(R.id.date_date_time_layout).setOnClickListener(this);
		findViewById(R.id.date_address_layout).setOnClickListener(this);
		findViewById(R.id.date_gift_layout).setOnClickListener(this);
		findViewById(R.id.date_detail_layout).setOnClickListener(this);
		findViewById(R.id.date_picture_layout).setOnClickListener(this);
	}

	private void postGiftRequest() {
		JSONObject requestJson = new JSONObject();
		try {
			// Fixed request code in the envelope; the form fields go in the nested "data" object.
			requestJson.put("request_code", 1000);

			JSONObject data = new JSONObject();
			// date_type 0 is an open post; 1 targets the passed user and adds to_uid.
			if (mToPersonalInfo == null) {
				data.put("date_type", 0);
			} else {
				data.put("date_type", 1);
				data.put("to_uid", mToPersonalInfo.uid);
			}
			data.put("date_topic", mDateInfo.dateType);
			data.put("pay_type", mDateInfo.payType);
			data.put("date_address", mDateInfo.address);
			data.put("detail_describe", mDateInfo.detail);
			data.put("date_time", mDateInfo.time);
			data.put("gift", mDateInfo.gift);
			// The image URL is sent only after an upload has set a value containing "http".
			if(mImageWebPath!=null && mImageWebPath.length()>0 &&  mImageWebPath.contains("http"))
				data.put("date_poster_image", mImageWebPath);
			requestJson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}
		final String requestInfoJson = requestJson.toString();
		ProgressDiaglog.startProgressDialog(this);
		HttpUtil.doUserDateRequest(requestInfoJson,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						ProgressDiaglog.stopProgressDialog();
						// err_code stays -1 when the body is not JSON or lacks the field, which
						// leads to the error branch.
						int errCode = -1;
						try {
							errCode = new JSONObject(responseString).getInt("err_code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only 200 with err_code 0 finishes the screen. Any other answer shows the
						// load-failed error.
						if (statusCode == 200 && errCode == 0) {
							finish();
						} else {
							MyLog.v(TAG, "[analyticJson] statusCode="
									+ statusCode);
							ProgressDiaglog.stopProgressDialog();
							BaseActivity.showError(PostDateActivity.this,
									R.string.load_failed,
									getString(R.string.waiting_from_web));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						// Transport or HTTP failure closes the progress dialog and shows the same
						// load-failed error, leaving the form filled for another try.
						ProgressDiaglog.stopProgressDialog();
						BaseActivity.showError(PostDateActivity.this,
								R.string.load_failed,
								getString(R.string.waiting_from_web));
					}
				});
	}

}
