/*
 * Shows a web page described by a serialized item passed in the intent extras. The action bar
 * shows the item title, a home action and a share action. initWeb configures the WebView, picks
 * the URL from the item and starts loading. A progress dialog opened in onCreate is closed by
 * whichever comes first: page finished, load error, or a ten-second timer message.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.data.WebItemInfo;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;

public class WebBrowserActivity extends BaseActivity {
	
	WebView mWebView;
	
	WebItemInfo detailInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser_activity);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// Without extras nothing is loaded and the activity stays open with an empty page.
		if (data == null) {
			MyLog.v(TAG,"data == null");
		} else {
			detailInfo = (WebItemInfo)data.getSerializable("detail_info");
			                        
			actionBar.setTitle(detailInfo.getTitle());
			actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity.createIntent(this),R.drawable.ic_title_home_default));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.addAction(new ActionBar.IntentAction(this,createShareIntent(detailInfo.getTitle(),detailInfo.getUrl()),R.drawable.ic_title_share_default));
			
			// initWeb reads detailInfo, so it must run after detailInfo is assigned. The dialog
			// starts after loading is requested, but the WebViewClient callbacks that close it run
			// later on the main thread.
			initWeb(null);
			ProgressDiaglog.startProgressDialog(context);
		}
	}
	
	
	private void initWeb(String baidu_gate){
		
		mWebView = (WebView)findViewById(R.id.item_webview);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");        
		mWebView.getSettings().setSupportZoom(false);     
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		mWebView.getSettings().setJavaScriptEnabled(true); 
		// Cached content is used whenever present, even if expired, and the network only when
		// nothing is cached.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		
		mWebView.setWebViewClient(new  WebViewClient()  {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)    {    
            	MyLog.v(TAG,"shouldOverrideUrlLoading ");
            	view.loadUrl(url);    
                return false;    
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,	String description, String failingUrl) {
            	super.onReceivedError(view, errorCode, description, failingUrl);
            	MyLog.v(TAG,"onReceivedError ");
            	ProgressDiaglog.stopProgressDialog();
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	MyLog.v(TAG,"onPageFinished ");
            	ProgressDiaglog.stopProgressDialog();
            }

            public void onProgressChanged(WebView view, int progress) {   
            	MyLog.v(TAG,"onProgressChanged ");
            	if(progress == 100){
            		ProgressDiaglog.stopProgressDialog();
            	}
            }
        });
		  
      // Fallback: dismiss the progress dialog after a timeout
      Handler handle = new Handler(){
    	  @Override
    	  public void handleMessage(Message msg) {
  			// What value 1 is the only message handled. It is sent with a 10000 ms delay below, so
  			// the dialog closes after ten seconds even if no page callback fires.
  			switch (msg.what) {
  			case 1:
  				ProgressDiaglog.stopProgressDialog(); 
  				break;
  			default:
  				break;
  			}
  			
  			super.handleMessage(msg);
  		} 
      };
      
      // URL choice: a null or empty URL loads the bundled asset page, and a URL containing "http"
      // (https also matches) is loaded as given. Any other value finishes the activity.
      String url = "file:///android_asset/demo_1.html";
      if(detailInfo.getUrl() == null || detailInfo.getUrl().length() == 0){
    	  
      }else if(detailInfo.getUrl().contains("http")){
    	  url = detailInfo.getUrl();
      }else{
    	  finish();
      }
      
      MyLog.v(TAG,"url:"+url);
      mWebView.loadUrl(url);
      
      handle.sendEmptyMessageDelayed(1, 10000);
      
	}
	
	private Intent createShareIntent(String message,String url) {
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    // The share text is the title, then the URL in brackets, then a fixed suffix. It is
	    // wrapped in a chooser titled Share.
	    shareIntent.putExtra(Intent.EXTRA_TEXT, message + " [ " + url + " ]，邀请来玩");
	    return Intent.createChooser(shareIntent, "Share");
	}
	
	/**
	 * Example action implementation.
	 */
	private class ExampleAction extends ActionBar.AbstractAction {

	    public ExampleAction() {
	        super(R.drawable.ic_title_export_default);
	    }

	    @Override
	    public void performAction(View view) {
	        Toast.makeText(WebBrowserActivity.this, "Example action", Toast.LENGTH_SHORT).show();
	    }

	}
}
