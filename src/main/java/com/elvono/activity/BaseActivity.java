/*
 * Shared base for activities: onCreate tints the system bars, and the class adds a lazily created
 * key-value cache, toast and dialog shortcuts, keyboard control, a back button binding and a
 * back-key handler. All cache helpers go through getCache, so the store is created once on first
 * use and then reused. The back-key handler reads a flag armed by SetTwoClickFlg, so a subclass
 * must call that method for a back press to show a tip instead of closing. The static dialog
 * helpers work with any Context, while the instance overloads use this activity.
 */
package com.elvono.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elvono.commonUtil.MyLog;
import com.elvono.httputil.ACache;
import com.ixnonia.app.R;
import com.ixnonia.app.view.TipsToast;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class BaseActivity extends FragmentActivity {
	public  final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Set to this activity in onCreate and null before that; onKeyDown uses it for its toast.
	 */
	public Context context = null;
	final int MENU_EXIT = 0;
	final int MENU_HELP = 1;
	final int MENU_CARE = 2;
	/**
	 * When true, the next back press is consumed with a tip toast instead of finishing, and that
	 * press clears the flag.
	 */
	private  boolean bIsFirstClick = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
	}
	public void SetTwoClickFlg(){
		bIsFirstClick = true;
	}
	private ACache mCache;
	/**
	 * 2 * 60 = 120, passed as the lifetime argument of every put made by saveToCache.
	 */
	private int CACHE_TIME_OUT = 2 * 60;
	/**
	 * Creates the cache bound to this activity on the first call and returns the same instance
	 * afterwards.
	 */
	protected ACache getCache() {
		if (null == mCache) {
			mCache = ACache.get(this);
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
	 * Uses the toast's default icon; showSuccessTips differs only by setting the success icon.
	 */
	public void showFailTips(String txt) {
		TipsToast tipsToast = TipsToast.makeText(this.getApplication().getBaseContext(), txt,
				Toast.LENGTH_SHORT);
		tipsToast.show();
	}

	public void showSuccessTips(String txt) {
		TipsToast tipsToast = TipsToast.makeText(this.getApplication().getBaseContext(), txt,
				Toast.LENGTH_SHORT);
		tipsToast.setIcon(R.drawable.tips_success);
		tipsToast.show();
	}

	public void showErrorToast(String err) {
		Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Requires the current layout to contain a TextView with id title.
	 */
	public void setTitleName(String titleName) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleName);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Takes the window token from the decor view, so the caller need not know which view has
	 * focus.
	 */
	public void hideKeyboard() {
		hideKeyboard(getWindow().getDecorView());
	}

	public void showKeyboard(EditText et) {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Requires a view with id back; the keyboard is hidden before finish is called.
	 */
	public void BackButtonListener() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a press is handled here; held-key repeats go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			MyLog.v(TAG, "onKeyDown, bIsFirstClick:" + bIsFirstClick);
			// For example, after SetTwoClickFlg the first press shows the tip and keeps the
			// activity open with the flag now false, and the second press finishes.
			if(bIsFirstClick){
				bIsFirstClick = false;
				if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
					Toast.makeText(context, getString(R.string.tip_exit_again), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, getString(R.string.tip_exit_again), Toast.LENGTH_LONG).show();
				}
				return true;
			}else{
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Two-button warning with separate confirm and cancel callbacks; any exception while building
	 * or showing, such as from getString with an unknown id, is swallowed and no dialog appears.
	 */
	public static void showQuitWarn(final Context context, int title_id, String message, SweetAlertDialog.OnSweetClickListener listen, SweetAlertDialog.OnSweetClickListener cancelListen){
		try{
			new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(context.getString(title_id))
					.setContentText(message)
					.setConfirmClickListener(listen)
					.setCancelClickListener(cancelListen)
					.showCancelButton(true)
					.setCancelText("否")
					.setConfirmText("是")
					.show();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Like showQuitWarn, but no cancel listener is set although the cancel button is shown.
	 */
	public static  void showWarn(final Context context, int title_id, String message, SweetAlertDialog.OnSweetClickListener listen){
		try{
			new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(context.getString(title_id))
					.setContentText(message)
					.setConfirmClickListener(listen)
					.showCancelButton(true)
					.setCancelText("取消")
					.setConfirmText("确认")
					.show();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Error dialog with title and message; exceptions are swallowed as in the warning helpers.
	 */
	public static  void showError(final Context context, int title_id, String message){
		try{
			new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
					.setTitleText(context.getString(title_id))
					.setContentText(message)
					.show();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Success dialog with a title only; exceptions are swallowed.
	 */
	public static  void showSuccess(final Context context, int title_id){
		try{
			new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
					.setTitleText(context.getString(title_id))
					.show();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Same as the static showError but uses this activity as the context.
	 */
	protected void showError(int title_id, String message){
		try{
			SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText(this.getString(title_id))
					.setContentText(message);
			dialog.show();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Unlike the static overload, no try block surrounds this, so an exception reaches the caller.
	 */
	protected void showSuccess(int title_id){
		SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText(this.getString(title_id));
		dialog.show();
	}
}
