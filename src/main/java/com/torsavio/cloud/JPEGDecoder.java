/*
 * Decodes each frame as a complete compressed image with BitmapFactory, keeps the result for
 * snapshots and passes it to the bound callback tagged as a bitmap.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;

import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;

public class JPEGDecoder extends IVideoDecoder {

    private IVideoDataCallback _VideoCallBack = null;
    private int _Channel = -1;
    private Bitmap _LastOutputBitmap = null;
    private BitmapFactory.Options _BitmapOptions = new BitmapFactory.Options();

    public JPEGDecoder(int channel) {
        try {
            do {
                _Channel = channel;
                // Requests full pixel decoding rather than only the image bounds.
                _BitmapOptions.inJustDecodeBounds = false;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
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

    @Override
    public boolean PutFrameData(int channel, byte[] inputBuffer, int size, long timestamp, boolean isKeyFrame){
        try {
            do {
                // A fresh bitmap is decoded for each frame. decodeByteArray returns null for data
                // it cannot decode, and that null is both stored and sent to the callback. The
                // channel and key-frame arguments are ignored; the constructor's channel is
                // reported.
                _LastOutputBitmap = BitmapFactory.decodeByteArray(inputBuffer,0, size);
                if(_VideoCallBack != null) _VideoCallBack.OnDecodedData(_Channel, AVCodec.VCodecID_BITMAP, _LastOutputBitmap, 0, timestamp);
            } while (false);
            return true;
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public Bitmap GetSnapshot() {
        Bitmap out = _LastOutputBitmap;
        if (out == null) return null;
        // Reading the field once into out makes the null check and the lock use the same object;
        // the field itself is read again for the return.
        synchronized (out){
            return _LastOutputBitmap;
        }
    }
}
