/*
 * Advances an ad Gallery on its own. Start schedules a Timer that first waits a delay and then
 * fires at a fixed period. On each tick the timer thread works out the next position and posts it
 * in a Message. A Handler reads the position from the Message and calls setSelection. Stop cancels
 * the timer, and it is safe to call Stop more than once.
 */
package com.elvono.commonUtil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

public class AdvUtil {
	private Context context = null;
	/**
	 * Both values are in seconds, because setTimer multiplies them by 1000. The defaults give the
	 * first switch after 10 s and then one switch every 5 s.
	 */
	private int time = 10;
	private int period = 5;
	
	Timer mAutoTimer = null;//广告自动播放
	/* 广告图位置 */
	protected static final String GALLERY_POS = "gallery_pos";
	/* 广告图自动切换 */
    protected Gallery mImageGallery;
	protected int mCount = 0;
	protected static final int HANDLER_TYPE_LOAD_DATA_MAIN_GALLERY_POS = 0x0009;
	
	public AdvUtil(Context context, Gallery gallery, int count)
	{
		mImageGallery = gallery;
		mCount = count;
		this.context = context;
	}
	
	/* 自动更新广告图 */
	final Handler mAutoGalleryHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			   Bundle bundle;
			   switch(msg.what)
			   {
			   	case HANDLER_TYPE_LOAD_DATA_MAIN_GALLERY_POS:
			   	{
			   		bundle = msg.getData();
			   		int pos = bundle.getInt(GALLERY_POS);
			   		mImageGallery.setSelection(pos);
			   		break;
			   	}
			   	default:break;
			   }
		
		}
	};
	
	public void Start()
	{
		setTimer(time, period, 0); 
	}

	/* 停止自动切换，持有画廊的界面关闭时调用 */
	public void Stop()
	{
		if (mAutoTimer != null) {
			mAutoTimer.cancel();
			mAutoTimer = null;
		}
	}
	
    /***
     * 以一定的频率滚动广告页面
     * @param aDelay
     * @param aPeriod
     * @param aPos
     */
    protected void setTimer(long aDelay, long aPeriod, int aPos) {
        // The old timer is cancelled first, so calling Start again never leaves two timers
        // running.
        if (mAutoTimer != null) {
            mAutoTimer.cancel();
        }
        mAutoTimer = new Timer();
        mAutoTimer.schedule(new TimerTask() {
        	// The position is held by the task and not read from the gallery. Each setTimer call
        	// restarts counting from aPos and ignores any manual scrolling.
        	int gallerypisition = aPos;
            @Override
            public void run() {
            	// The index wraps around. With mCount 3 and a start of 0, the ticks select 1, 2,
            	// 0, 1 and so on. When mCount is 0 or 1, every tick selects 0.
            	if (gallerypisition < mCount-1)	{
            		gallerypisition++;
            	}            	
            	else {
            		gallerypisition = 0;
            	}
            	Message msg = new Message();
            	Bundle date = new Bundle();
            	date.putInt(GALLERY_POS, gallerypisition);
            	msg.setData(date);
            	msg.what = HANDLER_TYPE_LOAD_DATA_MAIN_GALLERY_POS;
            	mAutoGalleryHandler.sendMessage(msg);
            }
        },aDelay*1000, 1000 * aPeriod  );
        
    }

}
