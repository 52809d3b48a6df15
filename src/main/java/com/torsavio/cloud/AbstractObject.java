package com.torsavio.cloud;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base types of the library: callbacks, decoders, demuxers, tunnels and data items. Each nested
 * type is a static abstract class, so it is extended without an enclosing instance.
 */
public class AbstractObject {

    /**
     * Base of every callback. Each instance gets its own _ID, which the client uses to find a
     * callback again when it is removed.
     */
    public static abstract class ICallback {

        private static final AtomicLong _NextID = new AtomicLong(0);

        public final long _ID = _NextID.incrementAndGet();
    }

    /**
     * Video listener. Every method has an empty default, so a listener overrides only what it
     * needs. The results of the boolean methods are not used by the senders.
     */
    public static abstract class IVideoDataCallback extends ICallback {

        protected void OnProbeVideo(int channelId, String format, int srcWidth, int srcHeight) {
        }

        protected boolean OnRawData(int channelId, int dataType, Object rawData, int rawDataLength, long pts) {
            return false;
        }

        protected boolean OnDemuxData(int channelId, int dataType, Object demuxData, int demuxDataLength, long pts, boolean isKeyFrame) {
            return false;
        }

        protected boolean OnDecodedData(int channelId, int dataType, Object decodeData, int decodeDataLength, long pts) {
            return false;
        }

        protected boolean OnError(int channelId, int errorType, String errorMessage) {
            return false;
        }
    }

    /**
     * Audio listener, with the same empty defaults as the video listener.
     */
    public static abstract class IAudioDataCallback extends ICallback {

        protected void OnProbeAudio(int channelId, String format, int sampleRate, int numChannel, int bitFormat, int frameSize) {
        }

        protected boolean OnRawData(int channelId, int dataType, Object rawData, int rawDataLength, long pts) {
            return false;
        }

        protected boolean OnDemuxData(int channelId, int dataType, Object demuxData, int demuxDataLength, long pts, boolean isKeyFrame) {
            return false;
        }

        protected boolean OnDecodedData(int channelId, int dataType, Object decodeData, int decodeDataLength, long pts) {
            return false;
        }

        protected boolean OnError(int channelId, int errorType, String errorMessage) {
            return false;
        }
    }

    /**
     * Video listener that also receives the client's stream observer (see
     * MetaClient.Client.SetStreamObserver) as the first argument.
     */
    public static abstract class IVideoDataCallbackWithObserver extends ICallback {

        protected void OnProbeVideo(Object observer, int channelId, String format, int srcWidth, int srcHeight) {
        }

        protected boolean OnRawData(Object observer, int channelId, int dataType, Object rawData, int rawDataLength, long pts) {
            return false;
        }

        protected boolean OnDemuxData(Object observer, int channelId, int dataType, Object demuxData, int demuxDataLength, long pts, boolean isKeyFrame) {
            return false;
        }

        protected boolean OnDecodedData(Object observer, int channelId, int dataType, Object decodeData, int decodeDataLength, long pts) {
            return false;
        }
    }

    /**
     * Audio listener that also receives the client's stream observer as the first argument.
     */
    public static abstract class IAudioDataCallbackWithObserver extends ICallback {

        protected void OnProbeAudio(Object observer, int channelId, String format, int sampleRate, int numChannel, int bitFormat, int frameSize) {
        }

        protected boolean OnRawData(Object observer, int channelId, int dataType, Object rawData, int rawDataLength, long pts) {
            return false;
        }

        protected boolean OnDecodedData(Object observer, int channelId, int dataType, Object decodeData, int decodeDataLength, long pts) {
            return false;
        }
    }

    /**
     * Command listener handed to a tunnel through ITunnel.BindCommandCallback.
     */
    public static abstract class IJSONObjectCallback extends ICallback {
    }

    /**
     * Receives the result of a firmware update request.
     */
    public static abstract class IFwUpdateCallback extends ICallback {

        public abstract void OnResults(JSONObject result);
    }

