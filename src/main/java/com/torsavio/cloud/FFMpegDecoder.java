/*
 * Turns frames that an FFMpegDemuxer decodes into Android Bitmaps and passes them to a bound
 * IVideoDataCallback. Reset gives the demuxer this object's byte array as its decode target, so
 * the demuxer's read loop writes pixels into it while holding the lock of its native FFMpeg
 * instance. PutFrameData then takes that same lock and checks whether the last decode succeeded.
 * If it did, it copies the array into a reused ARGB_8888 Bitmap at the demuxer's current size and
 * hands that to the callback with the pts it was given. GetSnapshot returns a copy of the last
 * Bitmap made, and Stop and Close detach the array from the demuxer.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;

import java.nio.ByteBuffer;

import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;
import static com.torsavio.cloud.Tools.Log_2;

public class FFMpegDecoder extends IVideoDecoder
{
    /**
     * Receives each Bitmap; with none bound, PutFrameData builds no Bitmap at all.
     */
    private IVideoDataCallback _VideoCallBack = null;
    private FFMpegDemuxer _FFMpegDemuxer = null;

    /**
     * Last Bitmap handed to the callback; GetBitmap reuses it while the size stays the same, and
     * GetSnapshot copies it.
     */
    private Bitmap _OutputImage = null;
    /**
     * Holds one 1920x1080 frame at 4 bytes per pixel: 1920 * 1080 * 4 = 8294400 bytes. The "* 2 /
     * 2" cancels out. Reset enlarges it for a larger stream.
     */
    private byte[] _OutputBuffer = new byte[1920 * 1080 * 4 * 2 / 2];
    /**
     * Stays -1 until the constructor sets it; with a negative channel PutFrameData does nothing
     * except clear the key-frame wait.
     */
    private int _Channel = -1;
    /**
     * Size of the Bitmap being made; PutFrameData follows the size the demuxer reports whenever it
     * differs.
     */
    private int _Width = 0;
    private int _Height = 0;
    private int _PrevFrameSize = 0;
    private long _PrevFramePTS = 0;
    private long _PrevUpdateFrameTime = System.currentTimeMillis();
    /**
     * While set, PutFrameData rejects frames until one flagged as a key frame arrives.
     */
    private boolean _WaitForKeyFrame = false;

    //==============================================================================
    public FFMpegDecoder(int channel, FFMpegDemuxer ffmpegDemuxer, int width, int height)
    {
        try
        {
            // Inherited flag; this decoder reports no hardware acceleration.
            _IsSupportHWAcc = false;

            this._Channel = channel;

            Reset(ffmpegDemuxer, width, height);
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
    /**
     * Detaches from any previous demuxer and grows the output array if width * height * 4 exceeds
     * it, e.g. 2560x1440 needs 14745600 bytes and replaces the 8294400-byte default. It then gives
     * the array to the new demuxer. Returns false, with no demuxer attached, when the demuxer is
     * null; the constructor ignores the result.
     */
    private boolean Reset(FFMpegDemuxer ffmpegDemuxer, int width, int height)
    {
        try
        {
            this.Stop();

            this._FFMpegDemuxer = ffmpegDemuxer;
            this._Width = width;
            this._Height = height;
            if(width * height * 4 > this._OutputBuffer.length)
                this._OutputBuffer = new byte[width * height * 4];

            if(this._FFMpegDemuxer != null)
            {
                this._FFMpegDemuxer.SetDecodeBuffer(this._OutputBuffer);

                Log_2.Print(2, "Reset decoder OK");
                return true;
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        Log_2.Print(4, "Reset decoder FAIL");
        return false;
    }

    //==============================================================================
    @Override
    public void Stop()
    {
        try
        {
            if(this._FFMpegDemuxer != null)
            {
                // Stops the demuxer writing decoded pixels into this object's array; with no
                // buffer set, the demuxer skips decoding video packets.
                this._FFMpegDemuxer.SetDecodeBuffer(null);

                this._FFMpegDemuxer = null;
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void Close()
    {
        try
        {
            this.Stop();
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public boolean BindCallback(IVideoDataCallback callback)
    {
        try
        {
            this._VideoCallBack = callback;

            return true;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    @Override
    public boolean SetRender(Object surface)
    {
        // Surface rendering is not provided; decoded output leaves only as Bitmaps through the
        // callback.
        return false;
    }

    //==============================================================================
    public boolean WaitForKeyFrame(boolean state)
    {
        try
        {
            // Only sets the flag; the method returns false on every path.
            this._WaitForKeyFrame = state;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean PutFrameData(int id, byte[] data, int size, long pts, boolean isKeyFrame)
    {
        // The frame bytes are only checked for null and size; the pixels come from the array the
        // demuxer decoded into. Returns false only when waiting for a key frame and this frame is
        // not one, or when an exception escapes.
        try
        {
            if(this._Channel >= 0)
            {
                FFMpegDemuxer ffmpegDemuxer = this._FFMpegDemuxer;
                if(ffmpegDemuxer != null && data != null && size > 0)
                {
                    this._PrevFrameSize = size;
                    this._PrevFramePTS = pts;

                    // A rejected frame returns here, before the wait is cleared at the end, so the
                    // wait lasts until a key frame gets through.
                    if (this._WaitForKeyFrame && isKeyFrame == false)
                        return false;

                    if (this._OutputBuffer != null)
                    {
                        // Locks the demuxer's native instance, which the demuxer holds while it
                        // decodes, so the decoded state and pixels are read whole.
                        synchronized(ffmpegDemuxer.GetFFMpeg())
                        {
                            try
                            {
                                // The flag reflects the demuxer's most recent video decode and is
                                // not cleared by reading it, so a later call with no new decode
                                // sends the same pixels again.
                                if(this._FFMpegDemuxer.IsDecodeSuccess())
                                {
                                    // Holds the output array while its pixels are copied into the
                                    // Bitmap.
                                    synchronized(this._OutputBuffer)
                                    {
                                        try
                                        {
                                            if (this._VideoCallBack != null)
                                            {
                                                // Takes the size the demuxer reports after decoding,
                                                // so a mid-stream resolution change yields a Bitmap
                                                // of the new size.
                                                if ((this._FFMpegDemuxer._VideoWidth != this._Width) ||
                                                        (this._FFMpegDemuxer._VideoHeight != this._Height))
                                                {
                                                    this._Width = this._FFMpegDemuxer._VideoWidth;
                                                    this._Height = this._FFMpegDemuxer._VideoHeight;

                                                    Log_2.Print(3, "Resolution changing : " + this._Width + "x" + this._Height);
                                                }

                                                // GetBitmap returns the previous Bitmap when its
                                                // dimensions match, otherwise a new one that
                                                // replaces it.
                                                Bitmap bitmap = this.GetBitmap(this._OutputBuffer, this._Width, this._Height, this._OutputImage);
                                                this._OutputImage = bitmap;
                                                if (bitmap != null)
                                                {
                                                    this._VideoCallBack.OnDecodedData(this._Channel, AVCodec.VCodecID_BITMAP, bitmap, 0, pts);
                                                }
                                            }
                                        }
                                        catch(Exception ex)
                                        {
                                            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                                        }
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                            }
                        }
                    }
                }
            }

            // Also reached when the channel is negative, no demuxer is attached or the data is
            // empty, so those calls clear the wait too.
            this._WaitForKeyFrame = false;
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    //==============================================================================
    public Bitmap GetBitmap(byte[] rgbaData, int width, int height, Bitmap bitmap)
    {
        // Copies rowBytes * height bytes from the start of the array, e.g. 1280x720 ARGB_8888
        // gives 5120 * 720 = 3686400 bytes. If the array is shorter, the copy throws, the
        // exception is logged and the Bitmap comes back without new pixels. A null or empty array
        // returns the passed Bitmap unchanged.
        try
        {
            if (rgbaData != null && rgbaData.length > 0)
            {
                if (null == bitmap || bitmap.getWidth() != width || bitmap.getHeight() != height)
                {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaData, 0,
                        bitmap.getRowBytes() * bitmap.getHeight()));
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return bitmap;
    }

    @Override
    public Bitmap GetSnapshot()
    {
        try
        {
            // Returns null before the first Bitmap is made; otherwise returns a mutable copy, so
            // later frames written into the shared Bitmap do not change what the caller holds.
            if(this._OutputImage != null)
            {
                synchronized(this._OutputImage)
                {
                    return this._OutputImage.copy(this._OutputImage.getConfig(), true);
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }
}
