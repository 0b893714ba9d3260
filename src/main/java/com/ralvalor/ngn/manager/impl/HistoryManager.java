/*
 * Builds a list of recent calls from the NGN history service. getRecentContact reloads stored
 * history, keeps only audio/video call events, registers this object as an observer of the event
 * list, and turns each event that started within the last lastTime seconds into a HistoryInfo
 * appended to the caller's list. The singleton keeps the engine and history service it fetched at
 * construction.
 */
package com.ralvalor.ngn.manager.impl;

import com.ralvalor.ngn.manager.IHistoryManager;
import com.ralvalor.ngn.model.CALL_TYPE;
import com.ralvalor.ngn.model.HistoryInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnHistoryAVCallEvent;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.INgnHistoryService;

public class HistoryManager implements IHistoryManager,Observer{
	/**
     * NGN引擎实例
     */
	private NgnEngine engine;
	
	/**
     *历史记录服务
     */
	private INgnHistoryService historyService;
	/**
	 * Filtered events from the latest getRecentContact call; each call replaces the list.
	 */
	private List<NgnHistoryEvent> mEvents;
	
	private static HistoryManager gHistoryManagerInstance;
	
	public static synchronized HistoryManager getInstance() {
		if(null == gHistoryManagerInstance) {
       		gHistoryManagerInstance = new HistoryManager();
		}
       return gHistoryManagerInstance;
    }
	
	private HistoryManager() {
		engine= NgnEngine.getInstance();
		historyService= engine.getHistoryService();
	}

	@Override
	public void getRecentContact(List<HistoryInfo> myRecentContact ,long lastTime) {
		historyService.load();
		// Only events accepted by HistoryEventAVFilter are kept, so other history event kinds
		// never reach the conversion below.
		mEvents = historyService.getObservableEvents().filter(new NgnHistoryAVCallEvent.HistoryEventAVFilter());
		historyService.getObservableEvents().addObserver(this);
		for(NgnHistoryEvent tempHistoryEvent : mEvents){
			HistoryInfo hi = getHistoryInfo4Event(tempHistoryEvent,lastTime);
			if(hi != null){
				myRecentContact.add(hi);
			}
		}
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
	}
	
	// lastTime is in seconds; events older than that are skipped
	private HistoryInfo getHistoryInfo4Event(NgnHistoryEvent event,long lastTime){
		long startTime = event.getStartTime();
		// The product is long arithmetic because lastTime is long. For example, lastTime 86400
		// drops any event that started more than 86,400,000 ms (one day) ago.
		if((System.currentTimeMillis()-startTime)>1000*lastTime){
			return null;
		}
		// Only the day is kept, formatted in the device's default time zone.
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(startTime));
		
		
		NgnMediaType mediaType = event.getMediaType();
		CALL_TYPE callType = CALL_TYPE.CALL_TYPE_AUDIO;
		
		// Audio plus video gives VIDEO, audio only gives AUDIO, video only gives LIVE, and neither
		// gives MEETING_VIDEO.
		if (NgnMediaType.isVideoType(mediaType) && NgnMediaType.isAudioType(mediaType)) {
		        callType = CALL_TYPE.CALL_TYPE_VIDEO;
		    } else {
	    	if(NgnMediaType.isAudioType(mediaType)){
	    		callType = CALL_TYPE.CALL_TYPE_AUDIO;
	    	}
			else if(NgnMediaType.isVideoType(mediaType)){
				callType = CALL_TYPE.CALL_TYPE_LIVE;
			}
			else{
				callType = CALL_TYPE.CALL_TYPE_MEETING_VIDEO;
			}
		}
		HistoryInfo historyInfo = new HistoryInfo();
		historyInfo.setmCallType(callType);
		historyInfo.setmDate(dateStr);
		// The display name fills both the number and the user name. User ID and department stay
		// null.
		historyInfo.setmMpNumber(event.getDisplayName());
		historyInfo.setmUserName(event.getDisplayName());
		
		return historyInfo;
	}
}
