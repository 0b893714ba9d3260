package com.ralvalor.ngn.model;

/**
 * ConfigureManager.setCodecs takes a plain int rather than these constants.
 */
public enum MEDIA_CODECS {
	MEDIA_CODECS_SPEEX_NB,///<音频标准4NB
	MEDIA_CODECS_H264_MP,///<视频h264标准
	MEDIA_CODECS_VP8,///<视频编码VP8
	MEDIA_CODECS_DEFAULT///<默认编码
}
