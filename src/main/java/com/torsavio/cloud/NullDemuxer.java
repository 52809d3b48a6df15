/*
 * Passes raw audio and video data straight to the bound callbacks without parsing any container.
 * Formats are never detected: the caller supplies them with ForceVideoFormat and ForceAudioFormat,
 * and Reset announces them through the probe callbacks. Callbacks and formats must therefore be
 * set before Reset for that announcement to happen. PushRawData then routes each chunk by its
 * masked type.
 */
package com.torsavio.cloud;

import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;

import org.json.JSONObject;

import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;

@SuppressWarnings({"Duplicates", "RedundantThrows"})
public class NullDemuxer extends IDemuxer {

    private int _Channel = -1;
    private IVideoDataCallback _VideoCallback = null;
    private IAudioDataCallback _AudioCallback = null;
    private String _VCodec = "";
    private int _Width = 0;
    private int _Height = 0;
    private String _ACodec = "";
    private int _SampleRate = 0;
    private int   _AudioCH = 0;
    private int   _Bits = 0;
    private int   _SuggestSize = 0;



    // Marks format detection as unsupported; stream formats come only from the Force methods.
    public NullDemuxer(int channel){
        try {
            do {
                _IsSupportFormatDetect = false;
                _Channel = channel;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void ForceVideoFormat(String codec, int width, int height){
        try {
            do {
                _VCodec = codec;
                _Width  = width;
                _Height = height;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void ForceAudioFormat(String codec, int sample_rate, int channels, int bits, int suggest_buff_size){
        try {
            do {
                _ACodec = codec;
                _SampleRate = sample_rate;
                _AudioCH = channels;
                _Bits = bits;
                _SuggestSize = suggest_buff_size;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void Reset(){
        try {
            do {
                // A probe is sent only when its callback is bound and a codec name is set; an
                // empty codec name means that stream is not announced.
                if((_VideoCallback != null) && (_VCodec.length() > 0)){
                    _VideoCallback.OnProbeVideo(_Channel, _VCodec, _Width, _Height);
                }
                if((_AudioCallback != null) && (_ACodec.length() > 0)){
                    _AudioCallback.OnProbeAudio(_Channel,  _ACodec, _SampleRate, _AudioCH, _Bits, _SuggestSize);
                }
                Tools.Log_2.Print(2, "Reset NullDemuxer Success");
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public boolean PushRawData(int type, byte[] rawdata, int size, long dts){
        // Only the bits under CodecType_MASK decide the route: 0 goes to video, a value equal to
        // the mask goes to audio, and anything else is dropped while still returning true.
        type &= AVCodec.CodecType_MASK;
        try {
            do {
                if(type == 0 ){
                    // Data is forwarded with the masked type, the caller's size and dts, and a
                    // key-frame flag of false.
                    if(_VideoCallback != null) _VideoCallback.OnDemuxData(_Channel,type, rawdata, size, dts, false);
                }
                if(type == AVCodec.CodecType_MASK ){
                    if(_AudioCallback != null) _AudioCallback.OnDemuxData(_Channel,type, rawdata, size, dts, false);
                }
                return true;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }


    @Override
    public boolean BindVideoCallback(IVideoDataCallback callback) {
        try {
            do {
                _VideoCallback = callback;
                return true;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean BindAudioCallback(IAudioDataCallback callback) {
        try {
            do {
                _AudioCallback = callback;
                return true;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    // Both stream-info helpers return null without inspecting any data.
    private JSONObject TryToGetVideoStreamInfo(){
        return null;
    }

    private JSONObject TryToGetAudioStreamInfo(){
        return null;
    }
}
