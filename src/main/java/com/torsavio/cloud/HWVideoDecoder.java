/*
 * Decodes compressed MPEG-4, H.264 or H.265 frames with an Android MediaCodec. Each frame is
 * either rendered straight to a Surface or, when there is no surface, converted to an ARGB Bitmap.
 * The constructor maps the codec id to a MIME type and calls Reset, which builds, configures and
 * starts the codec; SetRender later rebuilds it for a new surface from the stored format.
 * PutFrameData queues one frame, then drains every ready output buffer. In bitmap mode it repacks
 * the YUV planes into NV21, converts them through GetBitmap into the reused _OutputImage and hands
 * that bitmap to the bound callback. Close stops and releases the codec.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;

import java.nio.ByteBuffer;

import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;

@SuppressWarnings("Duplicates")
public class HWVideoDecoder extends IVideoDecoder {

    /**
     * Codec-specific data for MPEG-4 streams; Reset overwrites indices 23 through 28 in place
     * before wrapping it, so its contents follow the width and height of the latest Reset.
     */
    byte[] _MPEG4_CSD_0 = new byte[] {
            0x00, 0x00, 0x01, (byte)0xB0, 0x03, 0x00, 0x00, 0x01, (byte)0xB5, 0x09,
            0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x20, 0x00, (byte)0xC4,
            (byte)0x88, (byte)0xBA, (byte)0x98, 0x50, 0x00, 0x40, 0x01, 0x44, 0x3F
    };

    private IVideoDataCallback _VideoCallBack = null;
    private int _Channel = -1;
    private MediaFormat _Format = null;
    private Activity _Activity = null;
    private Surface _Surface = null;
    private MediaCodec _HWDecoder = null;
    /**
     * Reused by every dequeueOutputBuffer call; its size field is read right after a dequeue to
     * skip empty outputs.
     */
    private MediaCodec.BufferInfo _BufferInfo = new MediaCodec.BufferInfo();

    /**
     * The RenderScript context, intrinsic and both allocations are created together on the first
     * GetBitmap call, sized to that call's width and height, and are not rebuilt afterwards, so
     * later frames must keep those dimensions.
     */
    private RenderScript _RenderScript = null;
    private ScriptIntrinsicYuvToRGB _YUV2RGBIntrinsic = null;
    private Allocation _AllocationIn = null;
    private Allocation _AllocationOut = null;
    /**
     * NV21 staging buffer of width*height*3/2 bytes, reallocated only when that length changes;
     * 640x480 needs 460800 bytes.
     */
    private byte [] _LastOutputBuffer = null;
    /**
     * Shared with the callback and GetSnapshot; once it exists, GetBitmap writes each new frame
     * into this same object.
     */
    private Bitmap _OutputImage = null;
    private int _Width = 0;
    private int _Height = 0;

    private long _PrevUpdateFrameTime = System.currentTimeMillis();
    /**
     * While set, PutFrameData refuses non-key frames; a call that reaches the end of PutFrameData
     * clears it.
     */
    private boolean _WaitForKeyFrame = false;

    /**
     * An unrecognised codec_id leaves the MIME type empty, so createDecoderByType in Reset throws,
     * the error is logged and _HWDecoder stays null; later PutFrameData calls then return without
     * decoding.
     */
    public HWVideoDecoder(Activity activity, Surface surface, int channel, int codec_id, int width, int height) {
        try {
            do {
                _IsSupportHWAcc = true;
                _Channel = channel;
                String codecName  = "";

                switch (codec_id) {
                    case AVCodec.VCodecID_M4V:
                        codecName = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                        break;
                    case AVCodec.VCodecID_H264:
                        codecName = MediaFormat.MIMETYPE_VIDEO_AVC;
                        break;
                    case AVCodec.VCodecID_H265:
                        codecName = MediaFormat.MIMETYPE_VIDEO_HEVC;
                        break;
                    default:
                        break;
                }
                Reset(activity, surface, codecName, width, height);
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void Close() {
        try {
            do {
                // Flush, stop and release run in that order, and nulling the field lets Reset and
                // PutFrameData see that no codec is live.
                if (_HWDecoder != null) {
                    _HWDecoder.flush();
                    _HWDecoder.stop();
                    _HWDecoder.release();
                    _HWDecoder = null;
                }
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Returns true only after configure and start succeed; any exception, such as an invalid MIME
     * type, is logged and yields false. An existing codec is closed first so only one instance is
     * held.
     */
    private boolean Reset(Activity activity, Surface surface, String codec, int width, int height) {
        try {
            do {
                if (_HWDecoder != null) Close();
                _HWDecoder = MediaCodec.createDecoderByType(codec);
                if (_HWDecoder == null) {
                    break;
                }
                _Activity = activity;
                _Surface = surface;
                _Format = MediaFormat.createVideoFormat(codec, width, height);
                if (codec.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)) {
                    // patch the frame size into the MPEG-4 VOL header
                    _MPEG4_CSD_0[23] =  (byte) ((_MPEG4_CSD_0[23] & 0xF0) | ((width >> 9 ) & 0xFF));
                    _MPEG4_CSD_0[24] =  (byte) ((_MPEG4_CSD_0[24] & 0x00) | ((width >> 1) & 0xFF));
                    // For 640x480, byte 23 takes 640>>9 = 1, byte 24 takes (640>>1)&0xFF = 64, and
                    // byte 25 ORs (640<<7)&0xFF = 0 and 480>>7 = 3 onto its kept 0x40 bit; the AND
                    // masks keep the bits the shifted values do not replace.
                    _MPEG4_CSD_0[25] =  (byte) ((_MPEG4_CSD_0[25] & 0x40) | ((width << 7) & 0xFF)
                                                                          | ((height >> 7) & 0xFF));
                    _MPEG4_CSD_0[26] =  (byte) ((_MPEG4_CSD_0[26] & 0x01) | ((height << 1) & 0xFF));
                    _MPEG4_CSD_0[27] =  (byte) 0x49;
                    _MPEG4_CSD_0[28] =  (byte) 0x0F;
                    // ByteBuffer.wrap is backed by the field's array, so the format sees the bytes
                    // just patched.
                    _Format.setByteBuffer("csd-0", ByteBuffer.wrap(_MPEG4_CSD_0));
                }
                if (_Format == null) {
                    break;
                }
                // With a surface the codec renders to it; without one, frames take the bitmap
                // path in PutFrameData.
                _Width = width;
                _Height = height;
                // YUV420Flexible is requested; PutFrameData reads its planes into the NV21 that
                // the RenderScript conversion in GetBitmap takes.
                _Format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // With a null surface, decoded outputs are readable through getOutputImage; with a
                // surface, they are drawn when released with render set to true.
                _HWDecoder.configure(_Format, _Surface, null, 0);
                _HWDecoder.start();
                Tools.Log_2.Print(2, "HWVideoDecoder reset OK");
                return true;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean SetRender(Object surface) {
        // A null surface is rejected before touching the codec. Otherwise the codec is rebuilt
        // with the MIME type, width and height read back from _Format, so the settings of the last
        // Reset carry over. If no codec was ever created, locking on the null _HWDecoder throws,
        // and the call logs the error and returns false.
        if(surface == null) return false;
        try {
            do {
                synchronized (_HWDecoder) {
                    _Surface = (Surface) surface;
                    return Reset(_Activity, _Surface, _Format.getString(MediaFormat.KEY_MIME),  _Format.getInteger(MediaFormat.KEY_WIDTH),  _Format.getInteger(MediaFormat.KEY_HEIGHT));
                }
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean BindCallback(IVideoDataCallback callback) {
        try {
            do {
                _VideoCallBack = callback;
                return true;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Sets the key-frame gate checked near the start of PutFrameData.
     */
    public boolean WaitForKeyFrame(boolean waitForKey)
    {
        try {
            _WaitForKeyFrame = waitForKey;
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean PutFrameData(int channel, byte[] inputBuffer, int size, long timestamp, boolean isKeyFrame){
        try {
            do {
                // A missing codec, null buffer or non-positive size breaks out to the end, which
                // clears the key-frame gate and returns true without decoding.
                if (_HWDecoder == null) break;
                if(inputBuffer == null) break;
                if(size <= 0) break;
                if(isKeyFrame) Tools.Log_2.Print(0, "PutFrameData :  key frame -> " + size);
                // Non-key frames are refused while waiting, and the gate stays set.
                if(_WaitForKeyFrame && !isKeyFrame) return false;
                int inIndex = -1;
                boolean dropped = false;
                try {
                    // A timeout of 0 only polls, so a busy codec gives no index rather than
                    // blocking the caller.
                    inIndex = _HWDecoder.dequeueInputBuffer(0);
                } catch (Exception ie) {
                    inIndex = -1;
                }
                do {
                    if (inIndex < 0) break;
                    try {
                        ByteBuffer buf = _HWDecoder.getInputBuffer(inIndex);
                        buf.clear();
                        buf.put(inputBuffer, 0, size);
                        int flags = 0;
                        // The presentation time is queued as 0 with no flags; the caller's
                        // timestamp is used only for the callback.
                        _HWDecoder.queueInputBuffer(inIndex, 0, size, 0, flags);
                    } catch (Exception qe) {
                        // a frame that cannot be queued is dropped, and its buffer handed back empty
                        try {
                            _HWDecoder.queueInputBuffer(inIndex, 0, 0, 0, 0);
                        } catch (Exception e) {
                        }
                        dropped = true;
                    }
                } while (false);
                // With no input buffer the output side is not drained either, and the caller sees
                // false.
                if (inIndex < 0) {
                    return false;
                }
                while (true) {
                    // Waits up to 1000 microseconds per output, and the loop keeps draining until
                    // nothing is ready, so one input can yield several frames or none.
                    int outIndex = _HWDecoder.dequeueOutputBuffer(_BufferInfo, 1000L);
                    // Any negative index, including the info codes for format or buffer changes,
                    // ends the loop through the else branch.
                    if (outIndex >= 0) {
                        if (_Surface == null) {
                            Image image = _HWDecoder.getOutputImage(outIndex);
                            do {
                                if(image == null) break;
                                // Outputs with no payload are released without conversion.
                                if (_BufferInfo.size <= 0) break;
                                if ((_LastOutputBuffer == null) || (_LastOutputBuffer.length != _Width * _Height * 3 / 2)) {
                                    _LastOutputBuffer = new byte[_Width * _Height * 3 / 2];
                                }
                                // The flexible YUV planes are copied, row and pixel strides
                                // skipped, into NV21: the Y plane, then V and U interleaved.
                                Image.Plane[] planes = image.getPlanes();
                                // Copying is bounded by the smaller of the configured and actual
                                // sizes while offsets still use _Width, so a smaller image leaves
                                // the rest of the buffer holding an earlier frame's bytes.
                                int w = Math.min(_Width, image.getWidth()), h = Math.min(_Height, image.getHeight());
                                for (int p = 0; p < 3; p++) {
                                    ByteBuffer plane = planes[p].getBuffer();
                                    // Plane 0 is full resolution; for planes 1 and 2 the shift of
                                    // 1 halves both loop bounds.
                                    int rowStride = planes[p].getRowStride(), pixelStride = planes[p].getPixelStride(), shift = p == 0 ? 0 : 1;
                                    // For 640x480, the plane-1 sample at x=2, y=1 lands at 307200
                                    // + 640 + 4 + 1 = 307845, and the plane-2 sample at the same
                                    // position lands one byte earlier.
                                    for (int y = 0; y < h >> shift; y++)
                                        for (int x = 0; x < w >> shift; x++)
                                            _LastOutputBuffer[p == 0 ? y * _Width + x : _Width * _Height + y * _Width + 2 * x + (p == 1 ? 1 : 0)]
                                                    = plane.get(y * rowStride + x * pixelStride);
                                }
                                // Passing _OutputImage lets GetBitmap reuse it; only the first
                                // call creates a bitmap, which is then kept.
                                Bitmap bmp = GetBitmap(_LastOutputBuffer, _Width, _Height, _OutputImage);
                                if(_OutputImage == null){
                                    _OutputImage = bmp;
                                }
                            } while (false);
                            // Released without rendering, since the pixels were already copied
                            // out.
                            _HWDecoder.releaseOutputBuffer(outIndex, false);
                        }else {
                            synchronized (_Surface){
                                // Render true sends the frame to the configured surface; this is
                                // done while holding the surface's lock.
                                _HWDecoder.releaseOutputBuffer(outIndex, true);
                            }
                        }
                    }else {
                        // Runs once per call, after the drain. The callback therefore gets the
                        // latest bitmap even when this call produced no new frame.
                        do {
                            if (_Surface != null) break;
                            if (_VideoCallBack == null) break;
                            if (_OutputImage == null) break;
                            // The bitmap goes to the callback with VCodecID_BITMAP as the data type.
                            _VideoCallBack.OnDecodedData(_Channel, AVCodec.VCodecID_BITMAP, _OutputImage, 0, timestamp);
                        } while (false);
                        break;
                    }
                }
                // A dropped input still lets pending output drain, but the call reports false and
                // the gate stays set.
                if (dropped) return false;
            } while (false);
            _WaitForKeyFrame = false;
            return true;
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Converts an NV21 buffer to ARGB with ScriptIntrinsicYuvToRGB, writing into outBmp or into a
     * new ARGB_8888 bitmap when outBmp is null. A null or empty input returns outBmp unchanged,
     * and on any exception the error is logged and outBmp is returned as it stands.
     */
    public Bitmap GetBitmap(byte[] inBuffer, int width, int height, Bitmap outBmp){
        try {
            do {
                if ((inBuffer == null) || (inBuffer.length <= 0))break;
                if(_RenderScript == null) {
                    _RenderScript = RenderScript.create(_Activity);
                    _YUV2RGBIntrinsic = ScriptIntrinsicYuvToRGB.create(_RenderScript, Element.U8_4(_RenderScript));

                    Type.Builder yBuilder = new Type.Builder(_RenderScript, Element.U8(_RenderScript))
                            .setX(width)
                            .setY(height)
                            .setYuvFormat(android.graphics.ImageFormat.NV21);
                    Type.Builder rgbBuilder = new Type.Builder(_RenderScript, Element.RGBA_8888(_RenderScript))
                            .setX(width)
                            .setY(height);
                    _AllocationIn = Allocation.createTyped(_RenderScript, yBuilder.create(), Allocation.USAGE_SCRIPT);
                    _AllocationOut = Allocation.createTyped(_RenderScript, rgbBuilder.create(), Allocation.USAGE_SCRIPT);

                }
                // The buffer must match the NV21 allocation made on the first call,
                // width*height*3/2 bytes for that call's size.
                _AllocationIn.copyFrom(inBuffer);
                _YUV2RGBIntrinsic.setInput(_AllocationIn);
                _YUV2RGBIntrinsic.forEach(_AllocationOut);
                if(outBmp == null) outBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                _AllocationOut.copyTo(outBmp);
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return outBmp;
    }

    /**
     * Treats inBuffer as raw RGB_565 pixels, two bytes each; a new bitmap of that config is
     * created when outBmp is null, and 320x240 needs 153600 bytes.
     */
    public Bitmap GetBitmap2(byte[] inBuffer, int width, int height, Bitmap outBmp){
        try {
            do {
                if ((inBuffer == null) || (inBuffer.length <= 0))break;
                if(outBmp == null) outBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                ByteBuffer pixelBuffer = ByteBuffer.wrap(inBuffer);
                outBmp.copyPixelsFromBuffer(pixelBuffer);
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return outBmp;
    }

    @Override
    public Bitmap GetSnapshot() {
        // Returns the same bitmap object that later frames are written into, not a copy; the lock
        // is held only for the return.
        if(_OutputImage != null){
            synchronized (_OutputImage){
                return _OutputImage;
            }
        }
        return null;
    }
}
