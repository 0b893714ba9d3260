/*
 * Lets the user write a timeline post with an optional picture and send it to the server. A
 * picture comes from the camera or the gallery through showUserAvatarDlg and onActivityResult,
 * which set mImagePath to a local file and show a 240x240 preview. A tap on the added action in
 * onClick either uploads that file with the Qiniu UploadManager and passes the returned key to
 * doPostTimeline, or posts the text alone. mImagePath is the state shared by the picker, preview
 * and upload steps. On a successful post the cached personal timeline list is dropped and the
 * activity finishes.
 */
package com.ixnonia.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.ACache;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.view.PersonalTimeLineFragment;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteTimeLineActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request codes that tell the three kinds of result apart in onActivityResult.
	 */
	private static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 0;
	private static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 1;
	private static final int REQUESTCODE_UPLOADAVATAR_CROP = 2;
	private String TAG = "WriteTimeLineActivity";

	/**
	 * Id returned by addAction for the confirm action; onClick compares a tapped view's tag
	 * against it.
	 */
	private int mAddActionId;
	/**
	 * Local file to upload. Null means a text-only post, and it stays null until a camera or
	 * gallery result sets it.
	 */
	private String mImagePath = null;
	/**
	 * Used to defer the preview decode by 50 ms after a picture result arrives.
	 */
	private Handler handler = new Handler();
	private ImageView mHeaderImageView;
	private TextView mTimelineText;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_timeline_layout);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTabButtonClickListener(this);

		// The confirm action; the id that addAction returns for it is what onClick matches.
		ActionBar.Action otherAction = new ActionBar.IntentAction(this, new Intent(this,
				WriteTimeLineActivity.class),
				R.drawable.bottom_confirm_button_normal);
		mAddActionId = actionBar.addAction(otherAction);
		initiView();
	}

	public void onClick(View v) {
		// Only the tap whose tag equals mAddActionId posts; other tagged buttons fall through and
		// do nothing.
		if ((Integer) v.getTag() == mAddActionId) {
			// With a picture the text may be empty. Only a text-only post needs content, e.g. "
			// " trims to length 0 and is rejected.
			if (mImagePath != null) {
				doUploadHeaderImage();
			} else {
				if (mTimelineText.getText().toString().trim().length() == 0) {
					showError(R.string.message_tip,
							getString(R.string.story_must_input_length));
					return;
				}
				doPostTimeline(null);
			}
		}
	}

	/**
	 * Uploads mImagePath, then chains into doPostTimeline with the key from the upload response.
	 * The progress dialog opened here is stopped by this method's failure branches or by
	 * doPostTimeline's callbacks.
	 */
	private void doUploadHeaderImage() {
		if (mImagePath == null) {
			showError(R.string.register_failed,
					getString(R.string.timeline_must_choose_image));
			return;
		}

		ProgressDiaglog.startProgressDialog(this);
		String token = HttpUtil.getToken(null);
		UploadManager uploadManager = new UploadManager();
		// The key argument is null, so the post uses the "key" field of the response JSON rather
		// than one chosen here.
		uploadManager.put(mImagePath, null, token,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						// A null response counts as a failed upload; the dialog is closed and
						// nothing is posted.
						if (response == null) {
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.register_failed,
									getString(R.string.server_failed));
						} else {
							try {
								MyLog.v(TAG, "KEY:" + key + ", response key:"
										+ response.getString("key"));
								// The post goes ahead only after this read succeeds; a missing
								// "key" lands in the catch below.
								String headerKey = response.getString("key");
								doPostTimeline(headerKey);
							} catch (JSONException e) {
								e.printStackTrace();
								ProgressDiaglog.stopProgressDialog();
								showError(R.string.register_failed,
										getString(R.string.server_failed));
							}
						}
					}
				}, new UploadOptions(null, null, false,
						new UpProgressHandler() {
							// Progress is only logged; the UI shows just the spinning dialog.
							public void progress(String key, double percent) {
								MyLog.i(TAG, key + ": " + percent);
							}
						}, null));
	}

	/**
	 * A tap on the picture opens the picker dialog; the text watcher's callbacks are all empty.
	 */
	private void initiView() {
		mHeaderImageView = (ImageView) findViewById(R.id.timeline_image);
		mHeaderImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showUserAvatarDlg();
			}
		});
		mTimelineText = (TextView) findViewById(R.id.timeline_text);
		mTimelineText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
	}

	/**
	 * Item 0 starts the camera and item 1 the gallery picker. Each result comes back to
	 * onActivityResult under the matching request code.
	 */
	private void showUserAvatarDlg() {
		new AlertDialog.Builder(this).setTitle("上传动态图片")
				.setItems(new String[] { "拍照上传", "相册选取" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent intentCamera = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									File tempDir = new File(
											MiAiApplication
													.GetBaseDirectory());
									// The base directory must exist before the temp file can be
									// made inside it.
									if (!tempDir.exists()) {
										tempDir.mkdirs();
									}

									// Camera output always goes to the same fixed file, so each
									// capture replaces the last one. mImagePath points at this
									// file once the camera returns a picture.
									File tempFile = new File(MiAiApplication
											.GetBaseDirectory()
											+ "/temp_file.png");
									// An existing file is deleted rather than kept, before the
									// camera is told to write to that path.
									if (!tempFile.exists()) {
										try {
											tempFile.createNewFile();
										} catch (IOException e) {
										}
									} else {
										tempFile.delete();
									}
									intentCamera.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(tempFile));
									WriteTimeLineActivity.this
											.startActivityForResult(
													intentCamera,
													REQUESTCODE_UPLOADAVATAR_CAMERA);
									break;
								case 1:
									// Limits the picker to images in the shared media store.
									Intent intentPhoto = new Intent(
											Intent.ACTION_PICK, null);
									intentPhoto
											.setDataAndType(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													"image/*");
									startActivityForResult(
											intentPhoto,
											REQUESTCODE_UPLOADAVATAR_LOCATION);
									break;
								default:
									break;
								}
							}
						}).create().show();
	}

	/**
	 * Asks the system crop activity for a 1:1 crop of 400x400, returned as a bitmap in the result
	 * extras that saveCropPhoto reads.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// Crop=true：讓剪裁畫面可按比例縮放
		intent.putExtra("aspectX", 1);// aspectX aspectY 是寬高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);// outputX,outputY 是剪裁圖片的寬高
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);// return-data=true传递的为缩略图
		startActivityForResult(intent, REQUESTCODE_UPLOADAVATAR_CROP);
	}

	/**
	 * Each branch handles one request code; an unknown code is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.v(TAG, "onActivityResult, request code:" + requestCode);
		switch (requestCode) {
		case REQUESTCODE_UPLOADAVATAR_CAMERA:
			// A cancelled capture leaves mImagePath and the preview as they were.
			if (resultCode == Activity.RESULT_OK) {
				mImagePath = MiAiApplication.GetBaseDirectory()
						+ "/temp_file.png";
				// The decode runs 50 ms later on the handler. Exceptions are only printed, so a
				// failed decode leaves the old preview.
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							// The preview is decoded at 240x240 from mImagePath, which points
							// at the camera's temp file.
							ImageUtil.compress(WriteTimeLineActivity.this,
									mImagePath, null);
							mHeaderImageView.setImageBitmap(ImageUtil
									.safeDecodeStream(
											WriteTimeLineActivity.this,
											mImagePath, 240, 240));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 50);
			}
			break;
		case REQUESTCODE_UPLOADAVATAR_LOCATION:
			// Needs both a result intent and RESULT_OK, since the picked URI comes from data.
			if (data != null && resultCode == Activity.RESULT_OK) {
				final Uri uri = data.getData();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Resolves the URI to a file path by trying getRealPath, then getPath,
							// then the URI's own path, stopping at the first non-null.
							mImagePath = ImageUtil.getRealPath(
									WriteTimeLineActivity.this, uri);
							if (mImagePath == null) {
								mImagePath = ImageUtil.getPath(
										WriteTimeLineActivity.this, uri);
							}
							if (mImagePath == null) {
								mImagePath = uri.getPath();
							}
							// The picked picture is compressed into a copy in the base directory,
							// and mImagePath then names that copy, so the upload sends the
							// compressed file, not the original.
							ImageUtil.compress(WriteTimeLineActivity.this,
									mImagePath, MiAiApplication
											.GetBaseDirectory()
											+ "4.jpg");
							mImagePath = MiAiApplication.GetBaseDirectory()
									+ "4.jpg";
							mHeaderImageView.setImageBitmap(ImageUtil
									.safeDecodeStream(
											WriteTimeLineActivity.this,
											mImagePath, 240, 240));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 50);
			}
			break;
		case REQUESTCODE_UPLOADAVATAR_CROP:
			// Only the preview changes for a crop result; see saveCropPhoto.
			if (data != null) {
				saveCropPhoto(data);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the cropped bitmap from the "data" extra. mImagePath keeps its value, so an upload
	 * still sends the file it already names.
	 */
	private void saveCropPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				mHeaderImageView.setImageBitmap(photo);
			}
		}
	}

	/**
	 * Builds {"request_code":1000,"data":{"image_0":...,"content":...}} and sends it. image_0 is
	 * added only when an upload key is given, so a text-only post carries content alone.
	 */
	private void doPostTimeline(String key) {
		JSONObject json = new JSONObject();
		try {
			json.put("request_code", 1000);

			JSONObject data = new JSONObject();
			if (key != null) {
				// The key is appended to a fixed base address to form the picture's URL.
				data.put("image_0", "http://7xiava.com1.z0.glb.clouddn.com/"
						+ key);
			}
			data.put("content", mTimelineText.getText().toString());
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			// A build failure only logs and returns without sending.
			return;
		}
		String dataJson = json.toString();
		HttpUtil.doUserTimeLineRequest(dataJson, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				ProgressDiaglog.stopProgressDialog();
				// Stays -1 if the body is not JSON or lacks err_code, which sends even a
				// status-200 reply to the error branch.
				int errCode = -1;
				try {
					errCode = new JSONObject(responseString).getInt("err_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only status 200 with err_code 0 counts as success. The cached timeline list is
				// then removed so the personal timeline is not served from a cache that lacks the
				// new entry.
				if (statusCode == 200 && errCode == 0) {
					ACache.get(WriteTimeLineActivity.this).remove(
							PersonalTimeLineFragment.CACHE_TIMELINE_LIST);
					WriteTimeLineActivity.this.finish();
				} else {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					WriteTimeLineActivity.this.showError(
							R.string.register_failed,
							getString(R.string.server_failed));
				}
			}

			// Network or HTTP failure closes the dialog and shows the same server error as a
			// rejected post.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				WriteTimeLineActivity.this.showError(
						R.string.register_failed,
						getString(R.string.server_failed));
			}
		});
	}
}
