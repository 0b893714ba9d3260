package com.ralvalor.ngn.manager.impl;

import com.ralvalor.ngn.manager.IConfigureManager;
import com.ralvalor.ngn.model.BASIC_INFO_TYPE;
import com.ralvalor.ngn.model.MEDIA_SAMPLE_RATE;
import com.ralvalor.ngn.model.MEDIA_TYPE;
import com.ralvalor.ngn.model.VIDEO_QUALITY_TYPE;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnProxyAudioProducer;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;

/**
 * 配置管理类
 */
public class ConfigureManager implements IConfigureManager {
	
	/**
     * NGN引擎实例
     */
    private NgnEngine mEngine;

    /**
     * 本地配置管理实例
     */
    private INgnConfigurationService mConfigurationService;
    private static ConfigureManager gConfigureManagerInstance;
    
    /**
     * Created lazily under the class lock. The engine and configuration service are captured once
     * here and never refreshed.
     */
    public static synchronized ConfigureManager getInstance() {
        if(null == gConfigureManagerInstance) {
        	gConfigureManagerInstance = new ConfigureManager();
	    }
        return gConfigureManagerInstance;
	}
    
    private ConfigureManager() {
      mEngine= NgnEngine.getInstance();
      mConfigurationService= mEngine.getConfigurationService();
	}

