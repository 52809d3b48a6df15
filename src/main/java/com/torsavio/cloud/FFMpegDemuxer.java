/*
 * Wraps one native FFMpeg instance, opened on a file name or, with an empty name, fed by
 * PushRawData, and splits its packets into audio and video for bound callbacks. A successful
 * stream probe sizes the shared packet array and reports the format through OnProbeVideo or
 * OnProbeAudio. It also starts a background thread that calls ReadFrame about every millisecond;
 * PushRawData also calls ReadFrame once per accepted chunk. ReadFrame holds the FFMpeg object's
 * monitor while it reads a packet, decodes video into the array set by SetDecodeBuffer, and
 * updates the decode flag and video size that FFMpegDecoder reads under the same monitor. Reset
 * releases the old instance and thread before creating new ones.
 */
package com.torsavio.cloud;

import android.os.Build;

import com.torsavio.cloud.AVCodec.FFMpeg;
import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;

import org.json.JSONObject;

import static com.torsavio.cloud.AVCodec.CreateFFMpeg;
import static com.torsavio.cloud.AVCodec.GetCodecID;
import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;
import static com.torsavio.cloud.Tools.Log_2;

public class FFMpegDemuxer extends IDemuxer
{
    /**
     * Created unstarted by Reset; the first successful probe starts it.
     */
    private DemuxThread _DemuxThread = null;
    /**
     * Also serves as the lock for every native call here and for the decode state that
     * FFMpegDecoder reads.
     */
    private FFMpeg _FFMpeg = null;
    private IVideoDataCallback _VideoCallback = null;
    private IAudioDataCallback _AudioCallback = null;
    /**
     * Empty means a live source fed by PushRawData; the no-argument Reset reopens this name.
     */
    private String _FileName = "";

    //===== Video =====------------------------------------------------------------------------
    private JSONObject _VideoInfo = null;
    private int _VideoStreamIndex = -1;
    /**
     * Passed to CreateFFMpeg by Reset.
     */
    private int _MinKeepSize = 0;
    /**
     * Public so the decoder can read them; set by the video probe and updated after each
     * successful decode.
     */
    public int _VideoWidth = 0;
    public int _VideoHeight = 0;
    public int _VideoCodecID = 0;
    /**
     * frame_count * base_den / base_num from the probe, or 0 when base_num is not positive; Reset
     * does not clear it.
     */
    public int _VideoDuration = 0;

    //===== Audio ======-----------------------------------------------------------------------
    private JSONObject _AudioInfo = null;
    private int _AudioStreamIndex = -1;
    private int _AudioSampleRate = 0;
    private int _AudioChannels = 0;
    private int _AudioBits = 0;
    private int _AudioCodecID = 0;

    //===== Else ======------------------------------------------------------------------------
    private long _ForceVideoPTS = 0;
    /**
     * Together with _ForceVideoPTS, holds the last non-negative pts given to PushRawData for that
     * type; every packet read afterwards is stamped with it, or with 0 while it is not positive.
     */
    private long _ForceAudioPTS = 0;
    /**
     * Shared by audio and video; grows to the larger of the two probe sizes and is never shrunk,
     * and Reset keeps it.
     */
    private byte[] _PktBuffer = null;
    /**
     * Owned by FFMpegDecoder; while null, video packets are still passed on but not decoded.
     */
    private byte[] _DecodedBuffer = null;
    /**
     * Result of the last video decode; audio packets leave it unchanged.
     */
    private boolean _IsDecodeSuccess = false;
    private long _PrevReadFrameTime = 0;
    private int _Channel;

    private class DemuxThread extends Thread
    {
        /**
         * Cleared by Release and Reset to end the loop; the loop checks it before each read.
         */
        private FFMpegDemuxer _Demuxer = null;

