/*
 * Plays raw PCM frames through a single Android AudioTrack in streaming mode. The constructor
 * stores the format and calls ReInit, which closes any existing track and builds a new one.
 * PutFrameData then writes frames to it in chunks while it plays, SetMute pauses or resumes it,
 * and Close writes a short tail, stops it and releases it. The track and the mute flag are static,
 * so building a second decoder closes the first one's track, and muting one mutes all.
 */
package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class DefaultAudioDecoder extends AbstractObject.IAudioDecoder
{
    /**
     * Shared by every instance; null means no track exists, which PutFrameData and ReInit both
     * test.
     */
    private static AudioTrack _AudioTrack = null;
    private static boolean _IsMute = false;

    private AbstractObject.IAudioDataCallback _AudioCallBack = null;
    private int _SampleRate = 0;
    private int _AudioChannel = 0;
    private int _Bits = 0;
    /**
     * Size in bytes for the track buffer and for each write chunk; ReInit raises it to its own
     * computed size when the suggested one is smaller.
     */
    private int _SuggestSize = 0;

    public DefaultAudioDecoder(int codec_type, int sample_rate, int channel, int bits, int size)
    {
        try
        {
            _SampleRate = sample_rate;
            _AudioChannel = channel;
            _Bits = bits;
            _SuggestSize = size;
            ReInit();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void ReInit()
    {
        try
        {
            // -1 stays when the channel count is not 1 or 2 or the bit depth is not 8 or 16;
            // getMinBufferSize then returns a negative error code, the size below is not positive,
            // and no track is made.
            int iChannelInit = -1;
            int iDataFormatInit = -1;

            Tools.Log_2.Print(2, "DefaultAudioDecoder Init : " + _SampleRate + "/" + _AudioChannel + "/" + _Bits);
            switch (_AudioChannel)
            {
                case 1:
                    iChannelInit = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    iChannelInit = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
            }
            switch (_Bits)
            {
                case 8:
                    iDataFormatInit = AudioFormat.ENCODING_PCM_8BIT;
                    break;
                case 16:
                    iDataFormatInit = AudioFormat.ENCODING_PCM_16BIT;
                    break;
            }
            // 先關閉舊的AudioTrack
            while (_AudioTrack != null)
            {
                // Close sets _AudioTrack to null in its finally block, which is what lets this
                // loop end.
                Close();
                Thread.sleep(1);
            }

            //Number of bytes required to play the audio sample.
            int iNewBufferSize = (2 * AudioTrack.getMinBufferSize(_SampleRate, iChannelInit, iDataFormatInit) * _AudioChannel * _Bits / 8);
            // Example: a minimum of 4096 bytes for 16-bit stereo gives 2 * 4096 * 2 * 16 / 8 =
            // 32768 bytes; the multiplications run before the division, so no fraction is lost
            // here.
            if (iNewBufferSize > 0)
            {
                Tools.Log_2.Print(2, "DefaultAudioDecoder creating ..." + _SampleRate);
                Tools.Log_2.Print(2, "DefaultAudioDecoder buffer size : " + iNewBufferSize + "/" + _SuggestSize);
                if (_SuggestSize < iNewBufferSize)
                    _SuggestSize = iNewBufferSize;

                _AudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        _SampleRate,
                        iChannelInit,
                        iDataFormatInit,
                        _SuggestSize,
                        AudioTrack.MODE_STREAM);
                _AudioTrack.stop();
                _AudioTrack.play();
                Tools.Log_2.Print(2, "DefaultAudioDecoder _AudioTrack play");
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void Close()
    {
        try
        {
            if (_AudioTrack != null)
            {
                // 釋放前先寫入一小段靜音資料
                byte[] silence = {
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128,
                        -128
                };
                // Write, flush, pause and stop run in this order on the live track; any exception
                // skips the rest and goes straight to the release below.
                _AudioTrack.write(silence, 0, silence.length);

                _AudioTrack.flush();
                _AudioTrack.pause();
                _AudioTrack.stop();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        finally
        {
            // A track that failed to initialise throws in pause and stop; it is released all the same.
            if (_AudioTrack != null)
            {
                _AudioTrack.release();
                _AudioTrack = null;
            }
        }
    }

    @Override
    public boolean BindCallback(AbstractObject.IAudioDataCallback callback)
    {
        try
        {
            _AudioCallBack = callback;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    @Override
    public boolean PutFrameData(int frameType, byte[] data, int length, long timestamp, boolean isKeyFrame)
    {
        try
        {
            switch (frameType)
            {
                case AVCodec.ACodecID_PCM_S8:
                case AVCodec.ACodecID_PCM_U8:
                case AVCodec.ACodecID_PCM_S16BE:
                case AVCodec.ACodecID_PCM_S16BEP:
                case AVCodec.ACodecID_PCM_U16PBE:
                case AVCodec.ACodecID_PCM_U16PLE:
                    if (_AudioTrack != null)
                    {
                        // Writes from several threads into the same track are serialised on the
                        // track object; the null test is repeated inside because the static field
                        // can change between the outer test and taking the lock.
                        synchronized (_AudioTrack)
                        {
                            try
                            {
                                // Frames are dropped, yet true is still returned, when the track
                                // is not playing, is muted, or length is zero or less.
                                if (_AudioTrack != null
                                        && length > 0
                                        && _AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                                        && _IsMute == false)
                                {
                                    int iStepSize = _SuggestSize;
                                    // Writes the first length bytes in _SuggestSize chunks.
                                    // flush before each chunk drops any unplayed audio.
                                    for (int i = 0; i < length; i += iStepSize)
                                    {
                                        _AudioTrack.flush();
                                        if (i > 0)
                                            Thread.sleep(1);
                                        // Example: length 10000 with _SuggestSize 4096 writes 4096
                                        // bytes at 0, 4096 at 4096, then 10000 - 8192 = 1808 at
                                        // 8192.
                                        _AudioTrack.write(data, i, (i + iStepSize > length) ? length - i : iStepSize);
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                            }
                        }
                        return true;
                    }
                    else
                        return false;
                // Any other codec id is refused with false without touching the track.
                default:
                    return false;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    @Override
    public boolean SetMute(boolean mute)
    {
        try
        {
            Tools.Log_2.Print(0, "DefaultAudioDecoder AudioTrack SetMute, /" + mute);
            // The static flag is set before the track calls, so PutFrameData drops frames at once;
            // with no track, pause throws and false is returned while the flag stays changed.
            _IsMute = mute;
            _AudioTrack.pause();
            _AudioTrack.flush();
            // Muting stops the track after flushing, and unmuting plays it again, so
            // PutFrameData's PLAYSTATE_PLAYING test matches the mute state.
            if (_IsMute)
                _AudioTrack.stop();
            else
                _AudioTrack.play();
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    @Override
    public boolean IsMute()
    {
        return _IsMute;
    }
}