	/**
     * <p>方法名称: setVideoQuality|描述: 设置视频质量类型</p>
     * @param videoQT 视频质量类型：视频高清\视频流畅
     */
    @Override
    public void setVideoQuality(VIDEO_QUALITY_TYPE videoQT) {
    	// hvga is the fallback, so any quality value not matched below stores the smooth size.
    	String videoQos = tmedia_pref_video_size_t.tmedia_pref_video_size_hvga
				.toString();

		switch (videoQT) {
		case VIDEO_QULITY_HIGH_DEFINITION:
			videoQos = tmedia_pref_video_size_t.tmedia_pref_video_size_720p
					.toString();
			// 频道评价
			// 1080p
			// 720p
			// cif
			// hvga
			// 270P <- 272P and 360P
			// qcif
			break;
		case VIDEO_QULITY_SMOOTH:
			videoQos = tmedia_pref_video_size_t.tmedia_pref_video_size_hvga
					.toString();
			break;
		default:
			break;
		}
		// The same string goes to both the native default and the stored preference, so
		// getVideoQuality must compare against the same toString() values.
		tmedia_pref_video_size_t value = tmedia_pref_video_size_t
				.valueOf(videoQos);
		// 设置MediaSessionMgr标记
		MediaSessionMgr.defaultsSetPrefVideoSize(value);
		// 设置本地数据标记
		mConfigurationService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, videoQos);
		// Commit so the stored size survives a restart. The native default above applies only to
		// the running process.
		mConfigurationService.commit();
    }

    /**
     * <p>方法名称: getVideoQuality|描述: 获取视频质量类型</p>
     * @return 获取视频质量类型
     */
    @Override
    public VIDEO_QUALITY_TYPE getVideoQuality() {
        // Any stored size other than hvga or 720p, such as cif, is reported as smooth.
        VIDEO_QUALITY_TYPE vqt = VIDEO_QUALITY_TYPE.VIDEO_QULITY_SMOOTH;

		String videoSize = mConfigurationService.getString(
				NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
				NgnConfigurationEntry.DEFAULT_QOS_PREF_VIDEO_SIZE);

		if (videoSize.equals(tmedia_pref_video_size_t.tmedia_pref_video_size_hvga
				.toString())) {
			// smooth
			vqt = VIDEO_QUALITY_TYPE.VIDEO_QULITY_SMOOTH;
		} else if (videoSize.equals(tmedia_pref_video_size_t.tmedia_pref_video_size_720p
				.toString())) {
			// HD
			vqt = VIDEO_QUALITY_TYPE.VIDEO_QULITY_HIGH_DEFINITION;
		}
		return vqt;
    }

    /**
     * <p>方法名称: setCodecs|描述: 设置编码</p>
     * @param mediaCodecs 音视频编码类型
     */
    @Override
    public void setCodecs(int mediaCodecs) {
    	// This is passed straight to SipStack and is not written to the configuration service,
    	// unlike the video size.
    	SipStack.setCodecs_2(mediaCodecs);
    }

    /**
     * <p>方法名称: getCodecs|描述: 获取编码</p>
     * @return 获取音视频编码类型
     */
   @Override
    public int getCodecs() {
    	return 0;
    }

    /**
     * <p>方法名称: setSingleConnect|描述: 设置音频连接</p>
     * @param isSingleConnect 是否时音频连接，0表示正常的TCP连接，1表示单键TCP连接
     */
    @Override
    public void setSingleConnect(boolean isSingleConnect) {
    	// This is passed straight to SipStack, which also answers isSingleConnect; nothing is
    	// stored locally.
    	SipStack.setSingleConnect(isSingleConnect);  
    }

    /**
     * <p>方法名称: isSingleConnect|描述: 判断是否嗲用获取TCP连接</p>
     * @return 是否时音频连接，0表示正常的TCP连接，1表示单键TCP连接
     */
    @Override
    public boolean isSingleConnect() {
    	return SipStack.getSingleConnect();
    }

    /**
     * <p>方法名称: setNetEq|描述: 设置NetEq</p>
     * @param isUseNetEq 否设置NetEq
     */
    @Override
    public void setNetEq(boolean isUseNetEq) {
    	NgnAVSession.setUseWebRtcNetEq(isUseNetEq);
    }

    /**
     * <p>方法名称: isUseNetEq|描述: 是否设置NetEq</p>
     * @return 是否使用NetEq
     */
    @Override
    public boolean isUseNetEq() {
    	// Reads the static flag on NgnProxyAudioProducer rather than a value kept by this class.
    	return NgnProxyAudioProducer.USE_WEBRTC_NET_EQ;
    }

    /**
     * <p>方法名称: setSampleRate|描述: 设置采样率</p>
     * @param sampleRateLevel 采样率等级，包括最低级、中级、最高级
     * @param mediaType 媒体类型，音频、视频
     */
    @Override
    public void setSampleRate(MEDIA_SAMPLE_RATE sampleRateLevel,
			MEDIA_TYPE mediaType) {
		// An audio request leaves the video motion rank alone. Video maps LOW/MEDIUM/HIGH to
		// 1/2/3, and rank 4 is never chosen.
		int scale_rank = 1;// 1:low, 2:medium, 3:high, 4:ultra

		if (mediaType != MEDIA_TYPE.MEDIA_TYPE_AUDIO) {
			switch (sampleRateLevel) {
			case MEDIA_SAMPLE_RATE_LOW:
				scale_rank = 1;
				break;
			case MEDIA_SAMPLE_RATE_MEDIUM:
				scale_rank = 2;
				break;
			case MEDIA_SAMPLE_RATE_HIGH:
				scale_rank = 3;
				break;
			default:
				break;
			}

			MediaSessionMgr.defaultsSetVideoMotionRank(scale_rank);
		}

	}

    /**
     * <p>方法名称: getSampleRate|描述: 获取采样率等级</p>
     * @param mediaType 媒体类型，音频、视频
     * @return 获取采样率等级，最低级、中级、最高级
     */
    @Override
    public MEDIA_SAMPLE_RATE getSampleRate(MEDIA_TYPE mediaType) {
        return null;
    }

    /**
     * <p>方法名称: encryptMedia|描述: 加密解密对外的接口</p>
     * @param isEncrypt 是否加密
     */
    @Override
    public void encryptMedia(boolean isEncrypt) {

    }

    @Override
    public void setBasicInfo(BASIC_INFO_TYPE basicInfoType, String value) {
    	///TODO 存储到本地配置中
    	switch(basicInfoType)
    	{
    	case BASIC_INFO_IP:
    		break;
    	case BASIC_INFO_PORT:
    		break;
    	case BASIC_INFO_DOMAIN:
    		break;
    	}
    }
}