        @Override
        public void run()
        {
            try
            {
                while (this._Demuxer != null)
                {
                    try
                    {
                        // Paces the loop, and each pass reads at most one packet. An exception in
                        // a pass is dropped so the loop keeps going.
                        Thread.sleep(1);
                        if(this._Demuxer != null)
                        {
                            this._Demuxer.ReadFrame();
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
            catch(Exception ex)
            {
                ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    }

    public FFMpegDemuxer(int channel)
    {
        try
        {
            this._Channel = channel;

            // An empty name opens a live source, and -1 is passed as the minimum keep size.
            this.Reset("", -1);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public FFMpegDemuxer(int channel, int minKeepSize)
    {
        try
        {
            this._Channel = channel;

            this.Reset("", minKeepSize);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public FFMpegDemuxer(int channel, String fileName)
    {
        try
        {
            this._Channel = channel;

            this.Reset(fileName, -1);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void Release()
    {
        try
        {
            if(this._DemuxThread != null)
            {
                // Ends the thread's loop after its current pass.
                this._DemuxThread._Demuxer = null;

                // Waits at most 100 ms. The thread may still be inside ReadFrame; FFMpeg's Release
                // below waits for the lock that ReadFrame holds around the native calls.
                this._DemuxThread.join(100);
            }

            if(this._FFMpeg != null)
            {
                this._FFMpeg.Release();
            }

            this._DemuxThread = null;
            this._FFMpeg = null;
        }
        catch (Exception ex)
        {
            try
            {
                ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            catch (Exception ex2)
            {
                ExceptionMsgPrintOut(ex2, new Object() {}.getClass());
            }
        }
    }

    @Override
    public void Reset()
    {
        try
        {
            // Reopens the same name but passes 0, not the stored minimum keep size.
            this.Reset(this._FileName, 0);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void Reset(String fileName, int minKeepSize)
    {
        try
        {
            // A null name throws here and is logged, and nothing is released.
            Log_2.Print(2, "FFMpegDemuxer Reset : " + (fileName.length() > 0 ? fileName : "Live"));

            // Ends the old thread's loop and frees the old native instance before the new one is
            // created.
            this.Release();

            this._FileName = fileName;
            this._MinKeepSize = minKeepSize;

            // If this returns null, the lock below throws and the earlier stream fields keep their
            // values.
            this._FFMpeg = CreateFFMpeg(fileName, minKeepSize);
            // Locks the new native instance. Until the first probe succeeds, ReadFrame on Android
            // 10 or earlier returns false because the video and audio info are null.
            synchronized (this._FFMpeg)
            {
                try
                {
                    // Clearing the infos makes the next push or bind probe again; the packet
                    // array, decode array and callbacks survive the reset.
                    this._VideoStreamIndex = -1;
                    this._VideoWidth = 0;
                    this._VideoHeight = 0;
                    this._VideoCodecID = 0;

                    this._AudioStreamIndex = -1;
                    this._AudioSampleRate = 0;
                    this._AudioChannels = 0;
                    this._AudioBits = 0;
                    this._AudioCodecID = 0;

                    this._VideoInfo = null;
                    this._AudioInfo = null;

                    this._IsDecodeSuccess = false;

                    if (this._DemuxThread != null)
                    {
                        this._DemuxThread._Demuxer = null;
                    }

                    // Not started here; either probe starts it once a stream is known.
                    this._DemuxThread = new DemuxThread();
                    this._DemuxThread._Demuxer = this;

                    Log_2.Print(2, "Reset FFMpegDemuxer Success");
                }
                catch (Exception ex)
                {
                    ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void ForceVideoFormat(String codecName, int width, int height)
    {
        if(this._FFMpeg == null)
            return;

        try
        {
            // Passes the codec name and size straight to the native instance; before Reset has
            // created one the method returns early.
            this._FFMpeg.ForceDecoder(codecName, width, height);

            Log_2.Print(2, "Force video_2x Format : " + codecName + " -> " + width + "x" + height);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void SetVideoParserEnable(boolean enable)
    {
        if(this._FFMpeg == null)
            return;

        try
        {
            this._FFMpeg.SetVideoParserEnable(enable);

            Log_2.Print(2, "SetVideoParserEnable : " + enable);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public FFMpeg GetFFMpeg()
    {
        // FFMpegDecoder locks the returned object; a different one is returned after each Reset.
        try
        {
            return this._FFMpeg;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    private JSONObject TryToGetVideoStreamInfo()
    {
        // Returns the stream info once the native side reports a positive width and height,
        // otherwise null, so the next push or bind tries again. The width and height fields take
        // the reported values even on failure. The packet array is sized width * height * 4, e.g.
        // 1920x1080 gives 8294400 bytes.
        try
        {
            if(this._FFMpeg == null)
                return null;

            Log_2.Print(2, "TryToGetVideoStreamInfo Start");

            JSONObject info = this._FFMpeg.GetVideoStreamInfo();
            if(info != null)
            {
                this._VideoWidth = info.optInt("width", 0);
                this._VideoHeight = info.optInt("height", 0);
                if(this._VideoWidth > 0 && this._VideoHeight > 0)
                {
                    int bufferSize = this._VideoWidth * this._VideoHeight * 4;

                    String codecName = info.optString("codec", "");
                    int index = info.optInt("index", -1);
                    int frameCount = info.optInt("frame_count", -1);
                    int num = info.optInt("base_num", -1);
                    int den = info.optInt("base_den", -1);

                    if(this._PktBuffer == null || this._PktBuffer.length < bufferSize)
                    {
                        this._PktBuffer = new byte[bufferSize];
                    }

                    // The callback hears of the stream before the thread starts and before the
                    // stream index and codec ID are stored.
                    if(this._VideoCallback != null)
                    {
                        this._VideoCallback.OnProbeVideo(this._Channel, codecName, this._VideoWidth, this._VideoHeight);
                    }

                    // The isAlive check keeps one probe from restarting a thread the other probe
                    // already started.
                    if(this._DemuxThread.isAlive() == false)
                    {
                        this._DemuxThread.start();
                    }

                    this._VideoStreamIndex = index;
                    this._VideoCodecID = GetCodecID(codecName);
                    // Long math keeps the product from overflowing int; e.g. frame_count 300,
                    // base_den 1 and base_num 25 give 12.
                    this._VideoDuration = num > 0 ? (int) ((long) frameCount * den / num) : 0;

                    this._VideoInfo = info;
                    Log_2.Print(2, "Codec : " + this._VideoInfo.toString());
                    Log_2.Print(2, "Codec : " + codecName + " / " + this._VideoStreamIndex + " -> " + this._VideoWidth + "x" + this._VideoHeight);
                    return this._VideoInfo;
                }
            }

            Log_2.Print(2, "TryToGetVideoStreamInfo Fail");
        }
        catch (Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return null;
    }

    private JSONObject TryToGetAudioStreamInfo()
    {
        // Called only from PushRawData for an audio-typed chunk. It needs a positive sample rate,
        // channel count and bit depth, and the stream index defaults to 0, not -1.
        if(this._FFMpeg == null)
            return null;

        try
        {
            JSONObject info = this._FFMpeg.GetAudioStreamInfo();
            if(info != null)
            {
                this._AudioSampleRate = info.optInt("samplerate", 0);
                this._AudioChannels = info.optInt("channels", 0);
                this._AudioBits = info.optInt("bits", 0);
                if(this._AudioSampleRate > 0 && this._AudioChannels > 0 && this._AudioBits > 0)
                {
                    // One second of samples, e.g. 48000 * 2 * 16 / 8 = 192000 bytes.
                    int bufferSize = this._AudioSampleRate * this._AudioChannels * this._AudioBits / 8;

                    String codecName = info.optString("codec", "");
                    this._AudioStreamIndex = info.optInt("index", 0);
                    this._AudioCodecID = GetCodecID(codecName);
                    this._AudioInfo = info;

                    if(this._PktBuffer == null || this._PktBuffer.length < bufferSize)
                    {
                        this._PktBuffer = new byte[bufferSize];
                    }

                    Log_2.Print(2, "Codec : " + codecName + " -> " + this._AudioSampleRate + "/" + this._AudioChannels + "/" + this._AudioBits);

                    // With the same example, the quarter-second size passed to OnProbeAudio is
                    // 48000 bytes.
                    int sampleRate = this._AudioSampleRate;
                    int channels = this._AudioChannels;
                    int bits = this._AudioBits;
                    int bufferSizeIn250ms = (sampleRate * channels * bits / 8) / 4; // buffer size for 250ms

                    if(this._AudioCallback != null)
                    {
                        this._AudioCallback.OnProbeAudio(this._Channel, codecName, sampleRate, channels, bits, bufferSizeIn250ms);
                    }

                    if(this._DemuxThread.isAlive() == false)
                    {
                        this._DemuxThread.start();
                    }

                    return this._AudioInfo;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return null;
    }

    private boolean ReadFrame()
    {
        try
        {
            return this.ReadFrame(false);
        }
        catch (Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    private boolean ReadFrame(boolean force)
    {
        // Returns true once a packet path is taken, even when the payload is empty; returns false
        // when nothing is read or an exception occurs.
        try
        {
            // On Android 11 or later, reads start before any stream is probed; earlier versions
            // wait for a probed stream.
            if (Build.VERSION.SDK_INT > 29) // Android 11 or later
            {
                if(this._FFMpeg == null)
                    return false;
            }
            else
            {
                if(this._FFMpeg == null || (this._VideoInfo == null && this._AudioInfo == null))
                    return false;
            }

            // Java monitors are reentrant, so a callback run below that locks this FFMpeg again on
            // the same thread does not block, while other threads wait until the packet is fully
            // handled.
            synchronized (this._FFMpeg)
            {
                long pktPtr = this._FFMpeg.ReadPacket(0, false, force);
                // On Android 11 or later, the payload read runs even when no packet pointer came
                // back, as long as the packet array exists.
                if(pktPtr > 0 || (Build.VERSION.SDK_INT > 29 && this._PktBuffer != null))
                {
                    // Slot 0 is compared with the stream indexes, and slot 4 is treated as the
                    // key-frame flag.
                    long[] pktInfo = new long[16];
                    int pktSize = this._FFMpeg.ReadPacketPayload(pktPtr, pktInfo, this._PktBuffer);

                    if(pktInfo[4] > 0) Log_2.Print(0, "Key frame : " + pktSize);
                    if(pktSize > 0 && pktInfo[0] == this._AudioStreamIndex && this._AudioCallback != null)
                    {
                        // Audio packets carry the last pushed audio pts rather than a per-packet
                        // time, and are never flagged as key frames.
                        long pts = this._ForceAudioPTS;
                        this._AudioCallback.OnDemuxData(this._Channel, this._AudioCodecID, this._PktBuffer, pktSize, pts > 0 ? pts : 0, false);
                    }

                    // Decoding happens only while a decoder has attached its array, and before the
                    // video callback, so the decode result is in place when that callback runs.
                    if(pktSize > 0 && pktInfo[0] == this._VideoStreamIndex && this._DecodedBuffer != null)
                    {
                        int[] decodedInfo = new int[16];
                        try
                        {
                            if(this._FFMpeg != null)
                            {
                                // The decoder reads this flag and the updated width and height
                                // under the same FFMpeg lock.
                                this._IsDecodeSuccess = (this._FFMpeg.DecodePacket(pktPtr, decodedInfo, this._DecodedBuffer) > 0);
                            }

                            // The decoded size overrides the probe size so the decoder can follow
                            // resolution changes; zero values keep the old size.
                            if(this._IsDecodeSuccess)
                            {
                                int width = decodedInfo[0];
                                if(width > 0) this._VideoWidth = width;

                                int height = decodedInfo[1];
                                if(height > 0) this._VideoHeight = height;
                            }

                            Log_2.Print(0, "IsDecodeSuccess : " + this._IsDecodeSuccess);
                        }
                        catch(Exception ex)
                        {
                            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }

                    if(pktSize > 0 && pktInfo[0] == this._VideoStreamIndex && this._VideoCallback != null)
                    {
                        long pts = this._ForceVideoPTS;
                        this._VideoCallback.OnDemuxData(this._Channel, this._VideoCodecID, this._PktBuffer, pktSize, pts > 0 ? pts : 0, pktInfo[4] > 0);
                    }
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    public boolean SetDecodeBuffer(byte[] buffer)
    {
        // Null detaches the array; ReadFrame then skips decoding and the success flag keeps its
        // last value.
        try
        {
            this._DecodedBuffer = buffer;
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    public boolean IsDecodeSuccess()
    {
        // ReadFrame writes this under the FFMpeg lock, and FFMpegDecoder reads it under the same
        // lock.
        return this._IsDecodeSuccess;
    }

    @Override
    public boolean PushRawData(int type, byte[] data, int size, long pts)
    {
        // Returns false when the native side rejects the chunk, and true once it is accepted,
        // whether or not a packet was read.
        try
        {
            if (this._FFMpeg == null)
                return false;

            synchronized (this._FFMpeg)
            {
                if (this._FFMpeg.PutStreamRawData(data, size) > 0)
                {
                    // A masked type of 0 is video and a type equal to the mask is audio; other
                    // values are pushed and read but probe nothing and set no pts.
                    int streamType = type & AVCodec.CodecType_MASK;
                    if (streamType == 0x00 && this._VideoInfo == null)
                        this._VideoInfo = this.TryToGetVideoStreamInfo();

                    if (streamType == AVCodec.CodecType_MASK && this._AudioInfo == null)
                        this._AudioInfo = this.TryToGetAudioStreamInfo();

                    // A negative pts leaves the previous one in place.
                    if (streamType == 0x00 && pts >= 0)
                        this._ForceVideoPTS = pts;

                    if (streamType == AVCodec.CodecType_MASK && pts >= 0)
                        this._ForceAudioPTS = pts;

                    // Reads one packet on the caller's thread, besides the background loop, while
                    // still holding the lock.
                    this.ReadFrame();
                    return true;
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    @Override
    public boolean BindVideoCallback(IVideoDataCallback videoCallback)
    {
        try
        {
            this._VideoCallback = videoCallback;
            // A file source is probed once someone listens; a live one on its first push.
            if (videoCallback != null && this._FileName.length() > 0 && this._VideoInfo == null)
                this._VideoInfo = this.TryToGetVideoStreamInfo();

            return true;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean BindAudioCallback(IAudioDataCallback audioCallback)
    {
        try
        {
            // Unlike the video bind, no probe runs here; audio is probed only when an audio-typed
            // chunk is pushed.
            this._AudioCallback = audioCallback;

            return true;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }
}
