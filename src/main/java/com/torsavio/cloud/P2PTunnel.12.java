/*
 * Receives a video stream on an AVAPIs channel in a background VideoThread, queues the complete
 * frames and passes them to DeliverFrame with timestamps measured from a start PTS. Each pass of
 * the loop fetches at most one frame with avRecvFrameData2 and refreshes the FPS and bitrate
 * fields of the enclosing P2PTunnel. It then releases at most one queued StreamFrame once the
 * buffering, AV-sync and key-frame rules allow it. Frames are dropped until the next key frame
 * after a loss (unless _IsVideoForceDecode is set), when the queue passes 500 entries, or when an
 * AV-sync window expires. With _isAVMuxTogether set, audio carried at the front of a frame is
 * split off and sent to OnData. When the thread ends it resets _VideoStartPTS to -1 and clears
 * _VideoThread.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel
{
	/**
	 * The receiving thread; the thread itself sets this back to null in its finally block when it
	 * exits.
	 */
	private VideoThread _VideoThread;
	/**
	 * When true, every delivered video frame is logged with its index, key flag, size, raw
	 * timestamp and relative PTS.
	 */
	public static boolean _FrameInfoDebug = false;
	private boolean b = true;
	private String _UID = "";
	/**
	 * When false, the first queued frame starts the AV-sync timer at once; when true that timer
	 * starts at 0, so with sync on the first queued frame already counts as timed out and triggers
	 * a buffer clear.
	 */
	private boolean _IsCleanBufferStartup = false;
	/**
	 * Channel IDs indexed by the thread's receive channel index; in single mode only entry 0 is
	 * read.
	 */
	private int[] _avChID;
	// 緩衝 Timestamp Offset
	private int _VideoBufferFrameTime;

	/**
	 * Milliseconds between forced buffer clears while GetAVSync() is true; after each clear,
	 * frames are dropped until the next key frame.
	 */
	public long _AVSyncInterval;
	/**
	 * When true, frames are always read from _avChID[0], whatever the receive channel index is.
	 */
	private boolean _singleMode = false;
	/**
	 * Mirrors the thread's flag once a complete frame has been received, telling whether a key
	 * frame has arrived yet.
	 */
	private boolean _isGetFirstIFrame2 = false;
	/**
	 * When true, each delivered frame is checked for a leading audio block to split off (see the
	 * mux header check below).
	 */
	private boolean _isAVMuxTogether = false;
	/**
	 * A queued copy of one received frame with its index, codec, key-frame flag and raw timestamp.
	 */
	private class StreamFrame
	{
		public byte[] _Buf;
		public int _Index;
		boolean _isKeyFrame;
		public int _Codec;
		public long _TimeStamp;
		/**
		 * Copies the first length bytes of buf, so later receives into the shared buffer can't
		 * change a queued frame. If length is negative, _Buf stays null. If length is larger than
		 * buf, _Buf is left as a zero-filled array; the exception is swallowed in both cases.
		 */
		public StreamFrame ( int index , int codec , boolean isKeyFrame , byte[] buf , int length , long timeStamp )
		{
			_Buf = null;
			try 
			{
				_Index = index;
				_isKeyFrame = isKeyFrame;
				_Codec = codec;
				_TimeStamp = timeStamp;
				_Buf = new byte[length];
				System.arraycopy(buf, 0, _Buf, 0, length);
			} 
			catch (Exception e) 
			{
				
			}
		}
	}
	/**
	 * The result of the most recent avRecvFrameData2 call, written on every pass of the loop,
	 * errors included.
	 */
	private int _receiveData_ErrorCode;
	/**
	 * Raw timestamp that relative PTS values are measured from; -1 means unset, and the first
	 * queued frame then supplies it.
	 */
	private long _VideoStartPTS;
	/**
	 * Relative PTS of the last frame that got past the buffering wait, whether it was delivered or
	 * dropped afterwards.
	 */
	private long _VideoCurrentPTS = 0;
	/**
	 * Runs the receive, queue and deliver loop until _avRecvChIndex becomes negative or the
	 * channel reports one of the errors that end the thread.
	 */
	private class VideoThread extends Thread
	{
		private P2PTunnel _Parent;
		/**
		 * Set on each pass when the head frame must stay queued because the buffer window has not
		 * been reached yet.
		 */
		private boolean _IsWaitForTimeStamp;
		private int _avDisplayChIndex;
	    private byte[] _videoBuffer;
	    private byte[] _audioBuffer;
	    private int _avRecvChIndex;
	    /**
	     * 1 MiB, passed to the receive call as the capacity of _videoBuffer; frames larger than
	     * this can't be received whole.
	     */
	    private int _BUF_SIZE = 1 * 1024 * 1024;

	    @Override
	    public void run()
	    {
	        long iLastTick;
	        int FrameCount = 0;
	        int FailFrameCount = 0;
	        iLastTick = 0;
	        boolean isIFrame = false;
	        int iLastIndex;
	        int[] outBufSize;
	        int[] outFrmSize;
	        byte[] frameInfo;
	        int[] outFrmInfoSize;
	        int[] outFrmIdx26;
	        p2pFrameInfo avFrmInfo;
	        // FIFO of frames waiting to be delivered; index 0 is always the next frame out.
	        ArrayList<StreamFrame> a_StreamFrames = new ArrayList<>();

	        try
	        {
	        	long iVideoBitrateCalcTmp, iLastStamp, iStampTick;
	        	
	        	// iLastStamp starts the AV-sync window, iStampTick records when the first frame
	        	// left the buffer wait, and iVideoBitrateCalcTmp sums delivered bytes within the
	        	// current stats window.
	        	iVideoBitrateCalcTmp = iLastStamp = iStampTick = 0;

	        	outBufSize = new int[1];
	            outFrmSize = new int[1];
	            frameInfo = new byte[24];
	            outFrmInfoSize = new int[1];
	            outFrmIdx26 = new int[1];
	            avFrmInfo = new p2pFrameInfo();
	            boolean isGetIFrame = false;
	            iLastIndex = 0;
	            // 1: frames are dropped until the next key frame
	            int _status_ = 1;
	            // The parent's statistics and start PTS are reset so that values from an earlier
	            // run don't carry over.
	            _Parent._BPS = 0;
				_Parent._FrameCount = 0;
				_Parent._FailFrameCount = 0;
				_Parent._VideoStartPTS = -1;
				Tools.Log_2.Print(2, _Parent._UID + " video thread start : ch " + _avDisplayChIndex + "/" + _avRecvChIndex + "[" + _Parent._avChID[_avRecvChIndex] + "]");
	            // The loop also checks _avRecvChIndex again inside each pass; setting it to -1
	            // from outside stops the thread on its next pass.
	            while (_avRecvChIndex >= 0 && _Parent != null)
	            {
	            	try
	            	{
		                Thread.sleep(1); 
		                long current_FPS_Tick = System.currentTimeMillis();
		                if(current_FPS_Tick - iLastTick >= _Parent._CalcInterval)
		                {
		                    //Bitrate calculate
		                    _Parent._FPS = FrameCount * 1000 / _Parent._CalcInterval;
		                    // The stats are recomputed once per _CalcInterval ms. Example: with
		                    // _CalcInterval 1000, 30 frames and 250000 bytes give FPS 30 and BPS
		                    // 250000*8*1000/1000 = 2000000. Because iLastTick starts at 0, the
		                    // first pass publishes zeros.
		                    _Parent._FailFPS = FailFrameCount * 1000 / _Parent._CalcInterval;

		                    _Parent._BPS = (iVideoBitrateCalcTmp * 8 * 1000) / _Parent._CalcInterval;
		                    iVideoBitrateCalcTmp = 0;
		                    FrameCount = FailFrameCount = 0;
		                    iLastTick = current_FPS_Tick;
		                }

		                // The output sizes are cleared so that a failed call can't leave the
		                // previous frame's size looking valid for the completeness check below.
		                outBufSize[0] = 0;
		                outFrmSize[0] = 0;
		                outFrmIdx26[0] = 0;

		                if(_avRecvChIndex == -1)//停止接收
		                {
		                	return;
		                }

		                int fetch_result;
		                // Both branches make the same call; only the channel ID differs.
		                if(!_singleMode)
		                {
		                	fetch_result = AVAPIs.avRecvFrameData2(_Parent._avChID[_avRecvChIndex], _videoBuffer, _BUF_SIZE, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoSize, outFrmIdx26);
		                }
		                else
		                {
		                	fetch_result = AVAPIs.avRecvFrameData2(_Parent._avChID[0], _videoBuffer, _BUF_SIZE, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoSize, outFrmIdx26);
		                }
		                _receiveData_ErrorCode = fetch_result;
		                
		                // A result of -20012 is treated as routine and is not logged; every other
		                // negative result is.
		                if(fetch_result < 0 && fetch_result != -20012)
		                {
		                	Tools.Log_2.Print(4, "VideoThread avRecvFrame Error : " + Tools.GetAVAPIErrorDescription(fetch_result));
		                }

		                // these errors end the thread
		                if (fetch_result == -20015)
		            	{
		                    // -20015, -20016 and -20010 are reported through OnError and break out
		                    // of the loop, which ends the thread.
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else if(fetch_result == -20016)
		            	{
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else if (fetch_result == -20010)
		            	{
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else
		            	{
		                    // -20014 and -20013 count as failed frames. Unless _IsVideoForceDecode
		                    // is set, they switch to dropping frames until the next key frame.
		                    if (fetch_result == -20014)
		                    {
		                    	if(!_Parent._IsVideoForceDecode)
		                    	{
			                        _status_ = 1;
		                    	}
		                    	else
		                    	{
		                    		_status_ = 0;
		                    	}
		                        FailFrameCount++;
		                        _Parent._FrameCount++;
		                        _Parent._FailFrameCount++;
		                    }
		                    if (fetch_result == -20013)
		                    {
		                    	if(!_Parent._IsVideoForceDecode)
		                    	{
			                        _status_ = 1;
		                    	}
		                    	else
		                    	{
		                    		_status_ = 0;
		                    	}
		                        FailFrameCount++;
		                        _Parent._FrameCount++;
		                        _Parent._FailFrameCount++;
		                    }
		                    
		                    // The same two codes are also reported through OnError, but the loop
		                    // goes on.
		                    if (fetch_result == -20014)
		                    {
		                        _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    }
		                    else if (fetch_result == -20013)
		                    {
		                        _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    }
		                    else if(fetch_result > 0 && fetch_result == outBufSize[0] && outBufSize[0] == outFrmSize[0])
		                    {
		                        // The 24-byte frame info is parsed into avFrmInfo; a _Flags value
		                        // of 1 marks a key frame.
		                        avFrmInfo.Update(frameInfo);
		                        long iPTS = avFrmInfo._TimeStamp;

		                        int codecType = avFrmInfo._CodecID;
		                        int iOffset = 0;

		                        isIFrame = avFrmInfo._Flags == 1;
		                        if (isIFrame)
		                        {
		                        	Tools.Log_2.Print(0, "Get video_2x Key Frame: " + outFrmIdx26[0] + " -> " + codecType + "/" + outBufSize[0] + "/" + iPTS + "/" + isGetIFrame);
		                        
		                        	// The start PTS is re-anchored on the first key frame ever
		                        	// seen, and again on any key frame whose index is 0. It is set
		                        	// to the frame's timestamp minus _Reserve2.
		                        	if(!isGetIFrame || outFrmIdx26[0] == 0)
		                        	{
		                        		_Parent._VideoStartPTS = iPTS - avFrmInfo._Reserve2;
		                        		// Command 4098 with a one-byte payload is sent on its own
		                        		// thread, so the send doesn't hold up the receive loop.
		                        		new Thread(new Runnable()
		                				{
		                					@Override
		                					public void run() 
		                					{
		                				        try
		                				        {
		                				        	_Parent.SendCommand(_avRecvChIndex, 4098, new byte[1]);
		                				        }
		                				        catch(Exception ex)
		                				        {
		                				        	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		                				        }
		                					}
		                				}).start();
		                        		byte[] tmp = new byte[outBufSize[0]];
		                        		System.arraycopy(_videoBuffer, iOffset, tmp, 0, outBufSize[0]);
		                        		// The key frame that sets the start point is queued here,
		                        		// and it is queued again by the isGetIFrame block below on
		                        		// the same pass.
		                        		a_StreamFrames.add(new StreamFrame(outFrmIdx26[0], avFrmInfo._CodecID, isIFrame, _videoBuffer, outBufSize[0], avFrmInfo._TimeStamp));
		                                isGetIFrame = true;
		                                Tools.Log_2.Print(2, "video_2x stream get first KEY frame : time --> " + avFrmInfo._CamID + "/" + outFrmIdx26[0] + "/" + avFrmInfo._TimeStamp + " , size --> " + fetch_result);
		                        	}
		                        }
		                    	_isGetFirstIFrame2 = isGetIFrame;
		                    	_Parent._OnLineUserCount = avFrmInfo._OnlineClientNum;
		                    	
		                        // Relative PTS must not go negative, so a start PTS that lies
		                        // after this frame's timestamp is pulled back to it.
		                        if(_Parent._VideoStartPTS > avFrmInfo._TimeStamp)
		                        {
		                        	Tools.Log_2.Print(3, "video_2x start time is incorrect : " + _Parent._VideoStartPTS + " < - > " + avFrmInfo._TimeStamp);
		                        	_Parent._VideoStartPTS = avFrmInfo._TimeStamp;
		                        }

		                        // Nothing is queued until the first key frame has arrived; after
		                        // that every complete frame is queued.
		                        if (isGetIFrame)
		                        {
		                            byte[] tmp = new byte[outBufSize[0]];
		                    		System.arraycopy(_videoBuffer, iOffset, tmp, 0, outBufSize[0]);
		                    		a_StreamFrames.add(new StreamFrame(outFrmIdx26[0], avFrmInfo._CodecID, isIFrame, tmp, outBufSize[0], avFrmInfo._TimeStamp));
		                        }
		                    }
		                        
		                    // Beyond 500 queued frames the whole queue is discarded and delivery
		                    // waits for a new key frame.
		                    if(a_StreamFrames.size() > 500)
		                    {
		                    	a_StreamFrames.clear();
		                    	_status_ = 1;
		                    }

		                    // This runs on every pass that doesn't end the thread, so queued
		                    // frames keep draining even when no new frame arrived.
		                    if (a_StreamFrames.size() > 0)
		                    {
		                        StreamFrame[] streamBufs = new StreamFrame[1];
		                        streamBufs[0] = a_StreamFrames.get(0);

		                        if (!_Parent._IsCleanBufferStartup && iLastStamp <= 0)
		                        {
		                       		iLastStamp = current_FPS_Tick;
		                        }
		                        // If no key frame has set the start PTS yet, the head frame's
		                        // timestamp becomes the start, so the first relative PTS is 0.
		                        if (_Parent._VideoStartPTS < 0)
		                        {
		                        	_Parent._VideoStartPTS = streamBufs[0]._TimeStamp;
		                        	_Parent._VideoCurrentPTS = 0;
		                        }

		                        long iPTS = (streamBufs[0]._TimeStamp - _Parent._VideoStartPTS);

		                    	// The sync window is measured in wall-clock ms from iLastStamp.
		                    	// With AV sync on, each expiry clears the buffers and restarts the
		                    	// window at the current time.
		                    	boolean isTimeoutSync = (current_FPS_Tick - iLastStamp >= _Parent._AVSyncInterval);
		                    	boolean isAVSync = _Parent.GetAVSync();
		                        if (isAVSync && isTimeoutSync)
		                        {
		                            _status_ = 1;
		                            _Parent.ClearAllBuffer(_avRecvChIndex);
		                    		if(!isTimeoutSync)
		                    		{
		                                	Tools.Log_2.Print(4, "AV Sync out of range (video) : " + streamBufs[0]._Index + "/" + streamBufs[0]._TimeStamp);
		                    		}
		                			iLastStamp = current_FPS_Tick;
		                			_status_ = 1;
		                        }
		                        
		                        long interval_for_buffer = (current_FPS_Tick - iStampTick);
		                        long iBufferPTS = _Parent._VideoBufferFrameTime + iPTS;
		                            
		                        _IsWaitForTimeStamp = false;
		                        // Buffering applies only when _VideoBufferFrameTime > 0. The head
		                        // frame is held while the queued frames span less than that time,
		                        // and also either no frame has left the wait yet or less wall time
		                        // has passed than the buffer time plus its relative PTS. Example:
		                        // buffer 500, head PTS 1000, first release 1200 ms ago gives 1200
		                        // < 1500, so it waits unless the queue already spans 500.
		                        if(_Parent._VideoBufferFrameTime > 0)
		                        {
		                        	StreamFrame _lastFrame = a_StreamFrames.get(a_StreamFrames.size() - 1);
		                        	if (_lastFrame._TimeStamp - streamBufs[0]._TimeStamp < _Parent._VideoBufferFrameTime) // buffer length must reach VideoBufferFrameTime
		                        	{
		                        		if(iStampTick <= 0 || interval_for_buffer < iBufferPTS)
		                        		{
		                        			_IsWaitForTimeStamp = true;
		                        		}
		                        	}
		                        }
		                        
		                    	Tools.Log_2.Print(0, "Buffer video_2x Frame : " + interval_for_buffer + "/" + iBufferPTS + "/" + a_StreamFrames.size() + "/" + _IsWaitForTimeStamp);
		                        
		                        // continue skips the rest of this pass, so the head frame is
		                        // checked again on the next one.
		                        if (_IsWaitForTimeStamp)
		                        {
		                            continue;
		                        }
		                        
		                        // An index that goes backwards is only logged; the frame is still
		                        // handled.
		                        if(streamBufs[0]._Index < iLastIndex)
		                        {
		                        	Tools.Log_2.Print(3, "video_2x Frame Index Error : " + iLastIndex + " -> " + streamBufs[0]._Index);
		                        }
		                        iLastIndex = streamBufs[0]._Index;
		                        
		                        // The first frame to pass the wait fixes the wall-clock origin
		                        // that later buffering checks measure against.
		                        if (iStampTick <= 0)
		                        {
		                        	iStampTick = current_FPS_Tick;
		                        }
		                        _Parent._VideoCurrentPTS = iPTS;
		                        _Parent._FrameCount++;
		                        FrameCount++;
		                        // The frame leaves the queue before the drop check, so frames
		                        // skipped while waiting for a key frame are gone for good.
		                        a_StreamFrames.remove(0);
		                        
		                        try
		                        {
			                        // Muxed layout: 00 00 01 B8 (B8 is -72 as a signed byte), then
			                        // a big-endian 2-byte audio length, the audio, and the video.
			                        // Example: a 1000-byte frame with length bytes 01 00 holds 256
			                        // audio bytes at 6..261 and 738 video bytes from offset 262.
			                        if(_Parent._isAVMuxTogether)
			                        {
			                            // muxed frame: 00 00 01 B8, 2-byte audio length, audio data, video data
			                            if (streamBufs[0]._Buf.length > 6 && streamBufs[0]._Buf[0] == 0 && streamBufs[0]._Buf[1] == 0 && streamBufs[0]._Buf[2] == 1 && streamBufs[0]._Buf[3] == -72)
			                            {
			                                int temp = (((streamBufs[0]._Buf[4] & 0xff) << 8) | (streamBufs[0]._Buf[5] & 0xff));
			                                int iAudioLength = temp;
			                                int iVideoOffset = iAudioLength + 6;
			                                int iVideoLength = streamBufs[0]._Buf.length - iVideoOffset;
			                    			Tools.Log_2.Print(0, "Get AV Frame : " + avFrmInfo._CamID + "/" + streamBufs[0]._Index + " -> " + streamBufs[0]._Buf.length + "/" + iVideoLength + "/" + iAudioLength);
			                               
			                                // A negative video length means the declared audio
			                                // size runs past the frame end, and then the frame is
			                                // left unchanged.
			                                if (iVideoLength >= 0)
			                                {
				                                // Audio of 1 to 4096 bytes is sent to OnData as type
				                                // 128 on a new thread. This happens before the
				                                // key-frame drop check, so audio still goes out
				                                // while video is being skipped.
				                                if (temp > 0 && temp < 4097)
				                                {
				                                	_audioBuffer = new byte[temp];
				                                    System.arraycopy(streamBufs[0]._Buf, 6, _audioBuffer, 0, _audioBuffer.length);
				                                    new Thread(new Runnable()
				                    				{
				                    					@Override
				                    					public void run() 
				                    					{
				                        					try
				                        					{
				                        						_Parent.OnData(_avDisplayChIndex, 128, _audioBuffer, _audioBuffer.length, 0);
				                        					}
				                        					catch(Exception ex)
				                        					{
				                        		            	Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
				                        					}
				                    					}
				                    				}).start();
				                                }
				                                	
				                            	// The frame's buffer is replaced by the video part
				                            	// alone, so the bitrate and DeliverFrame see only
				                            	// video bytes.
				                            	if(iVideoOffset >= 0)
				                            	{
				                            		byte[] t = new byte[iVideoLength];
				                            		System.arraycopy(streamBufs[0]._Buf, iVideoOffset, t, 0, iVideoLength);
				                            		streamBufs[0]._Buf = t;
				                            	}
			                                }
			                            }	                            	
			                        }
		                        }
		                        catch (Exception ex)
		                        {
		                        	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		                        }
		                        // In drop mode, a key frame ends the wait and is itself delivered;
		                        // any other frame is skipped.
		                        if(_status_ == 1)
		                        {
		                        	if(streamBufs[0]._isKeyFrame)
		                        	{	                            		
		                        		_status_ = 0;
		                        	}
		                        }
		                        if(_status_ == 1)
		                        {
		                        	continue;
		                        }
		                        
		                        // Empty buffers are not delivered, for example a muxed frame with
		                        // no video bytes or a frame whose copy failed.
		                        if (streamBufs[0]._Buf != null && streamBufs[0]._Buf.length > 0)
		                        {
		                            // Only delivered bytes count toward the bitrate; dropped
		                            // frames and split-off audio do not.
		                            iVideoBitrateCalcTmp += streamBufs[0]._Buf.length;
		                        	if(_FrameInfoDebug)
		                        	{
		                        		Tools.Log_2.Print(3, "Get video_2x Frame : " + avFrmInfo._CamID + "/" + streamBufs[0]._Index + " -> " + streamBufs[0]._isKeyFrame + "/" + streamBufs[0]._Buf.length + "/" + streamBufs[0]._TimeStamp + "/" + iPTS);
		                        	}
		                            // Delivery uses the display channel index, while receiving
		                            // uses the receive channel index.
		                            DeliverFrame(_avDisplayChIndex, streamBufs[0]._Codec, streamBufs[0]._Buf, streamBufs[0]._Buf.length, iPTS, streamBufs[0]._Index);
		                        }
		                    }
		                }
	            	}
	            	catch (Exception ex)
	            	{
	            		// Any exception in one pass is logged and the loop goes on with the next
	            		// pass.
	            		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	            	}
	            }
	            // Reached only after a terminal error breaks the loop; the return on a stopped
	            // channel skips it, though the finally block still runs.
	            a_StreamFrames.clear();
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
	        }
	        finally
	        {
	            // Resetting the start PTS makes the next thread take its start from its own first
	            // frames.
	            if(_Parent != null)
	            {
	            	_Parent._VideoStartPTS = -1;
	            	_Parent._VideoThread = null;
	            }
	        }
	        Tools.Log_2.Print(2, "VideoThread : Close");
	    }

	    
	}
	/**
	 * Copied from the online client count in the frame info of each complete frame received.
	 */
	private int _OnLineUserCount;
	/**
	 * Delivered video bits per second over the last stats window.
	 */
	private long _BPS;
	/**
	 * Delivered frames per second over the last stats window.
	 */
	private int _FPS;
	/**
	 * Failed frames per second over the last stats window, counting the -20014 and -20013 results.
	 */
	private int _FailFPS;
	/**
	 * Running total since the thread started, raised both for delivered frames and for failed
	 * ones.
	 */
	private int _FrameCount;
	private int _FailFrameCount;
	/**
	 * Length of the stats window in ms; it also divides the FPS and BPS counts.
	 */
	private int _CalcInterval;
	/**
	 * When true, lost or incomplete frames don't force a wait for the next key frame.
	 */
	private boolean _IsVideoForceDecode;
}