    /**
     * Video decoder: takes demuxed frames and hands pictures to its callback.
     */
    public static abstract class IVideoDecoder {

        protected boolean _IsSupportHWAcc = false;

        public abstract boolean BindCallback(IVideoDataCallback callback);

        public abstract boolean PutFrameData(int channelId, byte[] data, int size, long pts, boolean isKeyFrame);

        public abstract Bitmap GetSnapshot();

        public void Start() {
        }

        public void Stop() {
        }

        public void Close() {
        }

        /**
         * Only decoders that draw on a surface accept one.
         */
        public boolean SetRender(Object surface) {
            return false;
        }

        public boolean IsHWDecode() {
            return _IsSupportHWAcc;
        }
    }

    /**
     * Audio decoder: takes demuxed audio and plays it.
     */
    public static abstract class IAudioDecoder {

        public abstract boolean BindCallback(IAudioDataCallback callback);

        public abstract boolean PutFrameData(int frameType, byte[] data, int length, long pts, boolean isKeyFrame);

        public abstract boolean SetMute(boolean mute);

        public abstract boolean IsMute();

        public abstract void Close();

        public void Start() {
        }
    }

    /**
     * Demuxer: takes raw stream data and hands demuxed frames to its callbacks.
     */
    public static abstract class IDemuxer {

        /**
         * True when the demuxer finds the video format by itself. When false, the client passes
         * the probed format on through ForceVideoFormat and ForceAudioFormat.
         */
        public boolean _IsSupportFormatDetect = true;

        public abstract boolean PushRawData(int type, byte[] data, int size, long pts);

        public abstract void Reset();

        public abstract boolean BindVideoCallback(IVideoDataCallback callback);

        public abstract boolean BindAudioCallback(IAudioDataCallback callback);

        public abstract void ForceVideoFormat(String codec, int width, int height);

        public void ForceAudioFormat(String codec, int sampleRate, int channels, int bits, int frameSize) {
        }

        public void Release() {
        }
    }

    /**
     * Transport that delivers a device's raw stream data to the bound callbacks. The stream
     * methods below succeed without doing anything, for tunnels that stream as soon as they start.
     */
    public static abstract class ITunnel {

        private boolean _IsAVSyncEnable = false;

        protected IJSONObjectCallback _CommandJSONCallback = null;

        public abstract boolean BindVideoCallback(IVideoDataCallback callback);

        public abstract boolean BindAudioCallback(IAudioDataCallback callback);

        public abstract boolean Start();

        public abstract boolean Stop();

        public boolean Release() {
            return Stop();
        }

        public boolean IsAlive() {
            return false;
        }

        public Object GetBindingObject() {
            return null;
        }

        public boolean StartStream(int channelId, boolean videoEnable, boolean audioEnable) {
            return true;
        }

        public boolean StartStream(int channelId) {
            return StartStream(channelId, true, false);
        }

        public boolean StartVideoStreamOnly(int channelId, boolean stopBeforeStart) {
            return StartStream(channelId, stopBeforeStart, false);
        }

        public boolean StopStream(int channelId) {
            return true;
        }

        public boolean SetAVSync(boolean enable) {
            _IsAVSyncEnable = enable;
            return true;
        }

        public boolean GetAVSync() {
            return _IsAVSyncEnable;
        }

        public boolean SendCommand(int cmdID, String cmdStr) {
            return false;
        }

        public boolean SendCommand(int cmdID, byte[] cmdData) {
            return false;
        }

        public boolean BindCommandCallback(IJSONObjectCallback callback) {
            _CommandJSONCallback = callback;
            return true;
        }
    }

    /**
     * An item kept by DataManager and saved as JSON.
     */
    public static abstract class IDataItem {

        public abstract boolean Equals(IDataItem item);

        public abstract boolean IsEmpty();

        public abstract boolean Assign(IDataItem item);

        public abstract boolean LoadFromJSONObject(JSONObject item);

        public abstract JSONObject ToJSONObject();
    }
}
