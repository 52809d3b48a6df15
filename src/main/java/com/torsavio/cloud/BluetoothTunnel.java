package com.torsavio.cloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects out over RFCOMM to one remote device and hands each "End"-terminated block of bytes to
 * the video callback as a decoded bitmap. The connection lives on one thread that can be started
 * once.
 */
public class BluetoothTunnel extends AbstractObject.ITunnel
{
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device


    private BluetoothTunnel _this = null;

    private Activity _Parent = null;
    private AbstractObject.IVideoDataCallback _VideoCallback = null;

    private BluetoothAdapter _BluetoothAdapter = null;
    private volatile int _State = STATE_NONE;
    private String _DeviceAddress = "";

    private static final String _LocalUUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    /**
     * A Thread can run only once, so after it ends Start() on this instance throws inside its try
     * and logs instead of reconnecting.
     */
    private Thread _Processor = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // getRemoteDevice expects a hardware address string.
                BluetoothDevice device = BluetoothTunnel.this._BluetoothAdapter.getRemoteDevice(_DeviceAddress);
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(_LocalUUID));
                try
                {
                    Tools.Log_2.Print(2, "BluetoothSocket try to connect : " + _DeviceAddress);
                    socket.connect();
                    // Only STATE_CONNECTED or STATE_NONE leave this line, and STATE_NONE ends the
                    // read loop below; a Stop() during the connect keeps STATE_NONE.
                    _State = (socket.isConnected() && _State == STATE_CONNECTING)?
                            STATE_CONNECTED:
                            STATE_NONE;
                    Tools.Log_2.Print(2, "BluetoothSocket connected : " + socket.isConnected());

                    // The one accumulator of 20971520 bytes is emptied after each block; a larger
                    // block overflows it, and the loop drops what it holds and reads on.
                    ByteBuffer bbData = ByteBuffer.allocate(20971520);// 20M
                    byte[] rawData = new byte[1024];
                    // Stop() ends this loop by setting _State, but only after the blocking read
                    // returns.
                    while (socket.isConnected() && _State != STATE_NONE)
                    {
                        try
                        {
                            // Read from the InputStream
                            InputStream input = socket.getInputStream();
                            OutputStream output = socket.getOutputStream();
                            int length = input.read(rawData);
                            // A negative count means the remote side closed the stream.
                            if (length < 0)
                                break;// 對方已關閉連線
                            // The last two bytes held may begin a marker that this read ends, so
                            // they are taken back and searched again.
                            int iHeld = Math.min(2, bbData.position());
                            bbData.position(bbData.position() - iHeld);
                            byte[] allData = new byte[iHeld + length];
                            System.arraycopy(bbData.array(), bbData.position(), allData, 0, iHeld);
                            System.arraycopy(rawData, 0, allData, iHeld, length);
                            length += iHeld;
                            String sData = new String(allData);
                            // The string check is only a fast filter; IndexOf does the byte-exact
                            // search for the marker.
                            if (sData.contains("End"))
                            {
                                // IndexOf returns the start of the first "End" left in this
                                // read, and each one ends a block.
                                // Example: 10 bytes with "End" at 5..7 give 5, so 5 bytes are
                                // delivered and 10 - (5 + 3) = 2 are searched for the next block.
                                int iIndex = IndexOf(allData, "End".getBytes());
                                while (iIndex >= 0)
                                {
                                    bbData.put(allData, 0, iIndex);//先裝進去
                                    bbData.flip();
                                    // The callback decodes the buffer before it returns, so the
                                    // buffer is emptied on the next line for the next block.
                                    _this.receiveByteBuffer(bbData);
                                    Tools.Log_2.Print(0, "receiveByteBuffer : " + bbData.limit());
                                    bbData.clear();//再給新的
                                    allData = Arrays.copyOfRange(allData, iIndex + 3, length);
                                    length = allData.length;
                                    iIndex = IndexOf(allData, "End".getBytes());
                                }
                                bbData.put(allData, 0, length);//把後面多的留下來
                            }
                            else
                                bbData.put(allData, 0, length);
                            Thread.sleep(1);
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex,  new Object(){}.getClass());
                            bbData.clear();
                            // A failed read ends the connection.
                            if (ex instanceof java.io.IOException)
                                break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    Tools.ExceptionMsgPrintOut(ex,  new Object(){}.getClass());
                }
                finally
                {
                    // Closing here on every exit path also makes the next isConnected check false.
                    socket.close();
                    _State = STATE_NONE;
                }
            }
            catch (Exception fatalex)
            {
                Tools.ExceptionMsgPrintOut(fatalex,  new Object(){}.getClass());
            }
        }
    });

    public BluetoothTunnel(Activity parent, String deviceAddress)
    {
        try
        {
            _this = this;
            _DeviceAddress = deviceAddress;
            _Parent = parent;
            _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback videoCallback)
    {
        _VideoCallback = videoCallback;
        return true;
    }
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audioCallback)
    {
        return true;
    }

    @Override
    public boolean Start()
    {
        try
        {
            _State = STATE_CONNECTING;
            _Processor.start();
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex,  new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean Stop()
    {
        try
        {
            _State = STATE_NONE;
            // Waits at most 200 ms; the thread may still be blocked in read when this returns.
            _Processor.join(200);
            return true;
        } catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex,  new Object(){}.getClass());
        }
        return false;
    }

    public void receiveByteBuffer(ByteBuffer data)
    {
        try
        {
            if (_VideoCallback != null)
            {
                Bitmap bm = (data == null)?
                    null:
                    BitmapFactory.decodeByteArray(data.array(), 0, data.limit());
                // A failed decode gives a null bitmap, which is still passed on.
                _VideoCallback.OnDecodedData(0, AVCodec.VCodecID_BITMAP, bm, 0, 0L);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
    public int IndexOf(byte[] source, byte[] find)
    {
        // Searches from the start, so the first match wins; i starts where a match can first end.
        for (int i = find.length - 1; i < source.length; i++)// 由前往後找
        {
            try
            {
                if (source[i] == find[find.length - 1])
                {
                    boolean bFinded = true;
                    for (int j = 0; j < find.length; j++)
                    {
                        if (source[i - j] != find[find.length - (j + 1)])
                        {
                            bFinded = false;
                            break;
                        }
                    }
                    if (bFinded)
                        return i - 2;// 所以只要減2就好了
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                break;
            }
        }
        return -1;
    }
}
