/*
 * Declares a settings contract of paired getters and setters: video quality, media encryption, a
 * NetEq flag, single-connect mode, text values keyed by a basic-info type, a sample rate for each
 * media type, and codecs held as one int.
 */
package com.ralvalor.ngn.manager;

import com.ralvalor.ngn.model.BASIC_INFO_TYPE;
import com.ralvalor.ngn.model.MEDIA_SAMPLE_RATE;
import com.ralvalor.ngn.model.MEDIA_TYPE;
import com.ralvalor.ngn.model.VIDEO_QUALITY_TYPE;

public interface IConfigureManager {
    
    public VIDEO_QUALITY_TYPE getVideoQuality();
    public void setVideoQuality(VIDEO_QUALITY_TYPE type);
    
    public void encryptMedia(boolean enable);
    
    public boolean isUseNetEq();
    public void setNetEq(boolean enable);
    
    public boolean isSingleConnect();
    public void setSingleConnect(boolean enable);

    public void setBasicInfo(BASIC_INFO_TYPE type, String value);
    
    public MEDIA_SAMPLE_RATE getSampleRate(MEDIA_TYPE type);
    public void setSampleRate(MEDIA_SAMPLE_RATE rate, MEDIA_TYPE type);

    public int getCodecs();
    public void setCodecs(int codedc);
}
