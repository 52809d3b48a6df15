/*
 * Maps codec names to integer IDs and wraps native FFmpeg and Speex code in two inner classes,
 * which static factories create on one shared enclosing instance. FFMpeg holds native handles for
 * a source, decoder, encoder and destination. Its constructor opens the source. Stream info is
 * parsed from the JSON that the source returns. Packets are read and decoded by passing handles
 * back into native code until Release frees them. Speex holds one native echo-cancellation handle.
 * It either sends playback frames straight to native code or queues them in Java to pair with
 * later captures. Public methods catch exceptions, report them through Tools and return a fallback
 * value.
 */
package com.torsavio.cloud;

import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVCodec {	
	static {
		try {
			// Both libraries load when AVCodec is first initialized. This happens before any
			// FFMpeg or Speex native method can run, because those inner classes need an AVCodec
			// instance to exist.
			System.loadLibrary("ffmpeg3");
			System.loadLibrary("speex3");
		} catch (Exception e) {
			com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}
	
	/**
	 * GetCodecID never returns this base value; it only anchors the video ID range.
	 */
	public final static int VCodecID_FLAG = 0x00;
	public final static int VCodecID_MJPG = 0x01;
	public final static int VCodecID_M4V = 0x02;
	public final static int VCodecID_H264 = 0x03;
	public final static int VCodecID_H265 = 0x04;
	public final static int VCodecID_FLV = 0x05;
	public final static int VCodecID_VP6 = 0x22;
	public final static int VCodecID_VP7 = 0x25;
	public final static int VCodecID_VP8 = 0x26;
	public final static int VCodecID_VP9 = 0x27;
	public final static int VCodecID_IMAGE = 0x70;
	public final static int VCodecID_BITMAP = 0x71;
	public final static int AVCodecID_Unknown = -1;
	/**
	 * Audio IDs are built on this value, so every audio constant is 0x80 or more while the video
	 * IDs, at most 0x71, stay below it. For example, ACodecID_PCM_S16BE is 0x80 + 0x04 = 0x84.
	 */
	public final static int CodecType_MASK = 0x80;
	public final static int ACodecID_FLAG = CodecType_MASK + 0x00;
	public final static int ACodecID_PCM_S8 = ACodecID_FLAG + 0x00;
	public final static int ACodecID_PCM_U8 = ACodecID_FLAG + 0x01;
	public final static int ACodecID_PCM_S8P = ACodecID_FLAG + 0x02;
	public final static int ACodecID_PCM_S16BE = ACodecID_FLAG + 0x04;
	public final static int ACodecID_PCM_S16BEP = ACodecID_FLAG + 0x05;
	public final static int ACodecID_PCM_U16PBE = ACodecID_FLAG + 0x06;
	public final static int ACodecID_PCM_U16PLE = ACodecID_FLAG + 0x07;
	/**
	 * Compressed audio: IDs of their own, apart from the PCM IDs above.
	 */
	public final static int ACodecID_MP3 = ACodecID_FLAG + 0x08;
	public final static int ACodecID_AAC = ACodecID_FLAG + 0x09;
	/**
	 * OGG takes offset 0x03, giving 0x83, which sits between PCM_S8P (0x82) and PCM_S16BE (0x84),
	 * so the IDs do not follow declaration order.
	 */
	public final static int ACodecID_OGG = ACodecID_FLAG + 0x03;
	public final static int ACodecID_AC3 = ACodecID_FLAG + 0x0A;
	
	private static AVCodec sInstance = null;
	static {
		// FFMpeg and Speex are inner classes, so each needs an enclosing AVCodec; this single
		// instance is that enclosing object for every factory call.
		sInstance = new AVCodec();
	}
	
	/**
	 * Matching ignores case because the name is lowercased first, and several aliases share one
	 * ID. For example, "AVC" becomes "avc" and yields VCodecID_H264 (3), while a null, empty or
	 * unknown name yields AVCodecID_Unknown (-1).
	 */
	public static int GetCodecID(String codec) {
		try {
			if (codec == null || codec.length() <= 0) {
				return AVCodecID_Unknown;
			}
			codec = codec.toLowerCase();
			if (codec.equals("mjpg") || codec.equals("mjpeg") || codec.equals("mpjpeg")) {				
				return VCodecID_MJPG;
			} else if (codec.equals("mp4") || codec.equals("m4v") || codec.equals("mpeg4") || codec.equals("divx")) {
				return VCodecID_M4V;
			} else if (codec.equals("h264") || codec.equals("avc")) {
				return VCodecID_H264;	
			} else if (codec.equals("hevc") || codec.equals("h265")) {
				return VCodecID_H265;
			} else if (codec.equals("flv1") || codec.equals("flv")) {
				return VCodecID_FLV;
			} else if (codec.equals("vp6")) {
				return VCodecID_VP6;
			} else if (codec.equals("vp7")) {
				return VCodecID_VP7;	
			} else if (codec.equals("vp8")) {
				return VCodecID_VP8;
			} else if (codec.equals("vp9")) {
				return VCodecID_VP9;
			} else if (codec.equals("pcm_s8")) {
				return ACodecID_PCM_S8;
			} else if (codec.equals("pcm_s8_planar")) {
				return ACodecID_PCM_S8P;
			} else if (codec.equals("pcm_u8") || codec.equals("pcm_8bits")) {
				return ACodecID_PCM_U8;
			} else if (codec.equals("pcm_s16be")) {
				return ACodecID_PCM_S16BE;
			} else if (codec.equals("pcm_s16be_planar")) {
				return ACodecID_PCM_S16BEP;			
			} else if (codec.equals("pcm_u16be") || codec.equals("pcm_16bits")) {
				return ACodecID_PCM_U16PBE;
			} else if (codec.equals("pcm_u16le")) {
				return ACodecID_PCM_U16PLE;		
			} else if (codec.equals("mp3")) {
				return ACodecID_MP3;
			} else if (codec.equals("aac")) {
				return ACodecID_AAC;
			} else if (codec.equals("ogg")) {
				return ACodecID_OGG;			
			} else if (codec.equals("ac3")) {
				return ACodecID_AC3;
			} else {
				return AVCodecID_Unknown;	
			}
		} catch (Exception e) {
			com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		// Reached only when the matching above throws.
		return AVCodecID_Unknown;
	}
	
	public static FFMpeg CreateFFMpeg(String url) {
		try {
			// A retry count of -1 is the same value the one-argument FFMpeg constructor hands to
			// jniCreateSource.
			return sInstance.new FFMpeg(url, -1);
		} catch (Exception e) {
			com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		// Null only when creating the object throws.
		return null;
	}
	
	public static FFMpeg CreateFFMpeg(String url, int retryCount) {
		try {				
			return sInstance.new FFMpeg(url, retryCount);			
		} catch (Exception e) {
			com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return null;
	}
	public static Speex CreateSpeex(int samplesPerFrame, int sampleRate, int minDecayMS) {
		try {				
			return sInstance.new Speex(samplesPerFrame, sampleRate, minDecayMS);			
		} catch (Exception e) {
			com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return null;
	}
	
	public class FFMpeg {
		/**
		 * Native handles where 0 means none. Release frees each nonzero handle and then zeroes all
		 * four, so a second Release or the later finalize frees nothing again.
		 */
		private long _SrcHandle = 0;
		private long _DecoderHandle = 0;
		private long _EncoderHandle = 0;
		private long _DstHandle = 0;
		/**
		 * Lazily filled caches: each support list is fetched once, and the two stream-info objects
		 * are filled together from one native JSON reply.
		 */
		private JSONArray _SupportFormat = null;
		private JSONArray _SupportCodec = null;
		private JSONObject _VideoInfo = null;
		private JSONObject _AudioInfo = null;
		/**
		 * Set by GuessOutputFormat together with the live-streaming, Annex B and global-header
		 * flags that describe the target container.
		 */
		private boolean _isGuestOutputFormat = false;
		private VideoEncodeInfo _VideoEncodeInfo = new  VideoEncodeInfo();
		private boolean _isLiveStreaming = false;
		private boolean _isUsing_AnnexB = false;
		private boolean _isUsing_GlobalHeader = false;
		private String _OutputFormat = "";
		private String _OutputURL = "";
		/**
		 * Creates no native source, so every handle stays 0; PutStreamRawData then returns -1, and
		 * ReadPacket and the payload overload of DecodePacket return 0.
		 */
		public FFMpeg() {}		
		public class VideoEncodeInfo {
			public String _codec = "";
			public int _w = 0;
			public int _h = 0;
			public int _gop = 0;
			public int _bitrate = 0;
			public int _fps = 0;
		}
		
		public FFMpeg(String URL) {
			try {
				// Holding the object's monitor makes construction exclusive with Release, which
				// locks the same object.
				synchronized (this) {
					jniInit();				
					_SrcHandle = jniCreateSource(URL, -1);					
					// A null or empty URL leaves both stream-info caches null until one of the
					// getters is called.
					if (URL != null && URL.length() > 0) {
						GetVideoStreamInfo();						
					}
				}				
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		public FFMpeg(String URL, int retryCount) {
			try {
				// Same steps as the one-argument constructor, but without locking; retryCount goes
				// to native code unchanged.
				jniInit();				
				_SrcHandle = jniCreateSource(URL, retryCount);									
				if (URL != null && URL.length() > 0) {
					GetVideoStreamInfo();						
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		@Override
		protected void finalize() {
			// Frees the native handles on collection if the owner never called Release.
			this.Release();
		}
		
		public void Release() {
			try {
				synchronized (this) {
					if (_SrcHandle != 0) {
						this.jniReleaseObject(_SrcHandle);
					}
					if (_DecoderHandle != 0) {
						this.jniReleaseObject(_DecoderHandle);
					}
					if (_EncoderHandle != 0) {
						this.jniReleaseObject(_EncoderHandle);
					}
					if (_DstHandle != 0) {
						this.jniReleaseObject(_DstHandle);
					}
					// Zeroing after freeing means later guarded calls see no source instead of
					// handing freed handles back to native code.
					_SrcHandle = 0;
					_DecoderHandle = 0;
					_EncoderHandle = 0;
					_DstHandle = 0;
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
				
		public JSONArray GetSupportFormats() {
			try {
				// A null cache means fetch. If parsing throws, the field stays null, null is
				// returned and the next call tries again.
				if (_SupportFormat == null) {
					String result = jniGetSupportFormats();
					_SupportFormat = new JSONArray(result);
					com.torsavio.cloud.Tools.Log_2.Print(2, "FFMpeg support formats : " + _SupportFormat.toString());
				}						
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return _SupportFormat;
		}
		
		public JSONArray GetSupportCodec() {
			try {
				// Same lazy caching and retry-on-failure as GetSupportFormats.
				if (_SupportCodec == null) {
					String result = jniGetSupportCodec();
					_SupportCodec = new JSONArray(result);
					com.torsavio.cloud.Tools.Log_2.Print(2, "FFMpeg support codec : " + _SupportCodec.toString());
				}								
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return _SupportCodec;
		}
		
		public void ForceDecoder(String codec, int codecType, int streamID) {
			try {
				// _SrcHandle is forwarded without a check, so call this only after a source
				// exists.
				jniForceDecoder(_SrcHandle, codec, codecType, streamID);
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		public void SetVideoParserEnable(boolean enable) {
			try {
				jniSetVideoParserEnable(_SrcHandle, enable);
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		public JSONObject GetVideoStreamInfo() {
			try {
				// && binds tighter than ||. While the handle is positive, native code is queried
				// on every call and both caches are refreshed. Otherwise it is queried only on API
				// levels above 29 while no video info is cached.
				if (_SrcHandle > 0 || Build.VERSION.SDK_INT > 29 && _VideoInfo == null) {
					byte[] result = jniGetStreamInfo(_SrcHandle);
					if (result != null) {
						// The reply is UTF-8 JSON. optJSONObject yields null for a missing or
						// non-object "vstream" or "astream", so either cache can end up null.
						JSONObject jResult = new JSONObject(new String(result, "UTF-8"));									
						_VideoInfo = jResult.optJSONObject("vstream");
						_AudioInfo = jResult.optJSONObject("astream");
					}
				}			
				if (_VideoInfo != null) return _VideoInfo;
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return null;
		}
		
		public JSONObject GetAudioStreamInfo() {
			try {		
				// Unlike GetVideoStreamInfo, this queries only while the audio cache is empty and
				// the handle is positive, and the query also replaces the video cache.
				if (_SrcHandle > 0) {
					if (_AudioInfo == null) {
						byte[] result = jniGetStreamInfo(_SrcHandle);
						if (result != null) {
							JSONObject jResult = new JSONObject(new String(result, "UTF-8"));									
							_VideoInfo = jResult.optJSONObject("vstream");
							_AudioInfo = jResult.optJSONObject("astream");
						}
					}					
				}
				if (_AudioInfo != null) return _AudioInfo;
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return null;
		}
		
		/**
		 * Only records container traits. A string starting with "rtsp" or "http" (case-sensitive)
		 * sets live streaming with a global header and no Annex B. A name such as "clip.MP4" is
		 * lowercased to match ".mp4", which sets both flags.
		 */
		public boolean GuessOutputFormat(String outputFormat) {
			try {
				if (outputFormat.startsWith("rtsp") || outputFormat.startsWith("http")) {
					_isLiveStreaming = true;
					_isUsing_GlobalHeader = true;
					_isUsing_AnnexB = false;					
				} else {
					_isLiveStreaming = false;
					if (outputFormat.toLowerCase().endsWith(".avi")) {
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB = true;
					} else if (outputFormat.toLowerCase().endsWith(".mp4")) {
						_isUsing_GlobalHeader = true;
						_isUsing_AnnexB = true;
					} else if (outputFormat.toLowerCase().endsWith(".flv")) {
						_isUsing_GlobalHeader = true;
						_isUsing_AnnexB = false;
					} else if (outputFormat.toLowerCase().endsWith(".h264")) {
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB = true;
					} else if (outputFormat.toLowerCase().endsWith(".bin")) {
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB = true;
					} else {
						// Any other suffix clears both flags but still marks the format as
						// guessed.
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB = false;
					}
				}
				_isGuestOutputFormat = true;
				return true;
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			// Reached when the checks throw, for example on a null outputFormat.
			return false;
		}
		
		public int PutStreamRawData(byte[]data, int dataLen) {
			try {
				if (_SrcHandle != 0) {
					return jniPutStreamRawData(_SrcHandle, data, dataLen);					
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			// -1 means there is no source or the call threw; every other value comes from native
			// code.
			return -1;
		}
		
		/**
		 * Returns a native packet handle, or 0 when there is no source or the call throws;
		 * DecodePacket takes this value as its packet argument.
		 */
		public long ReadPacket(int streamID, boolean isCacheData, boolean isVStream) {
			try {
				if (_SrcHandle != 0) {
					return jniReadPacket(_SrcHandle, streamID, isCacheData, isVStream);					
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}
		
		public int ReadPacketPayload(long handle, long[] info, byte[] payload) {
			try {				
				// As in GetVideoStreamInfo, && groups first. Any positive handle is passed on, and
				// a non-positive one only on API levels above 29 with a non-null payload.
				if (handle > 0 || Build.VERSION.SDK_INT > 29 && payload != null) {				
					return jniReadPacketData(handle, info, payload);
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			// -100 signals that native code was not called or that it threw.
			return -100;
		}
		
		public int DecodePacket(long packet, int[] fInfo, byte[] fData) {
			try {				
				// A packet of 0 makes this method read the next packet itself, using stream -1
				// with both flags false, so callers can decode without reading first.
				if (packet == 0) packet = this.ReadPacket(-1, false, false);				
				// The grouping is again positive source handle OR (API level above 29 AND nonzero
				// packet AND non-null fData).
				if (_SrcHandle > 0 || Build.VERSION.SDK_INT > 29 && packet != 0 && fData != null) {
					return jniDecodePacket(_SrcHandle, packet, fInfo, fData);
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			// 0 is returned both when native code is skipped and on exception.
			return 0;
		}
		
		public int DecodePacket(int codecType, byte[] payload, byte[] fData) {
			try {
				if (_SrcHandle != 0) {
					if (payload != null && fData != null) {
						// The whole payload array is handed over as one packet, because its full
						// length is passed as the size.
						return jniDecodePacket2(_SrcHandle, codecType, payload, payload.length, fData);
					}
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}
		
		private native void jniInit();
		private native long jniCreateSource(String URL, int retryCount);
		private native boolean jniReleaseObject(long handle);
		private native void jniForceDecoder(long srcHandle, String codec, int codecType, int streamID);
		private native void jniSetVideoParserEnable(long srcHandle, boolean enable);
		private native String jniGetSupportFormats();
		private native String jniGetSupportCodec();
		private native byte[] jniGetStreamInfo(long srcHandle); 
		private native int jniGetVideoStreamID(long srcHandle);
		private native int jniGetAudioStreamID(long srcHandle);
		private native int jniPutStreamRawData(long srcHandle, byte[] rawData, int rawDataLen);
		private native long jniReadPacket(long srcHandle, int streamID, boolean isCacheData, boolean isVStream);
		private native int jniReadPacketData(long handle, long[] fInfo, byte[] fPayload);
		private native int jniDecodePacket(long handle, long packet, int[] fInfo, byte[] fData);
		private native int jniDecodePacket2(long handle, int codecType, byte[] payload, int pSize, byte[] fData);
		
		public native String jniTest();
		public native short[] webRtcNsProcess(int nsx_inst, int nBand, short[] inData);
		
	}
		
	public class Speex {		
		/**
		 * Stays -1 until jniInitAudioAEC returns. A result of 0 or more counts as a valid handle,
		 * and the methods below forward the field whatever its value.
		 */
		private int _NativeHandle = -1;
		/**
		 * FIFO of playback frames for the Adv path: PutPlaybackBufferAdv appends to it and
		 * CacelEchoAdv takes the oldest frame.
		 */
		private ArrayList<short[] > _PlaybackBuffer = new ArrayList<short[] >();
		public Speex(int samplesPerFrame, int sampleRate, int minDecayMS) {
			try {
				_NativeHandle = this.jniInitAudioAEC(samplesPerFrame, sampleRate, minDecayMS);
				if (_NativeHandle >= 0) {
					com.torsavio.cloud.Tools.Log_2.Print(2, "Speex  jniInitAudioAEC : true");
				}
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		public void Close() {
			try {
				// Tears down noise suppression before the echo canceller.
				this.jniCancelNoiseDestroy();
				this.jniExitAudioAEC(_NativeHandle);				
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		
		public void CancelNoise(short[] inData) {			
			try {
				this.jniCancelNoisePreprocess(_NativeHandle, inData);
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}			
		}
		
		public int PutPlaybackBuffer(short[] inData) {
			try {
				// Direct path: playback frames go straight to native code, and CancelEcho supplies
				// the captured side.
				return this.jniAudioEchoPlayback(_NativeHandle, inData);
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;	
		}
		
		public int CancelEcho(short[] inData, short[] outData) {
			try {
				int result = this.jniAudioEchoCapture(_NativeHandle, inData, outData);
				// A result of 0 or less copies the input through unchanged. outData must be at
				// least inData.length long, otherwise arraycopy throws and -1 is returned.
				if (result <= 0) {
					System.arraycopy(inData, 0, outData, 0, inData.length);
					com.torsavio.cloud.Tools.Log_2.Print(2, "CacelEcho by pass buffer");					
				}
				return result;
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;	
		}
		
		public int PutPlaybackBufferAdv(short[] inData) {
			try {
				// The array reference itself is queued, so the caller must not overwrite it before
				// CacelEchoAdv consumes it.
				_PlaybackBuffer.add(inData);					
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 1;	
		}
		
		public int CacelEchoAdv(short[] inData, short[] outData) {
			try {
				// Each call consumes exactly one queued playback frame, oldest first. With none
				// queued, the capture is copied to outData and 1 is returned.
				if (_PlaybackBuffer.size() > 0) {
					short[] playbackData = _PlaybackBuffer.get(0);
					_PlaybackBuffer.remove(0);
					return this.jniAudioAECProc(_NativeHandle, inData, playbackData, outData);
				} else {
					System.arraycopy(inData, 0, outData, 0, inData.length);
				}
				return 1;
			} catch (Exception e) {
				com.torsavio.cloud.Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;	
		}
		
		private native int jniInitAudioAEC(int sampleSize, int sampleRate, int minDecayMS);
		private native int jniAudioAECProc(int nHandle, short[] inData, short[] playback, short[] outData);
		private native int jniExitAudioAEC(int nHandle);	
		private native int jniAudioEchoPlayback(int nHandle, short[] playbackData);
		private native int jniAudioEchoCapture(int nHandle, short[]  capturedData, short[]  processedData);	
		private native int jniCancelNoisePreprocess(int nHandle, short[] inData);	
		private native int jniCancelNoiseInit(int sampleSize, int sampleRate);
		private native int jniCancelNoiseDestroy();
	}
	
}
