/*
 * Holds process-wide state: onCreate stores the running object for getInstance, loads the saved
 * user info and gives it the app context, requests a token, and sets up the shared image loader
 * before any screen can use it. Static flags (Wi-Fi-only download, background, play list and voice
 * loaded) start false and last as long as the process does. Instance fields (push ids, phone id,
 * upload, update-version and log flags) are reached through getInstance. Nothing here sets the two
 * loaded flags back to false once they are set.
 */
package com.elvono.application;

import android.app.Application;

import com.elvono.commonUtil.MyLog;
import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class MiAiApplication extends Application {

    private static boolean b_download_only_wifi_open_flg = false;
    private static boolean b_background_open_flg = false;

	private static boolean b_loaded_play_list = false;
	private static boolean b_voice_loaded = false;
	/**
	 * The two push ids start differently: the channel id starts as an empty string and the user id
	 * starts as null. Test each one against its own starting value.
	 */
	private String pushChannelId = "";
	private String pushUserId;

	public String getPushChannelId() {
		return pushChannelId;
	}

	public void setPushChannelId(String pushChannelId) {
		this.pushChannelId = pushChannelId;
	}

	public String getPushUserId() {
		return pushUserId;
	}

	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}

    public String phone_id = null;
    public void SetPhoneID(String id) {
        phone_id = id;
    }
    public String GetPhoneID() {
        return phone_id;
    }
	
	/**
	 * 通话涉及到的id
	 */
	public static final String ID_CALL_USER = "ID_CALL_USER";
	public static final String ID_CALL_TYPE = "ID_CALL_TYPE";

    public static String TAG = "MiAiApplication";

    // 全局上下文
    private static MiAiApplication instance;

    private boolean isUploading = false;

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    private boolean b_update_version_flg = false;
    public void SetUpdateVersionFlg(boolean b_open) {
        b_update_version_flg = b_open;
    }
    public boolean GetUpdateVersionFlg() {
        return b_update_version_flg;
    }

    public static void SetSettingDownloadWifiFlg(boolean b_open) {
        b_download_only_wifi_open_flg = b_open;
    }

    public static boolean GetSettingDownloadWifiFlg() {
        return  b_download_only_wifi_open_flg;
    }

    public static void SetSettingBackFlg(boolean b_open) {
        b_background_open_flg = b_open;
    }

    public static boolean GetSettingBackFlg() {
        return  b_background_open_flg;
    }

    /* Loading Finished */
	public static void SetLoaded()
	{
		// Only moves from false to true. No method in this class sets it back to false.
		b_loaded_play_list = true;
	}
	public static boolean GetLoadedValue()
	{
		return b_loaded_play_list;
	}
	/* Voice Data Loading Finished */
	public static void SetVoiceLoaded()
	{
		b_voice_loaded = true;
	}
	public static boolean GetVoiceLoadedValue()
	{
		return b_voice_loaded;
	}

	private boolean b_log_type_flg = false;
	public void SetLogTypeFlg(boolean b_open) {
		b_log_type_flg = b_open;
	}
	public boolean GetLogTypeFlg() {
		return b_log_type_flg;
	}

    /**
     * Returns null until onCreate has run.
     */
    public static MiAiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so anything reached from the setup steps below that calls getInstance
        // gets this object and not null.
        instance = this;

        UserBasicInfo.getInstance().loadUserBasicInfo();
        UserBasicInfo.getInstance().setAppContext(getApplicationContext());

        HttpUtil.getToken(null);

        // These become the default for every display call that has no options of its own.
        // user_photo is shown while loading, for an empty URI and on failure. Images are cached in
        // memory and on disk and scaled exactly to the target view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).showImageForEmptyUri(R.drawable.user_photo)
                .showImageOnFail(R.drawable.user_photo)
                .showImageOnLoading(R.drawable.user_photo)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        // The disk cache is capped at 160 * 1024 * 1024 = 167,772,160 bytes and at 500 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options).diskCacheSize(160 * 1024 * 1024)
                .diskCacheFileCount(500).build();

        // The ImageLoader singleton has to be initialised before any display call. Doing it here
        // means it is ready before the first activity.
        ImageLoader.getInstance().init(config);
    }

    /**
     * The path ends in a slash, so callers can append a file name directly.
     */
    public final static String GetBaseDirectory() {
        return MyLog.getPath() + "/miai/photo/";
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }
}
