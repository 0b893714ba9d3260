/*
 * Lets the user pick an avatar photo by camera or gallery and type a sign name on one wizard page,
 * and stores both in the page's data bundle and in the UserBasicInfo singleton. The host activity
 * supplies the page through PageFragmentCallbacks in onAttach, which must run before onCreate
 * reads it. A picked image comes back in onActivityResult, where it is compressed to a file under
 * the app base directory, shown, saved and uploaded. The upload's returned key becomes the user's
 * header image URL. Sign name edits go through a TextWatcher into the same stores.
 */
package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.R;
import com.ixnonia.app.view.CircleImageView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.privevex.wizardpager.wizard.model.HeaderImageAndSignnameInfoPage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderImageAndSignnameInfoFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private static final String TAG = "HeaderImageAndSignnameInfoFragment";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * camera, gallery and crop results apart.
     */
    private final static int REQUESTCODE_UPLOADAVATAR_CAMERA = 0;//uploads avatar by camera
    private final static int REQUESTCODE_UPLOADAVATAR_LOCATION = 1;//uploads avatar by locaiton selection
    private final static int REQUESTCODE_UPLOADAVATAR_CROP = 2;

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private HeaderImageAndSignnameInfoPage mPage;

    private CircleImageView mHeaderImageView;
    private EditText mSignName;

    /**
     * Created in onCreate on the main thread and used to run post-result work 50 ms later on that
     * thread.
     */
    private Handler handler;
    /**
     * Retry budget shared by every doUploadHeaderImage call; retryTimes counts failed attempts
     * across calls.
     */
    final int RETRY_MAX_TIMES = 3;
    int retryTimes = 0;

    /**
     * Stores the page key in the arguments bundle so that onCreate can look the page up again when
     * the framework recreates the fragment.
     */
    public static HeaderImageAndSignnameInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        HeaderImageAndSignnameInfoFragment fragment = new HeaderImageAndSignnameInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HeaderImageAndSignnameInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mCallbacks is set in onAttach, which the framework calls before onCreate, and onDetach
        // clears it, so this lookup only works while the fragment is attached.
        mKey = getArguments().getString(ARG_KEY);
        mPage = (HeaderImageAndSignnameInfoPage) mCallbacks.onGetPage(mKey);

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.reg_header_fragment_page_customer_info, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        mHeaderImageView = ((CircleImageView)rootView.findViewById(R.id.headerimage));
        // A previously chosen image path is decoded at about 240×240 for display; if the file is
        // missing, the exception is printed and the default image stays.
        if(mPage.getData().getString("headerimage") != null){
            try {
                mHeaderImageView.setImageBitmap(ImageUtil.safeDecodeStream(getActivity(),
                        mPage.getData().getString("headerimage"), 240, 240));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        mSignName = ((EditText)rootView.findViewById(R.id.your_signname));

        // Restores the sign name; when it is non-empty, the cursor is placed at length minus one,
        // just before the last character.
        mSignName.setText(mPage.getData().getString("signname"));
        if(mPage.getData().getString("signname") != null &&
                mPage.getData().getString("signname").length() > 0) {
            Editable text = mSignName.getText();
            Selection.setSelection(text, text.length() - 1);
        }
        return rootView;
    }

    /**
     * Uploads the file named by UserBasicInfo.userHeaderImage with a token from HttpUtil, and sets
     * the application-wide uploading flag while it runs. A null response, or a response with no
     * "key", calls this method again while the budget lasts. On success the key is appended to a
     * fixed base address to form userHeaderImageUrl. The flag is cleared on success or on giving
     * up.
     */
    private void doUploadHeaderImage()
    {
        MiAiApplication.getInstance().setUploading(true);
        String token = HttpUtil.getToken(null);
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(UserBasicInfo.getInstance().userHeaderImage, null, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (response == null){
                            // The post-increment compares the old count: failures at counts 0, 1
                            // and 2 retry and the failure at 3 stops, so at most four uploads run
                            // before the flag is cleared.
                            if(retryTimes++ < RETRY_MAX_TIMES) {
                                doUploadHeaderImage();
                            }
                            else {
                                MiAiApplication.getInstance().setUploading(false);
                            }
                        }
                        else {
                            try {
                                MyLog.v(TAG, "KEY:"+key+", response key:"+response.getString("key"));
                                String imageKey = response.getString("key");
                                UserBasicInfo.getInstance().userHeaderImageUrl = "http://images.example/" + imageKey;
                                MiAiApplication.getInstance().setUploading(false);
                            } catch (JSONException e) {
                                if(retryTimes++ < RETRY_MAX_TIMES) {
                                    doUploadHeaderImage();
                                }
                                else{
                                    MiAiApplication.getInstance().setUploading(false);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                                MyLog.i(TAG, key + ": " + percent);
                            }
                        }, null));
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast with ClassCastException unless the host implements PageFragmentCallbacks,
        // since onCreate needs it to fetch the page.
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held by this fragment.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached here, after onCreateView has assigned both views.
        mHeaderImageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showUserAvatarDlg();
            }
        });

        mSignName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit mirrors the text into the singleton and into the page bundle; a null
                // Editable stores null. notifyDataChanged then tells the page its data changed.
                UserBasicInfo.getInstance().userSignname = editable != null ? editable.toString() : null;
                mPage.getData().putString("signname",
                        (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
            }
        });

    }
    /** 头像 */
    private void showUserAvatarDlg() {
        // Shows a two-item list. Index 0 launches the camera, which writes to a fixed file, and
        // index 1 opens the gallery picker; each starts an activity for result with its own
        // request code.
        new AlertDialog.Builder(getActivity()).setTitle("设置图像")
                .setItems(new String[] { "拍照上传", "相册选取" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The base directory and an empty aventer.png are created first so
                                // that the camera has a target file; a failure in createNewFile is
                                // ignored.
                                File path = new File(MiAiApplication.GetBaseDirectory());
                                if (!path.exists()) {
                                    path.mkdirs();
                                }
                                File file = new File(MiAiApplication.GetBaseDirectory() + "/aventer.png");
                                if (!file.exists()) {
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                    }
                                }
                                // EXTRA_OUTPUT directs the camera's full image into that file,
                                // which is why the camera branch of onActivityResult reads the
                                // file and never looks at data.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                startActivityForResult(intent, REQUESTCODE_UPLOADAVATAR_CAMERA);
                                break;
                            case 1:
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(pickIntent, REQUESTCODE_UPLOADAVATAR_LOCATION);
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * Builds a crop request for a 1:1 image scaled to 400×400, with "return-data" asking for the
     * bitmap in the result extras; it returns under REQUESTCODE_UPLOADAVATAR_CROP, and
     * saveCropPhoto reads it.
     */
    private void startPhotoZoom(Uri uri) {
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
        MyLog.v(TAG, "onActivityResult, request code:"+requestCode);

        // A camera or gallery result that is OK posts its work 50 ms later through handler. That
        // work stores the path in UserBasicInfo and the page bundle, shows the image and starts
        // the upload; an exception is printed and skips the remaining steps.
        switch (requestCode) {
            case REQUESTCODE_UPLOADAVATAR_CAMERA:
                if(resultCode == Activity.RESULT_OK){
                    handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 // The path is saved before doUploadHeaderImage, because the
                                 // upload reads userHeaderImage. ImageUtil.compress is called with
                                 // a null destination, and then the same aventer.png path is
                                 // decoded and stored.
                                 UserBasicInfo.getInstance().userHeaderImage = MiAiApplication.GetBaseDirectory() + "/aventer.png";
                                 UserBasicInfo.getInstance().saveUserBasicInfo();
                                 ImageUtil.compress(getActivity(), MiAiApplication.GetBaseDirectory() + "/aventer.png", null);
                                 mHeaderImageView.setImageBitmap(ImageUtil.safeDecodeStream(getActivity(),
                                         MiAiApplication.GetBaseDirectory() + "/aventer.png", 240, 240));
                                 mPage.getData().putString("headerimage",
                                         MiAiApplication.GetBaseDirectory() + "/aventer.png");
                                 mPage.notifyDataChanged();
                                 doUploadHeaderImage();
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }
                     }
                    ,50);
                }
                break;
            case REQUESTCODE_UPLOADAVATAR_LOCATION:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    final Uri uri = data.getData();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Resolves the picked content Uri to a file path: getRealPath
                                // first, then getPath, then the Uri's own path as a last resort.
                                String image_path = ImageUtil.getRealPath(getActivity(), uri);
                                if (image_path == null)
                                    image_path = ImageUtil.getPath(getActivity(), uri);

                                //  如果无法找到该图像
                                if (image_path == null)
                                    image_path = uri.getPath();
                                // The picked image is compressed into upload_avertar2.png, and
                                // from then on only that copy is shown, saved and uploaded.
                                ImageUtil.compress(getActivity(), image_path, MiAiApplication.GetBaseDirectory() + "/upload_avertar2.png");
                                image_path = MiAiApplication.GetBaseDirectory() + "/upload_avertar2.png";
                                //  显示到屏幕
                                mHeaderImageView.setImageBitmap(ImageUtil.getSmallBitmapEx(image_path, 240, 240));
                                UserBasicInfo.getInstance().userHeaderImage = image_path;
                                UserBasicInfo.getInstance().saveUserBasicInfo();
                                mPage.getData().putString("headerimage", image_path);
                                mPage.notifyDataChanged();
                                doUploadHeaderImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    ,50);

                }
                break;
            // A crop result only updates the on-screen image; it is neither stored in the page
            // data nor uploaded.
            case REQUESTCODE_UPLOADAVATAR_CROP:
                if (data != null)
                    saveCropPhoto(data);
                break;
        }
    }

    /**
     * Reads the cropped bitmap from the "data" extra; a missing extras bundle or a missing bitmap
     * leaves the view unchanged.
     */
    private void saveCropPhoto(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = extras.getParcelable("data");
            if (bitmap != null) {
                mHeaderImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (mHeaderImageView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if(!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}
