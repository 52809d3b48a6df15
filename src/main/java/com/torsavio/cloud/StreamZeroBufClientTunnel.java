/*
 * Connects a TCP client to a host and port, reads its byte stream on a background thread, cuts the
 * stream into frames at the 00 00 00 01 start code, and hands each complete frame to the bound
 * video callback. The constructor only stores the address. Start creates the socket and launches
 * the reader thread. Stop closes the socket and nulls the field. Frames that arrive before
 * BindVideoCallback are dropped in OnData. SendCommand writes raw bytes to the same socket from a
 * separate thread for each call.
 */
package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel {
    private Activity _Parent;
    private Socket _Client = null;
    private int _TimeOut = 30000;
    private String _ServerName;
    private int _ServerPort;
    /**
     * Null until BindVideoCallback runs; while it is null, OnData and statusChanged drop their
     * events.
     */
    private AbstractObject.IVideoDataCallback _VideoCallback = null;

    /**
     * Only stores and logs the address; no socket exists until Start.
     */
    public StreamZeroBufClientTunnel(Activity parent, String _host, int _port)
    {
        try
        {
            _Parent = parent;
            _ServerName = _host;
            _ServerPort = _port;
            Tools.Log_2.Print(2, "Set Server TCP Host : " + _ServerName + " / " + _ServerPort);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
    @Override
    public Object GetBindingObject() {
        return null;
    }

    /**
     * 判断会话是否连接
     * @return true - 已连接, false–未连接
     */
    @Override
    public boolean IsAlive() {
        try
        {
            // A null _Client, before Start or after Stop, throws here, and the catch turns that
            // into false.
            return _Client.isConnected() && !_Client.isClosed();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }
    /**
     * 绑定视频回调接口
     * @param _Callback 作为接收视频数据的回调接口
     * @return true - 成功, false–失败
     */
    @Override
    public boolean BindVideoCallback(final AbstractObject.IVideoDataCallback _Callback) {
        // Replaces any earlier callback; passing null silences delivery, since OnData and
        // statusChanged skip a null callback.
        _VideoCallback= _Callback;
        Tools.Log_2.Print(2, "BindVideoCallback Success");
        return true;
    }
    /**
     * 绑定音频回调接口
     * @param _AudioCallback 作为接收音频数据的回调接口
     * @return true - 成功, false–失败
     */
    @Override
    public boolean BindAudioCallback(final AbstractObject.IAudioDataCallback _AudioCallback) {
        // The audio callback is not stored, so this tunnel never delivers audio.
        return true;
    }
    /**
     * 向指定服务端发送指令
     * @param chnNum 指定通道号
     * @param data 指令内容
     * @return true - 成功, false–失败
     */
    @Override
    public boolean SendCommand(final int chnNum, final String data){
        try
        {
            // Encodes the text as UTF-8 and sends the raw bytes through the byte overload.
            return SendCommand(chnNum, data.getBytes("UTF-8"));
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }
    @Override
    public boolean SendCommand(int chnNum, final byte[] _cmd){
        try
        {
            // Returns false without sending when Start has not run or the socket is not yet
            // connected; connect runs asynchronously, so a send right after Start can fail this
            // check.
            if (_Client != null && _Client.isConnected())
            {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            OutputStream os = _Client.getOutputStream();
                            os.write(_cmd);
                            os.flush();
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                        }
                    }
                })).start();
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }
    /**
     * 启动会话
     * @return true - 成功, false–失败
     */
    @Override
    public boolean Start() {
        try
        {
            // A second Start while a socket exists does nothing and still returns true; because
            // Stop nulls the field, a later Start builds a new socket.
            if (_Client == null)
            {
                _Client = new Socket();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Blocks only this background thread, so Start returns before the
                            // connection exists; a failed connect goes to the outer catch and the
                            // thread ends.
                            _Client.connect(new InetSocketAddress(_ServerName, _ServerPort));
                            _Client.setReceiveBufferSize(32768);
                            _Client.setTcpNoDelay(true);
                            _Client.setPerformancePreferences(1000, 15, 512 * 1024);
                            _Client.setTrafficClass(0x10);

                            // buffer holds one read of at most 32 KiB, byteBuffer accumulates the
                            // frame in progress up to 512 KiB, and dataBuffer is the array handed
                            // to the callback, reused for every frame.
                            byte[] buffer = new byte[32 * 1024];
                            byte[] dataBuffer = new byte[512 * 1024];
                            ByteBuffer byteBuffer = ByteBuffer.allocate(512 * 1024);
                            InputStream is = _Client.getInputStream();
                            Tools.Log_2.Print(2, "Local TCP Host : " + Tools.GetLocalIPv4Address() + " / " + _Client.getPort());
                            while (true)
                            {
                                int readLen = 0;
                                try
                                {
                                    readLen = is.read(buffer);
                                } catch (Exception ex0) {
                                    // A read failure is treated like end of stream and ends the
                                    // loop.
                                    readLen = -1;
                                }


                                if (readLen > 0)
                                {
                                    // 遇到 00 00 00 01 起始码时认为上一帧结束
                                    int posMin = readLen;
                                    // Only the first start code in a read is found, because the
                                    // loop stops once posMin moves; with none, posMin stays
                                    // readLen. For example, readLen 100 with codes at 40 and 70
                                    // gives posMin 40, and the code at 70 stays inside the next
                                    // pending frame.
                                    for (int i = 0; i <= readLen - 4 && posMin == readLen; i++)
                                    {
                                        if (buffer[i] == '\0' && buffer[i + 1] == '\0' && buffer[i + 2] == '\0' && buffer[i + 3] == '\1')
                                        {
                                            posMin = i;
                                        }
                                    }

                                    // Bytes before the start code finish the pending frame; if
                                    // they do not fit, the pending frame is discarded and only
                                    // these bytes are kept, so that frame lacks a leading start
                                    // code and is dropped below.
                                    if (posMin > 0)
                                    {
                                        if (posMin > byteBuffer.remaining())
                                        {
                                            byteBuffer.clear();
                                        }
                                        byteBuffer.put(buffer, 0, posMin);
                                    }
                                    if (byteBuffer.position() > 0)
                                    {
                                        // A start code in this read closes the pending frame: with
                                        // posMin 40, bytes 0 to 39 were just appended, and the
                                        // whole pending frame is now copied out and delivered.
                                        if (posMin != readLen)
                                        {
                                            int availLen = byteBuffer.position();
                                            byteBuffer.flip();
                                            byteBuffer.get(dataBuffer, 0, availLen);
                                            // Only frames that begin with 00 00 00 01 are
                                            // delivered, which drops bytes received before the
                                            // first start code and any frame whose start was
                                            // discarded by an overflow clear.
                                            if (dataBuffer[0] == '\0' && dataBuffer[1] == '\0' && dataBuffer[2] == '\0' && dataBuffer[3] == '\1')
                                            {
                                                dataReceived(0, dataBuffer, availLen);
                                            }
                                            byteBuffer.clear();
                                        }
                                    }

                                    // Bytes from the start code to the end of the read begin the
                                    // next pending frame; with no start code nothing remains,
                                    // because posMin equals readLen.
                                    if (posMin < readLen)
                                    {
                                        if (readLen - posMin > byteBuffer.remaining())
                                        {
                                            byteBuffer.clear();
                                        }
                                        byteBuffer.put(buffer, posMin, readLen - posMin);
                                    }
                                }
                                else
                                {
                                    // end of the stream, or Stop() closed the socket
                                    break;
                                }
                            }
                            // Closes the socket when the loop ends because the server closed the
                            // stream.
                            if (_Client != null) _Client.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                        }
                    }
                })).start();
            }
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }
    public void dataReceived(int chnNum, byte[] data, int Length)
    {
        try
        {
            // Delivers with type 0 and timestamp 0; Length is the valid byte count within the
            // shared array, not its size.
            OnData(chnNum, 0, data, Length, 0);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
    public void statusChanged(int sessionStatus)
    {
        // Forwards the status as the second argument of OnError, with 0 as the first.
        if (_VideoCallback != null) {
            _VideoCallback.OnError(0, sessionStatus, "");
        }
    }
    private void OnData(int chnNum, int type, Object Data, int Length, long TimeStamp)
    {
        try
        {
            // Zero-length data and an unbound callback are both dropped silently.
            if (_VideoCallback != null && Length > 0)
            {
                _VideoCallback.OnRawData(chnNum, type, Data, Length, TimeStamp);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
    private void OnError(int chnNum, String error)
    {
        try
        {
            if (_VideoCallback != null)
            {
                // Passes 0 first and the channel number second, the same shape statusChanged uses.
                _VideoCallback.OnError(0, chnNum, error);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
    /**
     * 停止会话，并销毁相关资源
     * @return true - 成功, false–失败
     */
    @Override
    public boolean Stop() {
        try
        {
            // Nulling the field after the close lets a later Start create a new socket, and in the
            // meantime IsAlive and SendCommand report false.
            if (_Client != null) _Client.close();
            _Client = null;
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }
}
