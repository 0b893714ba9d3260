/*
 * Manages one shared modal waiting dialog held in a static field. startProgressDialog dismisses
 * any earlier dialog, builds a new one with the custom style and layout, installs key handling and
 * shows it. stopProgressDialog dismisses the dialog and clears the field. onWindowFocusChanged
 * starts the spinner's frame animation once the window has focus.
 */
package com.elvono.commonUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ixnonia.app.R;

public class ProgressDiaglog extends Dialog {
	private static final String TAG = "ProgressDiaglog";
	/**
	 * Because this is static, only one dialog is tracked at a time, whichever context created it.
	 */
	private static ProgressDiaglog customProgressDialog = null;
	private static int layout_id = R.layout.waiting_progess_layout;
	private Context context = null;
	
	public ProgressDiaglog(Context context) {
		super(context);
		this.context = context;
	}
	
	public ProgressDiaglog(Context context, int theme) {
		super(context, theme);
	}
	
	public static void startProgressDialog(Context context){
	    if (customProgressDialog != null){
	        stopProgressDialog();
	        customProgressDialog = null;
	    }
	    // createDialog also assigns the static field itself.
	    customProgressDialog = createDialog(context);
	    customProgressDialog.setMessage(context.getString(R.string.waiting_from_web));
	    // The dialog is not cancelable, so the back key does not cancel it by default. The
	    // listener below dismisses it on back instead.
	    customProgressDialog.setCancelable(false);
	    
	    customProgressDialog.setOnKeyListener(new OnKeyListener()
        {
           @Override
           public boolean onKey(DialogInterface dialog, int keyCode,
                 KeyEvent event)
           {
        	   boolean bRet = false;
              // Returning true consumes the search key. Back dismisses the dialog but returns
              // false and leaves the static field set, so a later stopProgressDialog dismisses it
              // again and clears it.
              if(keyCode == KeyEvent.KEYCODE_SEARCH)
              {
            	  bRet = true;
              }
              else if (keyCode == KeyEvent.KEYCODE_BACK)
              {
            	  if (null != customProgressDialog)
            		  customProgressDialog.dismiss();
              }
              return bRet;
           }
        });
	    customProgressDialog.show();
	    
	}


	public static void stopProgressDialog(){
	    if (customProgressDialog != null){
	    	// dismiss can throw, for example once the dialog's window is gone. The error is only
	    	// logged, and finally clears the field in every case.
	    	try {
	    		customProgressDialog.dismiss();
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.v(TAG, "MESSAGE:"+ex.getMessage());
	    	}
	    	finally {
	    		customProgressDialog = null;
	    	}
	    }
	}


	public static ProgressDiaglog createDialog(Context context){
		customProgressDialog = new ProgressDiaglog(context,R.style.CustomProgressDialog);
		customProgressDialog.setContentView(layout_id);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return customProgressDialog;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	    
	    if (customProgressDialog == null){
	        return;
	    }
	    
	    // The layout must contain loadingImageView, and its background must be an
	    // AnimationDrawable, or this cast fails. The animation is started here because frame
	    // animations need an attached window.
	    ImageView imageView = (ImageView) customProgressDialog.findViewById(R.id.loadingImageView);
	    AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
	    animationDrawable.start();
	}
	
	public ProgressDiaglog setTitile(String strTitle){
	    return customProgressDialog;
	}
  
	public ProgressDiaglog setMessage(String strMessage){
		if (null == customProgressDialog)
			return null;
	    
	    return customProgressDialog;
	}
}
