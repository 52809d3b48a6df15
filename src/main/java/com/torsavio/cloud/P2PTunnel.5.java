/*
 * Wraps one device session for a client: it sends audio frames through AVAPIs, sends keep-alives
 * and request/response commands, and decodes the binary replies into JSON or plain numbers. Each
 * query builds a request payload, sends it with SendCommandAndWaitResp or SendCommand/GetCommand,
 * and reads fields at fixed byte offsets, with little-endian integers except in the event list
 * header. The session ID and per-channel IDs decide whether a request may be sent at all. Audio
 * counters are changed by sends and read through getters. Failures are logged and come back as
 * null, -1, 0 or an empty string instead of being thrown.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

	private String _UID = "";
	/**
	 * Starts at -1; SendKeepAliveCMD only sends when this is zero or more, and GetRXFW_Update uses
	 * it as an index.
	 */
	private int _avSessionID = -1;
	/**
	 * One ID per channel; a negative entry makes SetFwUpgradeCtrl and GetDeviceInfo refuse that
	 * channel.
	 */
	private int[] _avChID;
	/**
	 * A negative value makes both audio senders return false without calling AVAPIs.
	 */
	private int _SpeakerIndex;	
	private boolean _forceRLYMode;
	
	// control status
	private boolean _isGetFirstIFrame2;

	//for data receive
	private int _receiveData_ErrorCode;
	private int _FailFPS;
	private int _FrameCount;
	private int _FailFrameCount;
	private long _BPS;
	private double _AudioVolume;
	private int _AudioPKCount;
	private int _FailAudioPKCount;	
	/**
	 * Passed unchanged with every audio send.
	 */
	private byte[] _FrameInfo;
	private byte[] _isAliveData;
	/**
	 * Per-slot flags written by ResetRXFW_Update at index ch and read by GetRXFW_Update at index
	 * _avSessionID.
	 */
	private int[] _RXFW_hasUpdate;
	
	public int GetFailFPS() {
		return _FailFPS;
	}
	
	public int GetAudioPKCount() {
		return _AudioPKCount;
	}
	
	public int GetFailAudioPKCount() {
		return _FailAudioPKCount;
	}
	
	/**
	 * Zeroes both counters that SendAudioBuffer updates, so the next reading counts only sends
	 * made after this call.
	 */
	public void ResetAudioPKCount() {
		_AudioPKCount = 0;
		_FailAudioPKCount = 0;
	}
	
	public int GetFrameCount() {
		return _FrameCount;
	}
	
	public int GetFailFrameCount() {
		return _FailFrameCount;
	}
	
	public long GetBPS() {
		return _BPS;
	}
	
	public double GetAudioVolume() {
		return _AudioVolume;
	}
	
	public boolean GetReceiveFirstIFrame() {
		return _isGetFirstIFrame2;
	}
	
	public void SetForceRLYMode(boolean value) {
		_forceRLYMode = value;
	}
	
	public boolean GetForceRLYMode() {
		return _forceRLYMode;
	}
	
	public int GetReceiveDataCode() {
		return _receiveData_ErrorCode;
	}
	
	/**
	 * Returns the "NetMode" entry of the session info as text, or "" when there is no session info
	 * or reading it throws.
	 */
	public String GetSessionMode() {
		String result = "";
		try {
			JSONObject sessionObj = GetSessionInfo();
			if(sessionObj != null) {
				result = sessionObj.get("NetMode").toString();
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			
		}
		
		return result;
	}
	
	/**
	 * Counts each attempt as a success when avSendAudioData returns zero or more and as a failure
	 * otherwise; an exception adds to neither counter.
	 */
	private boolean SendAudioBuffer(byte[] data, int len)
	{
		try 
		{
			if(_SpeakerIndex >= 0)
			{
				if(AVAPIs.avSendAudioData(_SpeakerIndex, data, len, _FrameInfo, 24) >= 0)
				{
					_AudioPKCount++;
					return true;
				}
				else
					_FailAudioPKCount++;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
	
	/**
	 * Same send as SendAudioBuffer, but it leaves the counters alone and logs the negative return
	 * code instead.
	 */
	private boolean SendAudioBuffer_NEW(byte[] data, int len)
	{
		try 
		{
			if(_SpeakerIndex >= 0)
			{
				int av_ret = AVAPIs.avSendAudioData(_SpeakerIndex, data, len, _FrameInfo, 24);
				if(av_ret >= 0)
					return true;
				Tools.Log_2.Print(2, "SendAudioBuffer_NEW fail : " + av_ret);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
		
	/**
	 * Returns true once the command has been handed to SendCommand, whatever SendCommand itself
	 * reports; it returns false only when there is no session or the call throws.
	 */
	public boolean SendKeepAliveCMD() {
		boolean result = false;
		try {
			if(_avSessionID >= 0) {
				SendCommand(0, 1096, _isAliveData, 2);
				Tools.Log_2.Print(0, _UID + " SendKeepAliveCMD");
				result = true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		return result;
	}
	
	public JSONObject SetFwUpgradeCtrl(int ch, byte state, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// The bounds check comes before the array read, so a bad ch falls through to the FAIL
			// log and null instead of throwing.
			if (ch >= 0 && ch < _avChID.length && _avChID[ch] >= 0) {
				JSONObject result = new JSONObject();
				byte[] recvBuf = SendCommandAndWaitResp(ch, 1030, P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(_avChID[ch], state), timeout);
				if(recvBuf != null) {
					// Runs only after a reply has arrived and before the reply is decoded.
					ClearAllBuffer(ch);
					P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp fwUpgradeCtrlResp = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();
					fwUpgradeCtrlResp.status = recvBuf[0];
					fwUpgradeCtrlResp.tx_status = recvBuf[1];
					// Bytes 2 and 3 are skipped; the two versions are little-endian ints at
					// offsets 4 and 8.
					fwUpgradeCtrlResp.version = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 4);
					fwUpgradeCtrlResp.tx_version = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 8);
					result.put("rx_status", fwUpgradeCtrlResp.status);
					result.put("tx_status", fwUpgradeCtrlResp.tx_status);
					result.put("rx_version", fwUpgradeCtrlResp.version);
					result.put("tx_version", fwUpgradeCtrlResp.tx_version);
					
					// The four puts above always make this true, so any reply yields a result.
					if(result.length() > 0)
						return result;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
		
		return null;
	}
	
	/**
	 * Combines two independent requests on one channel; either reply can fail alone, and null is
	 * returned only when both fail and result stays empty.
	 */
	public JSONObject GetDeviceInfo(int ch, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			if (ch >= 0 && ch < _avChID.length && _avChID[ch] >= 0) {
				JSONObject result = new JSONObject();
				byte[] byte_Array = new byte[64];
				byte[] pEmpty = new byte[64];
				byte[] recvBuf = SendCommandAndWaitResp(ch, 816, byte_Array, timeout);
				if(recvBuf != null) {
					byte[] modelBuf = new byte[16];
					byte[] venderBuf = new byte[16];
					// Reply layout: model in bytes 0–15, vendor in 16–31, and little-endian ints
					// at 32, 36, 40 and 44.
					int storageTotal = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 40);
					int storageFree = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 44);
					
					System.arraycopy(recvBuf, 0, modelBuf, 0, 16);
					System.arraycopy(recvBuf, 16, venderBuf, 0, 16);
					
					result.put("model", Tools.ExtTrim(modelBuf));
					result.put("vender", Tools.ExtTrim(venderBuf));					
					result.put("version", P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 32));
					result.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 36));
					result.put("storage_total", storageTotal);
					result.put("storage_free", storageFree);
				}
				
				// Sent even when the first request failed; the addresses are 16-byte text fields
				// at offsets 4, 20 and 36.
				byte[] pRecvData = SendCommandAndWaitResp(ch, 1082, pEmpty, timeout);
				if(pRecvData != null) {
					byte[] deviceIP = new byte[16];
					byte[] gateway = new byte[16];
					byte[] netmask = new byte[16];
					
					System.arraycopy(pRecvData, 4, deviceIP, 0, 16);
					System.arraycopy(pRecvData, 20, gateway, 0, 16);
					System.arraycopy(pRecvData, 36, netmask, 0, 16);
					
					result.put("device_ipaddr", Tools.ExtTrim(deviceIP));					
					result.put("gateway_ipaddr", Tools.ExtTrim(gateway));
					result.put("netmask", Tools.ExtTrim(netmask));
				}
				Tools.Log_2.Print(2, result.toString());
				
				if(result.length() > 0)
					return result;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
		
		return null;
	}
	
	public JSONObject GetDeviceInfoEx(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			JSONObject result = new JSONObject();	
			byte[] IoBuf = new byte[1];			
			// All five version strings are read from one reply at 20-byte strides from offset 0,
			// so field n starts at 20*(n-1).
			byte[] pRecvData = SendCommandAndWaitResp(0, 4144, IoBuf, 90, timeout);
			if(pRecvData != null) {
				P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp stio = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
				System.arraycopy(pRecvData, 0, stio.Cam1_Version, 0, stio.Cam1_Version.length);
				System.arraycopy(pRecvData, 20, stio.Cam2_Version, 0, stio.Cam2_Version.length);
				System.arraycopy(pRecvData, 40, stio.Cam3_Version, 0, stio.Cam3_Version.length);
				System.arraycopy(pRecvData, 60, stio.Cam4_Version, 0, stio.Cam4_Version.length);
				System.arraycopy(pRecvData, 80, stio.SD_Card_Version, 0, stio.SD_Card_Version.length);
				
				result.put("cam1_version", Tools.ExtTrim(stio.Cam1_Version));
				result.put("cam2_version", Tools.ExtTrim(stio.Cam2_Version));
				result.put("cam3_version", Tools.ExtTrim(stio.Cam3_Version));
				result.put("cam4_version", Tools.ExtTrim(stio.Cam4_Version));
				result.put("sdcard_version", Tools.ExtTrim(stio.SD_Card_Version));				
			}
			
			Tools.Log_2.Print(2, result.toString());
			
			if(result.length() > 0)
				return result;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return null;
	}
		
	public int GetStreamCount(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter P2PTnnel GetStreamCount");

			byte[] pRecvData = SendCommandAndWaitResp(0, 808, P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent(), timeout);
			if(pRecvData != null) {
				P2PCommand.SMsgAVIoctrlGetSupportStreamResp stClient = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
				stClient.number = P2PCommand.Packet.byteArrayToInt_Little(pRecvData, 0);				
				Tools.Log_2.Print(2, _UID + " P2PTnnel GetStreamCount SUCCESS : " + stClient.number);
				// A failed reply or an exception falls through to -1, which keeps failure apart
				// from any count read from the reply.
				return (int)stClient.number;
			}
			
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}	
		
		Tools.Log_2.Print(4, _UID + " P2PTnnel GetStreamCount  FAIL");
		
		return -1;
	}
	
	public int GetRXFW_Update() {
		int result = 0;
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// An uninitialised array or an out-of-range session ID throws here; the catch turns
			// that into a return value of 0.
			result = _RXFW_hasUpdate[_avSessionID];
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID +  Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");			
		}
		
		return result;
	}
	
	/**
	 * The request always goes to channel 0; ch only chooses which slot of _RXFW_hasUpdate receives
	 * the result.
	 */
	private void ResetRXFW_Update(int ch, int timeout){
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] pRecvData = SendCommandAndWaitResp(0, 1127, P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0), timeout);
			if(pRecvData != null) {
				// the constructor parses the response into the static result field
				new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(pRecvData);
				_RXFW_hasUpdate[ch] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;
				Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + _UID + "; _RXFW_hasUpdate[" + ch + "] = " + _RXFW_hasUpdate[ch]);
			} else
				Tools.Log_2.Print(4, _UID +  Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	public JSONArray GetEventList(int ch, long beginTime, long endTime, int day, int weekday, int mounth, int timeout)
	{		
		JSONArray result;
		byte[] srcBuf;
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// Any negative channel is sent as 255.
			if(ch < 0)
				ch = 255;
			result = new JSONArray();
			srcBuf = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(ch, beginTime, endTime, (byte)0, (byte)0);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
			// Returns null only when building the request fails; after this point any failure
			// still returns the list, which may be partial or empty.
			return null;
		}
		
		try {
			byte[] dstBuf = new byte[8192];
			P2PCommand.SMsgAVIoctrlListEventResp _resp = null;
			int total = -1;
			
			Calendar.getInstance().setTime(new Date());
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");			
			
			// d1 and d2 are separate Date objects set to the requested range and used only for the
			// log line.
			Date d1 = Calendar.getInstance().getTime();
			Date d2 = Calendar.getInstance().getTime();
			
			d1.setTime(beginTime);
			d2.setTime(endTime);
			
			Tools.Log_2.Print(0, "GetEventList -> start : " + dateFormat.format(d1) + "; end : " + dateFormat.format(d2));
			
			// drain pending responses before sending the request
			int clear_i = 0;
			// Removes up to five stale 793 replies, each waiting 20, so leftovers from an earlier
			// query are not taken as replies to this request.
			while(clear_i < 5 && GetCommand(0, 793, dstBuf, 20))
				clear_i++;
			
			if(SendCommand(0, 792, srcBuf, 3))
			{
				JSONObject data;
				// Reads up to five reply packets, each waiting timeout/4; for example, a timeout
				// of 4000 allows 1000 per packet and 5000 in total at most.
				for(int i = 0; i < 5; i++)
				{
					if(GetCommand(0, 793, dstBuf, timeout / 4))
					{					
						_resp = new P2PCommand.SMsgAVIoctrlListEventResp();
						// The header total is read big-endian from bytes 4–7, unlike the
						// little-endian fields elsewhere; index, endflag and count are single
						// bytes at 8–10.
						_resp.total = P2PCommand.Packet.byteArrayToInt_Big(dstBuf, 4, 4);
						_resp.index = dstBuf[8];
						_resp.endflag = dstBuf[9];
						_resp.count = dstBuf[10];
						_resp.reserved = dstBuf[11];
						_resp.stEvent = new P2PCommand.SAvEvent();
						Tools.Log_2.Print(2, (_UID + " get data : " + (int)_resp.index + "/" + (int)_resp.count + "/" + _resp.total));
						// Endflag 2 adds a marker object holding only the flag and stops reading,
						// so a caller can tell this end apart from an empty list.
						if(_resp.endflag == 2)
						{
							data = new JSONObject();
							data.put("endflag", _resp.endflag);
							result.put(data);
							break;
						}
						if(_resp.total > 0)
						{
							if (total < _resp.total) {
								total = _resp.total;
							}	
							int offset = 12;
							// Event j starts at 12 + j * SAvEvent.getTotalSize(); the offset test
							// checks the offset of the previous event, so a record near the end of
							// the 8192-byte buffer can still be read.
							for (int j = 0; j < _resp.count && offset < 8192; j++) 
							{
								// An exception is caught for each record, so one unreadable event
								// is skipped without losing the events already collected.
								try {
									offset = 12 + (j * P2PCommand.SAvEvent.getTotalSize());
									System.arraycopy(dstBuf, offset, _resp.stEvent.utctime, 0, _resp.stEvent.utctime.length);
									P2PCommand.STimeDay utctime = new P2PCommand.STimeDay(_resp.stEvent.utctime);
									_resp.stEvent.event = dstBuf[offset + 8];
									_resp.stEvent.status = dstBuf[offset + 9];
									_resp.channel = dstBuf[offset + 10];
									Tools.Log_2.Print(2, _UID + " get event : " + utctime.year + "/" + utctime.month + "/" + utctime.day + "/" + utctime.hour + "/" + utctime.minute + "/" + utctime.second + "/" + "CH" + ch + "/" + _resp.channel);
									System.arraycopy(dstBuf, offset + 10, _resp.stEvent.reserved, 0, _resp.stEvent.reserved.length);
									data = new JSONObject();									
									data.put("channel", _resp.channel);
									data.put("localtime", utctime.getTimeInMillis(false));
									data.put("utctime", utctime.getLocalTime(false));
									data.put("time_buffer", Tools.BytesToBase64(_resp.stEvent.utctime).trim());
									data.put("event", _resp.stEvent.event);
									data.put("status", _resp.stEvent.status);
									result.put(data);
								} catch (Exception e) {
									Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
								}
							}
						}
						else
							break;
						// Any non-zero endflag other than 2 marks the last packet, but its events
						// are still added before the loop stops.
						if(_resp.endflag > 0)
							break;
					}
					else
					{						
						break;
					}
				}
			}
			
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}	
		
		return result;
	}	
}
