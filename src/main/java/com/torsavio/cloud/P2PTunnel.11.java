/*
 * Bridges a TUTK AV session to the AbstractObject.ITunnel callbacks. Numbered control commands are
 * sent through SendCommandAndWaitResp, and their reply bytes become JSON, an int or a boolean.
 * Background threads read from the channel ids in _avChID and push audio and video to OnData, and
 * failures to OnError. The audio thread measures timestamps from its first frame through
 * _AudioStartPTS and stores the result in _AudioCurrentPTS. It stops when its indexes are set to
 * -1 by finish() or when _isAVMuxTogether becomes true. _avChID must be filled before any thread
 * or buffer-clearing call indexes into it.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * The methods below call SendCommandAndWaitResp, OnData, OnError and ClearAllBuffer, which this
 * class gets from AbstractObject.ITunnel.
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
    /**
     * Holds its own copy of one received frame, so the shared receive array can be reused by the
     * next avRecvAudioData call.
     */
    private class StreamFrame
    {
        public int _Index;
        public byte []_Buf= null;
        boolean _isKeyFrame;
        public int _Codec;
        public long _TimeStamp;
        /**
         * Copies only the first buf_len bytes. A negative buf_len leaves _Buf null, and a buf_len
         * larger than buf leaves a zero-filled array of buf_len bytes; in both cases the exception
         * is swallowed.
         */
        public StreamFrame(int index, int codec, boolean isKeyFrame, byte []buf, int buf_len, long timestamp)
        {
            try
            {
                this._Index= index;
                this._isKeyFrame = isKeyFrame;
                this._Codec= codec;
                this._TimeStamp= timestamp;
                this._Buf = new byte[buf_len];
                System.arraycopy(buf, 0, this._Buf, 0, this._Buf.length);
            }
            catch (Exception e){}
        }
    }

    private String _UID="";

    /**
     * The receive threads index this by their receive channel index, or always use element 0 when
     * _singleMode is set.
     */
    private int []_avChID;//声明av返回值
    private AudioThread _AudioThread=null;
    /**
     * Read by the audio thread when it compares positions; this file never assigns it.
     */
    private long _VideoCurrentPTS;
    private long _AudioCurrentPTS;
    /**
     * A value of -1 means no audio frame has arrived since the audio thread started or ended.
     */
    private long _AudioStartPTS;
    /**
     * When true, the audio thread's loop exits at its next check.
     */
    private boolean _isAVMuxTogether=false;
    /**
     * In single mode the audio thread polls and reads _avChID[0] whatever its receive index is.
     */
    private boolean _singleMode=false;

    public boolean IsOnly2_Camera()
    {
        return true;
    }


    /**
     * Sends command 4170 with the index as one byte and accepts a reply of up to 512 bytes. Reply
     * bytes 1 to 7 become Sun to Sat, and byte 0 is not used. Values are signed Java bytes, so a
     * reply of {i,1,0,0,0,0,0,1} gives Sun=1 and Sat=1, and 0xFF would appear as -1. Returns null
     * when there is no reply or on any exception.
     */
    public JSONObject GetWeekSchedule(int index, int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte)index);

            int maxResponseBufFront= 512;
            // The activeTime argument is passed through as the wait limit for the reply.
            byte[] responseBuffer=SendCommandAndWaitResp(0, 4170, sendBuffer, maxResponseBufFront, activeTime);
            if(responseBuffer != null) {

                // The command object only carries the reply bytes here; the fields are read
                // straight from the array.
                P2PCommand.SMsgAVIoctrlWeekSchedule response = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                JSONObject obj= new JSONObject();
                response.buffer=responseBuffer;
                obj.put("Sun", response.buffer[1]);
                obj.put("Mon", response.buffer[2]);
                obj.put("Tue", response.buffer[3]);
                obj.put("Wed", response.buffer[4]);
                obj.put("Thu", response.buffer[5]);
                obj.put("Fri", response.buffer[6]);
                obj.put("Sat", response.buffer[7]);
                return obj;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        // Reached both when the reply is null and after a caught exception.
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return null;
    }

    /**
     * Sends command 4168 with the index and the caller's schedule bytes. It decodes the reply with
     * the same byte 1 to 7 mapping as GetWeekSchedule and returns null on failure.
     */
    public JSONObject SetWeekSchedule(int index,byte []send_buffer,int timeout)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte)index,send_buffer);

            int maxResponseBufFront= 512;
            byte[] responseBuffer = SendCommandAndWaitResp(0, 4168, sendBuffer, maxResponseBufFront, timeout);
            if(responseBuffer != null) {

                P2PCommand.SMsgAVIoctrlWeekSchedule response = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                response.buffer=responseBuffer;

                JSONObject obj= new JSONObject();
                obj.put("Sun", response.buffer[1]);
                obj.put("Mon", response.buffer[2]);
                obj.put("Tue", response.buffer[3]);
                obj.put("Wed", response.buffer[4]);
                obj.put("Thu", response.buffer[5]);
                obj.put("Fri", response.buffer[6]);
                obj.put("Sat", response.buffer[7]);

                return obj;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return null;
    }

    /**
     * Sends command 4186 and reads the first four reply bytes as a little-endian int. For example,
     * 01 00 00 00 gives 1. A failure returns -1, so a device status of -1 cannot be told apart
     * from a failure.
     */
    public int GetDaylight(int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlGetDaylightReq.parseContent();

            byte[] responseBuffer=SendCommandAndWaitResp(0, 4186, sendBuffer, activeTime);
            if(responseBuffer != null) {

                P2PCommand.SMsgAVIoctrlGetDaylightResp response = new P2PCommand.SMsgAVIoctrlGetDaylightResp();
                response.dst_status=(int)P2PCommand.Packet.byteArrayToInt_Little(responseBuffer, 0);
                return response.dst_status;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return -1;
    }

    /**
     * Sends command 4184 with the status. Any non-null reply counts as success, and its contents
     * are never inspected.
     */
    public boolean SetDaylight(int status,int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlSetDaylightReq.parseContent(status);

            byte[] responseBuffer=SendCommandAndWaitResp(0, 4184, sendBuffer, activeTime);
            if(responseBuffer != null) {

                Tools.Log_2.Print(2, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  SUCCESS : ");
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return false;

    }

    private class AudioThread extends Thread
    {
        private P2PTunnel _Parent;
        private int _avRecvChIndex;
        private int _avDisplayChIndex;
        /**
         * Stays at 2048 unless the five-argument constructor sets it.
         */
        private int _BUF_SIZE= 2048;

        public AudioThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex, int bufSize)
        {
            this._Parent= parent;
            this._avDisplayChIndex= avDisplayChIndex;
            this._avRecvChIndex= avDisplayChIndex;
        }
        /**
         * Stores the buffer size and both channel indexes exactly as given.
         */
        public AudioThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex, int bufSize, int i)
        {
            this._Parent= parent;
            this._BUF_SIZE= bufSize;
            this._avDisplayChIndex= avDisplayChIndex;
            this._avRecvChIndex= avRecvChIndex;
        }

        /**
         * Only marks the thread as finished. The run loop sees -1 at its next check and breaks,
         * and ClearRemainBuffer returns early; nothing is interrupted or joined.
         */
        public void finish()
        {
            try
            {
                this._avDisplayChIndex= -1;
                this._avRecvChIndex = -1;
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * Drains queued audio by reading until avRecvAudioData returns zero or less, sleeping 1 ms
         * between reads, and discards the data. It always uses _avRecvChIndex, even in single
         * mode.
         */
        public void ClearRemainBuffer()
        {
            try
            {
                if(this._avRecvChIndex==-1)
                    return;

                byte []frameData= new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                byte []frameInfo= new byte[24];		        //自定义的信息帧结构体字节数组
                int []ret= new int[1];

                int _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex],
                        frameData,
                        frameData.length,
                        frameInfo,
                        frameInfo.length,
                        ret);
                while(_ret>0)
                {
                    Thread.sleep(1);
                    _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex],
                            frameData,
                            frameData.length,
                            frameInfo,
                            frameInfo.length,
                            ret);
                }
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * Loops roughly once per millisecond: check the buffer, read one frame, then deliver it
         * with its timestamp relative to the first frame. Three session errors end the loop, and
         * the finally block always drains and resets the shared audio state.
         */
        @Override
        public void run()
        {
            try
            {
                Tools.Log_2.Print(2, this._Parent._UID+" audio thread start : ch "+this._avDisplayChIndex+"["+this._Parent._avChID[this._avDisplayChIndex]+"]");

                byte []frameData= new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                byte []frameInfo= new byte[24];		        //自定义的信息帧结构体字节数组
                int []ret= new int[1];
                p2pFrameInfo frameInf= new p2pFrameInfo();
                ArrayList<StreamFrame> frameBuffer= new ArrayList<>();

                // Resetting here makes the first frame this thread receives the zero point for
                // every later timestamp.
                this._Parent._AudioStartPTS= -1;

                while(true)
                    try {
                        // finish() sets the index to -1, which is how an outside caller stops this
                        // loop.
                        if (this._avRecvChIndex < 0 || this._Parent == null) break; // devices deleted
                        if (this._Parent._isAVMuxTogether) break; //Audio, Video mux in one thread
                        Thread.sleep(1);
                        int _ret;
                        if(P2PTunnel.this._singleMode)
                            _ret= AVAPIs.avCheckAudioBuf(this._Parent._avChID[0]);
                        else
                            _ret= AVAPIs.avCheckAudioBuf(this._Parent._avChID[this._avRecvChIndex]);

                        // A negative check result is reported through OnError and the loop keeps
                        // going, so a lasting failure is reported again on every pass. Results of
                        // 0 or 1 are treated as not ready; a frame is read only once the check
                        // returns at least 2.
                        if ( _ret  < 0) {
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, this._Parent._UID + " init audio Fail");
                            continue;

                        }else if(_ret==AVAPIs.AV_ER_DATA_NOREADY || _ret < 2) {
                            if(_ret==AVAPIs.AV_ER_DATA_NOREADY)
                                Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");

                            Thread.sleep(1);
                            continue;
                        }

                        // ret[0] receives the frame index, and the return value is the frame
                        // length in bytes, which StreamFrame uses to size its copy.
                        if(P2PTunnel.this._singleMode)
                            _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[0], frameData, frameData.length, frameInfo, frameInfo.length, ret);
                        else
                            _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex], frameData, frameData.length, frameInfo, frameInfo.length, ret);
                        // These three results end the thread; cleanup is left to the finally
                        // block.
                        if (_ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == AVAPIs.AV_ER_INVALID_SID) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == -20014) {
                            // reported, but the thread keeps running
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            continue;

                        }

                        // Any other negative read result is dropped without a report.
                        if (_ret < 0)
                            continue;

                        // The frame is copied because frameData and frameInfo are overwritten by
                        // the next read.
                        if (_ret > 0) {
                            frameInf.Update(frameInfo);
                            frameBuffer.add(new StreamFrame(ret[0], frameInf._CodecID, false, frameData, _ret, frameInf._TimeStamp));
                            if(this._Parent._AudioStartPTS<0)
                                this._Parent._AudioStartPTS= frameInf._TimeStamp;
                        }

                        // Caps the backlog by discarding every queued frame at once rather than
                        // only the oldest.
                        if(frameBuffer.size()>500)
                            frameBuffer.clear();

                        if(frameBuffer.size()>0) {
                            StreamFrame frame = frameBuffer.get(0);
                            // The timestamp is made relative to the first frame. For example, a
                            // start of 1000 and a frame stamped 1600 give 600.
                            long currentPTS= (frame._TimeStamp-this._Parent._AudioStartPTS);
                            long diff= Math.abs(currentPTS-this._Parent._VideoCurrentPTS);
                            Tools.Log_2.Print(0, "Get Audio Frame : "+frame._Index+" -> "+frame._TimeStamp+"/"+currentPTS);
                            // Stored on the parent so other code can read the latest audio
                            // position.
                            this._Parent._AudioCurrentPTS = currentPTS;
                            frameBuffer.remove(0);
                            Tools.Log_2.Print(0, "Get Audio Frame : "+(int)frameInf._CodecID+"/140");
                            // Only codec 140 is passed on, with type 128; frames with any other
                            // codec are dequeued and dropped.
                            if(frameInf._CodecID==140 ) {
                                this._Parent.OnData(this._avDisplayChIndex, 128, frame._Buf, frame._Buf.length, this._Parent._AudioCurrentPTS);
                            }
                        }

                    }
                    catch (Exception e) {
                        // An exception in one pass is logged, and the loop continues with the next
                        // pass.
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }

                frameBuffer.clear();

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            finally
            {
                // The finally block clears _AudioThread on the parent, so a new audio thread can
                // be tracked after this one ends.
                Tools.Log_2.Print(2, "AudioThread : finally");
                this.ClearRemainBuffer();
                if(this._Parent!=null) {
                    this._Parent._AudioStartPTS= -1;
                    this._Parent._AudioThread = null;
                }
            }
            Tools.Log_2.Print(2, "AudioThread : Close");
        }
    }
    /**
     * Holds per-channel video state, with its own 1 MiB receive buffer, and passes frames to the
     * parent with a type chosen from the frame type.
     */
    private class VideoThread extends Thread
    {
        private P2PTunnel _Parent;
        private int _avRecvChIndex;
        private int _avDisplayChIndex;
        private int _BUF_SIZE= 1024*1024; //頻道使用，編碼音視頻幀緩衝區溢出的時候会出现裂屏
        /**
         * The highest frame index delivered so far; DeliverFrame only ever raises it.
         */
        private int _PrevFrameIndex=-1;
        private boolean _IsWaitForTimeStamp=false;
        private byte []_videoBuffer= new byte[this._BUF_SIZE]; //存储av的数据
        private byte []_audioBuffer= null;

        /**
         * When display and receive indexes match, the parent's buffers for that channel are
         * cleared during construction. When they differ, nothing is cleared and
         * _IsWaitForTimeStamp is set.
         */
        public VideoThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex)
        {
            this._Parent= parent;
            this._avDisplayChIndex = avDisplayChIndex;
            this._avRecvChIndex= avRecvChIndex;
            if(avDisplayChIndex!=avRecvChIndex)
                this._IsWaitForTimeStamp=true;
            if(this._IsWaitForTimeStamp==false)
                parent.ClearAllBuffer(avRecvChIndex);
        }

        /**
         * Marks the indexes as -1; after this, ClearRemainBuffer's range check skips all channel
         * calls.
         */
        public void finish()
        {
            try
            {
                this._avDisplayChIndex= -1;
                this._avRecvChIndex= -1;

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        /**
         * Returns early on null data or a size of zero or less. Frame type 76 goes to OnData as
         * type 2, and every other frame type goes as type 0.
         */
        private void DeliverFrame(int avDisplayChIndex, int frameType, byte []frameData, int frameSize, long microseconds, int frameindex)
        {
            try {

                Tools.Log_2.Print(2,"DeliverFrame : "+frameType+",76,"+frameSize);

                if(frameSize <= 0 || frameData == null) return;
                if(_PrevFrameIndex < frameindex)
                    _PrevFrameIndex=frameindex;

                if(frameType==76)
                    _Parent.OnData(avDisplayChIndex, 2, frameData, frameSize, microseconds);

                if(frameType!=76)
                    _Parent.OnData(avDisplayChIndex, 0, frameData, frameSize, microseconds);

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        /**
         * Does nothing unless _avChID exists and the receive index is in range. It cleans the
         * local and remote video buffers, then reads and discards up to 100 frames, stopping early
         * once no data is ready. With a 1 ms sleep per read, this can take about 100 ms.
         */
        public void ClearRemainBuffer()
        {
            try
            {
                if(this._Parent!=null && this._Parent._avChID!=null) {
                    if(this._avRecvChIndex>=0 && this._avRecvChIndex<this._Parent._avChID.length) {
                        AVAPIs.avClientCleanLocalVideoBuf(this._Parent._avChID[this._avRecvChIndex]);
                        AVAPIs.avClientCleanVideoBuf(this._Parent._avChID[this._avRecvChIndex]);

                        byte[] frameData = new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                        byte[] frameInfo = new byte[24];                //自定义的信息帧结构体字节数组
                        int[] frameSize = new int[1];
                        int[] frameType = new int[1];
                        int[] pts = new int[1];
                        int[] index = new int[1];

                        int i = 0;
                        while (i < 100) {
                            Thread.sleep(1);
                            int _ret = AVAPIs.avRecvFrameData2(this._Parent._avChID[this._avRecvChIndex],
                                    frameData,
                                    frameData.length,
                                    frameSize,
                                    frameType,
                                    frameInfo,
                                    frameInfo.length,
                                    pts,
                                    index);
                            if (_ret == AVAPIs.AV_ER_DATA_NOREADY)
                                break;
                            i++;
                        }
                        Tools.Log_2.Print(2, this._Parent._UID + " video thread ClearRemainBuffer : " + this._avDisplayChIndex + "/" + this._avRecvChIndex + "[" + this._Parent._avChID[this._avRecvChIndex] + "]");
                    }
                }
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

    }

}
