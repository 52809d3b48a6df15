/*
 * Carries commands and talk-back audio over an AV session held in _avSessionID and the per-channel
 * ids in _avChID. SendCommand is the core sender. It retries, can start a background wait for the
 * reply code (command + 1), and releases the tunnel on two fatal codes. GetCommand and the
 * all-command polling thread both read incoming commands and pass every one to the single
 * _CommandCallback. The SetTalking variants start or stop an audio server on the session, and a
 * recording thread then runs until _SpeakerIndex goes negative. The talk-back state and the
 * command callback are fields shared between caller threads and these worker threads.
 */
package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tutk.IOTC.AVAPIs;
import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel {
	
	/**
	 * When true, the reply waiter started by SendCommand returns before reading anything.
	 */
	public boolean isLeave = false;

	/**
	 * Used as the recording rate by every talking thread; nothing in this class changes it.
	 */
	private int _AudioSampleRate = 16000;				// Sample rate for audio

	private int _TalkingSessionID = -1;
	private int _avSessionID = -1;
	/**
	 * Maps a caller channel index to its AV channel id; a negative entry marks the channel as
	 * unusable. It is also the lock object for SendCommandAndWaitResp.
	 */
	private int[] _avChID;
	/**
	 * Index returned by avServStart; zero or more means talking is on. Setting it to -1 is what
	 * ends the recording loops.
	 */
	private int _SpeakerIndex;
	private Thread _SendTalkThread;
	private int _CalcInterval;
	private int _FPS;
	/**
	 * Written by the DoTalking_NEW thread after each read, and reset to 0 when that thread starts.
	 */
	private double _AudioVolume;
	/**
	 * Chooses 16-bit PCM and a 1024-byte read in DoTalking_NEW; otherwise 8-bit PCM and 512 bytes.
	 */
	private boolean is16bit;
	
	/**
	 * Holds command codes, read under its own lock by DequeueSuccessCommand.
	 */
	private ArrayList<Integer> _SuccessCommandList;
	
	/**
	 * Shared by all instances; it is set to -20021 only when command 4166 or 1096 gets that return
	 * code.
	 */
	public static int isException;
	/**
	 * Callback for received commands
	 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback {
		/**
		 * Receives every command read by GetCommand or the polling thread, with the caller-side
		 * channel index.
		 */
		public abstract void OnData(int _cmd, int _ch_index, byte[] data);
	}
	
	/**
	 * Returns false for a bad index, a null payload or a negative session or channel. Returns true
	 * after a send that ends at zero or more, and true whatever the result for the fixed codes
	 * listed below. Returns false on any other negative code except -20021.
	 */
	public boolean SendCommand(final int _ch_index, final int _cmd, final byte[] bs, int _retry_count) {
		try {
			// Guards the array lookups below, so an out-of-range index fails here without
			// throwing.
			if (_ch_index < 0 || _ch_index >= _avChID.length)
				return false;
			
			// Get channel id
			final int _avChIndex = (_ch_index >= 0 && _ch_index < _avChID.length) ? _avChID[_ch_index] : 255;
			if (_avSessionID < 0 || _avChIndex < 0 || bs == null)
				return false;
			
			// Make sure the count of resend is an integer between 1 and 3
			if (_retry_count <= 0)
				_retry_count = 1;
			// Clamps the attempts to 1..3; for example 0 becomes 1 and 7 becomes 3.
			if (_retry_count > 3)
				_retry_count = 3;
			
			// Send command with re-send mechanism
			int _ret = -20000;
			// Each attempt can call the AVAPIs send twice. A -20021 result triggers one more send
			// after 500 ms in the same pass, so three attempts can mean up to six sends.
			for (int ii = 0; ii < _retry_count; ii++) {
				// A closed session or channel uses up an attempt without sending, leaving _ret at
				// -20000.
				if (_avSessionID < 0 || _avChID[_ch_index] < 0)
					continue;
				
				_ret = AVAPIs.avSendIOCtrl(_avChIndex,
											  _cmd,
											  bs,
											  bs.length);
				
				// Command 1096 is left out of the debug log, so it can be sent often without
				// filling it.
				if (_cmd != 1096) {
					Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + _cmd + ";_ret : " + _ret);
				}
				// Records -20021 in the static field only for these two codes; other codes with
				// the same result leave it unchanged.
				if ((_cmd == 4166 && _ret == -20021) || (_cmd == 1096 && _ret == -20021)) {
					isException = -20021;
				}
				if(_ret == -20021)
				{
					Thread.sleep(500);
					_ret =AVAPIs.avSendIOCtrl(_avChIndex,_cmd,bs,bs.length);
					Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + _cmd + "; _ret : " + _ret);
				}
				// Stops on the first result of zero or more; otherwise waits 5 ms before the next
				// attempt.
				if (_ret >= 0)
					break;
		
				Thread.sleep(5);
			}
			
			// These codes report success even when every send failed and never start the reply
			// waiter.
			if (_cmd == 511)
				return true;
			if (_cmd == 767)
				return true;
			if (_cmd == 768)
				return true;
			if (_cmd == 769)
				return true;
			if (_cmd == 848)
				return true;
			if (_cmd == 849)
				return true;
			if (_cmd == 1096)
				return true;
			if (_cmd == 4099)
				return true;
			if (_cmd == 4098)
				return true;
			
			// A last result of -20021 is not counted as a failure here, so the method goes on and
			// returns true.
			if (_ret < 0 && _ret != -20021) {
				Tools.Log_2.Print(4, "SendCommand FAIL : " + _cmd + "/" + Tools.GetAVAPIErrorDescription(_ret));
				// Codes -20015 and -20016 also call Release(true) before returning false.
				if (_ret == -20015)
					Release(true);
				if (_ret == -20016)
					Release(true);
				return false;
			}
			
			// With a callback set, a new thread reads for up to 3000 ms until code _cmd + 1
			// appears. GetCommand passes every command it reads in that time to the callback.
			if (_CommandCallback != null) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
						byte[] _data = new byte[2048];
						if (isLeave) {
							return;
						}
						GetCommand(_ch_index, _cmd + 1, _data, 3000);
						}
						catch (Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				}).start();
			}

			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}
	
	/**
	 * Uses a 1024-byte reply buffer.
	 */
	public byte[] SendCommandAndWaitResp(final int _ch_index, final int _cmd, final byte[] bs, final int _timeout) {
		try
		{
		return SendCommandAndWaitResp(_ch_index, _cmd, bs, 1024, _timeout);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		return null;
	}
	
	/**
	 * Returns the whole _maxsize buffer when the reply code _cmd + 1 arrives within _timeout ms,
	 * otherwise null. The buffer is not trimmed to the received length.
	 */
	public byte[] SendCommandAndWaitResp(final int _ch_index, final int _cmd, final byte[] bs, final int _maxsize, final int _timeout) {
		try {
			// Locking on _avChID means only one send-and-wait runs at a time on this tunnel. The
			// background polling thread does not take this lock.
			synchronized (_avChID) {
				if (_ch_index >= 0 && _ch_index < _avChID.length && _avChID[_ch_index] >= 0
						&& SendCommand(_ch_index, _cmd, bs, 3)) {
					// If a callback is set, SendCommand has also started its own waiter for the
					// same reply code.
					byte[] _data = new byte[_maxsize];
					int _cmd_resp = _cmd + 1;

					// Wait for the response command
					if (GetCommand(_ch_index, _cmd_resp, _data, _timeout)) {
						Tools.Log_2.Print(0, "SendCommandAndWaitResp : " + _cmd_resp + "; data length : " + _maxsize);
						return _data;
					}
				}
			}
		} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL : " + _cmd);
		return null;
	}
	
	/**
	 * Removes only the first matching entry, so a code queued twice needs two calls.
	 */
	private boolean DequeueSuccessCommand(int _ch_index, int _cmd) {
		try {
			synchronized (_SuccessCommandList) {
				for (int ii = 0; ii < _SuccessCommandList.size(); ii++) {
					if (_SuccessCommandList.get(ii).equals(_cmd)) {
						_SuccessCommandList.remove(ii);
						return true;
					}
				}
				return false;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}
	
	/**
	 * Held in one field: setting a new callback replaces the old one, and StopAllCommandCallback
	 * clears it.
	 */
	private ICommandCallback _CommandCallback;
	public void SetGetCommandCallback(ICommandCallback _callback) {
		_CommandCallback = _callback;
	}

	private Thread _AllCommandCallBackThead;
	/**
	 * Does nothing unless a callback is set first, and starts at most one polling thread.
	 */
	public void StartAllCommandCallback() {
		try {
			if (_CommandCallback == null)
				return;
			if (_AllCommandCallBackThead != null)
				return;
			
			_AllCommandCallBackThead = new Thread(new Runnable() {
				public void run(){
					try{
						// The loop runs until StopAllCommandCallback sets the field to null.
						while (_AllCommandCallBackThead != null) {
							try {
								// Each round sleeps 1 ms, then polls every open channel with a 30
								// ms receive timeout. With four open channels and no traffic, one
								// round takes about 121 ms.
								Thread.sleep(1);
								
								for (int ii = 0; ii < _avChID.length; ii++) {
									if (_avChID[ii] >= 0) {
										int[] cmd = { -1 };
										byte[] data = new byte[2048];
										// A new 2048-byte buffer is used for each read, so the
										// callback can keep the array it gets.
										if (AVAPIs.avRecvIOCtrl(_avChID[ii], cmd, data, data.length, 30) >= 0) {
											if (_CommandCallback != null)
												_CommandCallback.OnData(cmd[0], ii, data);
										}
									}
								}
							} catch (Exception ex) {
								Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
							}
						}
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
							}
						}
			});
			
			_AllCommandCallBackThead.start();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
	}
	
	/**
	 * Clears the thread field and the callback before joining, so the loop ends and no further
	 * OnData calls are made. It waits up to 100 ms, then interrupts.
	 */
	public void StopAllCommandCallback() {
		try {
			if (_AllCommandCallBackThead == null)
				return;
			
			Thread _thead = _AllCommandCallBackThead;
			_AllCommandCallBackThead = null;
			_CommandCallback = null;
			
			if (_thead != null && _thead.isAlive())
				_thead.join(100);
			
			if (_thead != null && _thead.isAlive())
				_thead.interrupt();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Reads commands until one matches _cmd or the time runs out. An index outside _avChID throws
	 * inside the try and ends as false.
	 */
	public boolean GetCommand(int _ch_index, int _cmd, byte[] data, int _timeout) {
		int _resp = -1;
		try {
			if (_avSessionID >= 0 && _avChID[_ch_index] >= 0) {
				// Timeouts below 100 ms are raised to 100; for example 50 becomes 100.
				if (_timeout <= 100)
					_timeout = 100;
				
				long ss = System.currentTimeMillis();
				// The total wait is measured from the start. Each receive can itself block up to
				// _timeout, so the call can take almost twice _timeout.
				while (System.currentTimeMillis() - ss <= _timeout) {
					if (_avSessionID < 0 || _avChID[_ch_index] < 0)
						continue;
					
					int[] cmd = { -1 };
					// Reads into the caller's buffer, so a command that does not match is
					// overwritten by the next read.
					_resp = AVAPIs.avRecvIOCtrl(_avChID[_ch_index], cmd, data, data.length, _timeout);
					
					Tools.Log_2.Print(0, "P2PTunnel GetCommand _cmd is : " + _cmd + "; _resp : " + _resp);
					if (_resp >= 0) {
						ICommandCallback _callback = _CommandCallback;
						if (_callback != null)
							_callback.OnData(cmd[0], _ch_index, data);
						// A match is accepted on the returned command code or on the receive
						// result equal to _cmd.
						if (cmd[0] == _cmd || _resp == _cmd)
							return true;
					}
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(0, "Get command : " + _cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
		return false;
	}
	/////////////	Talking	/////////////
	
	public boolean SetTalkingEx(int _ch_index, int _streamChannelID, boolean _on, int _timeout) {
		// Talking on sends 849 and then 848, and starts the AV server on the current session with
		// the given stream channel. It then sets a 1 MB resend size, resets the buffer and starts
		// the recording thread. Talking off sends 849 and stops and exits the server.
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(_streamChannelID);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Stop speaker
				SendCommand(_ch_index, 849, bs);
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID = _avSessionID, null, null, _timeout, 60, _streamChannelID);
				// If start fails, _ret goes false and the off branch below only logs, because
				// _SpeakerIndex is already negative.
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					
					// Start thread to send talking data
					DoTalking();
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}

			// Resetting _SpeakerIndex to -1 here ends the recording thread's loop, which then
			// releases the recorder.
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, _streamChannelID);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}

				if (_on)
					Tools.Log_2.Print(1, "Force talking : Off");

				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}

		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}
	
	/**
	 * Follows the same steps as SetTalkingEx, but its recording thread reads 256-byte chunks;
	 * _audio_buf is passed on and not used there.
	 */
	public boolean SetTalkingEx_Test(int _ch_index, int _streamChannelID, boolean _on, int _audio_buf, int _timeout) {
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(_streamChannelID);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Stop speaker
				SendCommand(_ch_index, 849, bs);
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID = _avSessionID, null, null, _timeout, 60, _streamChannelID);
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					// Start thread to send talking data
					DoTalking_Test(_audio_buf);
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}
			
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, _streamChannelID);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}
				
				if (_on)
					Tools.Log_2.Print(1, "Force talking : Off");
				
				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}
		
		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Always uses stream channel 1.
	 */
	public boolean SetTalking(int _ch_index, boolean _on, int _timeout) {
		try {
		return SetTalkingEx(_ch_index, 1, _on, _timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Unlike SetTalkingEx, it sends only 848 before starting, uses avServStart2 with 0 where the
	 * others pass 60, and its recording thread also updates _AudioVolume.
	 */
	public boolean SetTalking_NEW(int _ch_index, boolean _on,int streaming_id, int _timeout) {
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(streaming_id);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart2(_TalkingSessionID = _avSessionID, null, null, _timeout, 0, streaming_id);
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					
					// Start thread to send talking data
					DoTalking_NEW();
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}
		
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, streaming_id);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}
				
				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}
		
		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}

	/**
	 * Always uses stream channel 1.
	 */
	public boolean SetTalking_Test(int _ch_index, boolean _on, int _audio_buf, int _timeout) {
		try {
		return SetTalkingEx_Test(_ch_index, 1, _on, _audio_buf, _timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Reports the server index state only; the recording thread may still be shutting down.
	 */
	public boolean IsTalking() {
		return _SpeakerIndex >= 0;
	}
	
	/**
	 * The do/while(false) block runs once. Its continue jumps to the false condition, so no thread
	 * starts when talking is off or a thread already exists. Always returns false.
	 */
	private boolean DoTalking() {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
				
				public void Processor() {
					synchronized (this) {
						byte[] pcm_buf = new byte[512];
						// Records 8-bit mono PCM at _AudioSampleRate, and the recorder buffer is
						// the same 512 bytes as each read.
						AudioRecord _ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length);
						
						try {
							_ar.startRecording();
							// Loops until a talking-off call sets _SpeakerIndex to -1.
							while (_SpeakerIndex >= 0) {
								if (_ar.read(pcm_buf, 0, pcm_buf.length) > 0) {
									// Sends a copy, because pcm_buf is overwritten by the next
									// read.
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer(bs, bs.length);
								}
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						// Clears the field so a later SetTalking call can start a new thread.
						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}

	/**
	 * The recorder buffer is five times the 256-byte read size, that is 1280 bytes.
	 */
	private boolean DoTalking_Test(int _audio_buf) {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
				
				public void Processor() {
					synchronized (this) {
						byte[] pcm_buf = new byte[256];
						AudioRecord _ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length * 5);
						
						try {
							_ar.startRecording();
							while (_SpeakerIndex >= 0) {
								int _read = _ar.read(pcm_buf, 0, pcm_buf.length);
								if (_read > 0) {
									Tools.Log_2.Print(2, "DoTalking  : " + _read);
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer(bs, bs.length);
								}
							}							
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Same single-start guard as DoTalking, but it uses the MIC source, picks the sample format
	 * from is16bit and updates _AudioVolume after every read.
	 */
	private void DoTalking_NEW() {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {
				
				public void Processor() {
					synchronized (this) {
						_AudioVolume = 0d;
						
						int size = is16bit ? 1024 : 512;
						byte[] pcm_buf = new byte[size];
						AudioRecord _ar;
						if (is16bit)
						{
							_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm_buf.length);
						}
						else
						{
							_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length);
						}
						try {
							_ar.startRecording();
							while (_SpeakerIndex >= 0) {
								if (_ar.read(pcm_buf, 0, pcm_buf.length) > 0) {
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer_NEW(bs, bs.length);
								}
								// Each byte pair is read as a little-endian value v, taken as
								// 65535 - v when v is 32768 or more. For a 1024-byte buffer where
								// all 512 pairs give 1000, the sum is 512000. That gives 512000 /
								// 1024 / 2 = 250, and log10(251) * 10 is about 24.0.
								double _sum = 0d;
								for (int i = 0; i < size; i+=2) {
									int value = (pcm_buf[i]&0xFF) + ((pcm_buf[i + 1]&0xFF) << 8); 
									
									short change = 0;
									if(value >= 32768) {
										change = (short) (65535 - value); 
									}
									
									else {
										change = (short) value;
									}
									_sum += Math.abs(change);
								}
								// Gets the volume
								_AudioVolume = Math.log10((_sum / (double)size / 2) + 1) * 10;
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Only stores the value; nothing shown reads _CalcInterval.
	 */
	public void SetFPSCalcInterval(int _interval) {
		_CalcInterval = _interval;
	}
	
	/**
	 * Returns _FPS; nothing shown writes it.
	 */
	public int GetFPS() {
		return _FPS;
	}

	 
}
