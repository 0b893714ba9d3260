/*
 * Lets the user write a short story post with an optional picture and marker, then submits it. A
 * picture comes from the camera or the gallery through activity results and is compressed into a
 * file under the app base directory, whose path is kept in mImagePath. The confirm action uploads
 * that file first when one exists. The key returned by the upload is passed to doPostStory, which
 * builds the JSON request and sends it. Without a picture the post is sent directly. The result
 * extra tells the caller whether a post was made (1) or back was pressed (0).
 */
package com.ixnonia.app.activity;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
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

public class WriteStoryActivity extends BaseActivity implements View.OnClickListener {

	private String TAG = "WriteTimeLineActivity";
	private ImageView mHeaderImageView;
	private TextView mMarker;
	private TextView mTimelineText;

	private static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 0; // 拍照
	private static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 1; // 图库选取
	private static final int REQUESTCODE_UPLOADAVATAR_CROP = 2;	// 裁剪

	public static final String RESULT_TAG = "post";
	
	/**
	 * Null means no picture was chosen. Any non-null path makes the confirm action take the upload
	 * route.
	 */
	private String mImagePath = null;
	/**
	 * Created with the activity, so its posted runnables run on the main thread after
	 * onActivityResult returns. That thread is needed to set the preview bitmap.
	 */
	private Handler handler = new Handler();
	private int mAddActionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_story_layout);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTabButtonClickListener(this);
		ActionBar.Action otherAction = new ActionBar.IntentAction(this , new Intent(this, WriteStoryActivity.class), R.drawable.bottom_confirm_button_normal);
		// The id returned here is kept so onClick can recognise the confirm action among the
		// action bar buttons.
		mAddActionId = actionBar.addAction(otherAction);

		initiView();
	}

	@Override
	public void onClick(View arg0) {
		// Action bar buttons are told apart by their Integer tag. Only the tag equal to
		// mAddActionId triggers a post.
		int id = (Integer) arg0.getTag();
		
		if(id == mAddActionId){
			if(mImagePath != null){
				doUploadHeaderImage();
			}else{
				doPostStory(null);
			}
			
		}
	}
	
	private void doUploadHeaderImage(){
		ProgressDiaglog.startProgressDialog(this);
		String token = HttpUtil.getToken(null);

		UploadManager uploadManager = new UploadManager();

		// A null key leaves the stored name unset here. The name actually used is read back from
		// the response's key field and passed on.
		final String key = null;
		uploadManager.put(mImagePath, key, token, new UpCompletionHandler() {

			@Override
			public void complete(String k, ResponseInfo info,
					JSONObject response) {
				// A null response counts as a failed upload. The dialog is stopped here because
				// doPostStory will not run.
				if (response == null) {
					ProgressDiaglog.stopProgressDialog();
					showError(R.string.register_failed,getString(R.string.server_failed));
				} else {
					String key = null;
					try {
						MyLog.v(TAG, "KEY:"+k+", response key:"+response.getString("key"));
						key = response.getString("key");
						// The dialog opened for the upload stays open. doPostStory starts it
						// again, and the request callbacks close it.
						doPostStory(key);
						
					} catch (JSONException e) {
						e.printStackTrace();
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.register_failed,getString(R.string.server_failed));
					}
					
				}

			}
		}, new UploadOptions(null, null, false, new UpProgressHandler() {

			@Override
			public void progress(String k, double percent) {
				// Upload progress is only logged.
				MyLog.i(TAG,k + ": " + percent);
			}
		}, null));
		
	}
	
	
	
	/**
	 * 初始化视图
	 */
	private void initiView() {
		mHeaderImageView = (ImageView) findViewById(R.id.timeline_image);
		mHeaderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showUserAvatarDlg();
			}
		});

		mMarker = (TextView) findViewById(R.id.timeline_marker);
		mTimelineText = (TextView) findViewById(R.id.timeline_text);
		mTimelineText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start,int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	private void showUserAvatarDlg() {
		String title = "上传动态图片";
		String[] items = new String[] { "拍照上传", "相册选取" };
		new AlertDialog.Builder(this).setTitle(title).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							// The base directory is created so the camera can write the temp file
							// into it.
							File filedir = new File(MiAiApplication.GetBaseDirectory());
							if (!filedir.exists()) {
								filedir.mkdirs();
							}

							// mImagePath is set to this file only when the camera returns a picture.
							File file = new File(MiAiApplication.GetBaseDirectory()+"/temp_file.png");
							// When the file is missing it is created empty. When present it is
							// deleted, so no earlier picture stays at this path before the camera
							// writes to it.
							if (!file.exists()) {
								try {
									file.createNewFile();
								} catch (IOException e) {
								}
							} else {
								file.delete();
							}
							getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(file));
							startActivityForResult(getImageByCamera,REQUESTCODE_UPLOADAVATAR_CAMERA);

							break;
						case 1:
							// Opens a picker limited to images in external media storage.
							Intent pickIntent = new Intent(Intent.ACTION_PICK,
									null);
							pickIntent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(pickIntent,
									REQUESTCODE_UPLOADAVATAR_LOCATION);

							break;
						default:
							break;
						}
					}
				}).create().show();
	}

	// 裁剪头像
	private void startPhotoZoom(Uri uri) {
		// Asks for a square crop, aspect 1:1 and 400 by 400 pixels, with the bitmap returned
		// inline in the result extras. saveCropPhoto reads it from there under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUESTCODE_UPLOADAVATAR_CROP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.v(TAG, "onActivityResult, request code:" + requestCode);
		switch (requestCode) {
		case REQUESTCODE_UPLOADAVATAR_CAMERA:
			if (resultCode == RESULT_OK) {
				// The path is set before the deferred work runs. If compression or decoding
				// throws, the error is only logged, and confirm will still try to upload this
				// file.
				mImagePath = MiAiApplication.GetBaseDirectory()+"/temp_file.png";
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							ImageUtil.compress(WriteStoryActivity.this,
									mImagePath, null);
							mHeaderImageView.setImageBitmap(ImageUtil
									.safeDecodeStream(WriteStoryActivity.this,mImagePath, 240, 240));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 50);
			}

			break;
		case REQUESTCODE_UPLOADAVATAR_LOCATION:
			if (data != null && resultCode == RESULT_OK) {
				final Uri uri = data.getData();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// The file path is resolved by trying getRealPath, then getPath, then
							// the URI's raw path.
							mImagePath = ImageUtil.getRealPath(
									WriteStoryActivity.this, uri);
							if (mImagePath == null) {
								mImagePath = ImageUtil.getPath(
										WriteStoryActivity.this, uri);
							}
							if (mImagePath == null) {
								mImagePath = uri.getPath();
							}
							ImageUtil.compress(WriteStoryActivity.this,
									mImagePath, MiAiApplication.GetBaseDirectory()+"3.jpg");
							// The compressed copy in the base directory, not the picked original,
							// becomes the file that gets uploaded.
							mImagePath = MiAiApplication.GetBaseDirectory()+"3.jpg";
							mHeaderImageView.setImageBitmap(ImageUtil
									.safeDecodeStream(WriteStoryActivity.this,
											mImagePath, 240, 240));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, 50);

			}
			break;
		case REQUESTCODE_UPLOADAVATAR_CROP:
			// A crop result only replaces the preview. mImagePath is unchanged, so the upload
			// still uses the earlier file.
			if (data != null) {
				saveCropPhoto(data);
			}
			break;
		default:
			break;
		}
	}

	// 保存裁剪的头像
	private void saveCropPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bitmap = extras.getParcelable("data");
			if (bitmap != null) {
				mHeaderImageView.setImageBitmap(bitmap);
			}
		}
	}

	private void doPostStory(String key) {

		// Text shorter than 5 characters after trimming is rejected, and the dialog an upload
		// opened is stopped. The untrimmed text is what gets sent.
		if (mTimelineText.getText().toString().trim().length() < 5) {
			ProgressDiaglog.stopProgressDialog();
			showError(R.string.message_tip, getString(R.string.story_must_input_length));
		} else {
			// This runs even when an upload already opened the dialog.
			ProgressDiaglog.startProgressDialog(context);
			
			JSONObject rootObject = new JSONObject();
			try {
				// The request holds a fixed request_code of 1000 and a data object. The data
				// object carries the content, plus image_0 (the fixed prefix plus the upload key)
				// when a key exists, and marker when the marker text is non-empty.
				rootObject.put("request_code", 1000);
				
				JSONObject dataObject = new JSONObject();
				if(key != null){
					dataObject.put("image_0", "http://images.example/"+key);
				}
				
				dataObject.put("content",mTimelineText.getText().toString());
				if(mMarker.getText().toString().length() > 0){
					dataObject.put("marker", mMarker.getText().toString());
				}
				
				rootObject.put("data", dataObject);
				
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG, "PostRequest message error.");
				return;
			}

			String postRequest = rootObject.toString();

			HttpUtil.doUserStoryRequest(postRequest,
					new TextHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.register_failed,getString(R.string.server_failed));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {

							ProgressDiaglog.stopProgressDialog();
							// The -1 default makes an unparsable body or a missing err_code count
							// as a failure.
							int errCode = -1;
							try {
								errCode = new JSONObject(responseString).getInt("err_code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Only status 200 with err_code 0 counts as success. Any other answer is
							// reported as a server failure.
							if (statusCode != 200 || errCode != 0) {
								MyLog.v(TAG, "[analyticJson] statusCode="
										+ statusCode);
								
								showError(R.string.register_failed,getString(R.string.server_failed));
								return;
							}
							
							Intent intent=new Intent();
							// A value of 1 tells the caller a post was made, and the back key
							// returns 0.
							intent.putExtra(RESULT_TAG, 1);
							setResult(RESULT_OK, intent);
							
							MyLog.v(TAG, "PostRequest SUCCESS.");
							WriteStoryActivity.this.finish();
							return;
						}
					});
		}

	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {     

         boolean result = true;     

         // Only the first back press, with a repeat count of 0, sets the result and closes. Other
         // keys, and repeats of a held back key, go to the default handling.
         if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){      
        	 Intent intent=new Intent();
     		 intent.putExtra(RESULT_TAG, 0);
     		 setResult(RESULT_OK, intent);
             finish();     
         }
         else {     
             result = super.onKeyDown(keyCode, event);     
         }     

         return result;     
     }   

}
