/*
 * Sends device commands through the tunnel that this class extends, one public method per
 * operation: each builds a small request byte array, sends it with the inherited SendCommand,
 * SendCommandAndWaitResp or GetCommand calls, and turns the reply into a boolean, an int, a raw
 * byte array or JSON. Most requests go out on channel 0. The playback, motion, PIR, audio and
 * file-playing calls use the caller's channel, and most of those first check it against the
 * _avChID table. _UID only labels log lines, and _TimeOut is the fixed wait for the arm/disarm
 * schedule calls. Every method catches its own exceptions, logs them, and reports failure as
 * false, null, -1 or 0 instead of throwing.
 */
package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {
	/**
	 * Prefixed to every log line so output from different tunnels can be told apart; starts empty.
	 */
	private String _UID = "";
	/**
	 * 3 * 1000, the wait passed by the two arm/disarm schedule methods, which take no timeout
	 * argument of their own.
	 */
	private int _TimeOut = 3 * 1000;
	/**
	 * Per-channel table; the channel-specific status methods go ahead only when the channel is a
	 * valid index into it and its entry is zero or more, and SetRECaudiogMode sends the entry
	 * itself as the request's channel field.
	 */
	private int[] _avChID;

	/**
	 * Builds the request from fileType + channel, the value 8 and 0, and succeeds only if reply
	 * byte 0 equals that same 8 and reply byte 4 is zero; no reply, any other bytes or an
	 * exception end in the FAIL log and false.
	 */
	public boolean DeletePlayback(int channel, P2PCommand.STimeDay date, int fileType, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// The first field is a sum, so fileType 2 and channel 1 send 3; a null date is sent as
			// 16 zero bytes instead of throwing.
			byte[] data = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileType + channel, 8, 0,
					(date == null) ? new byte[16] : date.toByteArray());
			byte[] recvdata = SendCommandAndWaitResp(channel, 794, data, timeout);

			if (recvdata != null)
				if ((recvdata[0] == 8) && (recvdata[4] == 0))
					return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same command code as DeletePlayback but with 17 in place of 8, and success is read only from
	 * reply byte 8 being 1. There is no null guard here, so a null date throws a
	 * NullPointerException, which is caught and gives false.
	 */
	public boolean DeletePlayback_FW2(int channel,P2PCommand.STimeDay date, int fileType, int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] data = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileType + channel, 17, 0, date.toByteArray());
			byte[] recvdata=SendCommandAndWaitResp(channel, 794, data, timeout);
			Tools.Log_2.Print(2,"data:"+recvdata);
			if (recvdata != null)
				if ((recvdata[8] == 1))
					return true;
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}
	
	/**
	 * Sends four zero bytes on channel 0 and hands back the reply unparsed; the caller decodes it.
	 * Null means no reply or an exception.
	 */
	public byte[] GetArm_DisArmSchedule() {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] req = { 0x0, 0x0, 0x0, 0x0 };
			byte[] resp = SendCommandAndWaitResp(0,4154, req, 4, _TimeOut);
			if (resp != null)
				return resp;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return null;
	}

	/**
	 * The packet is passed through as given, and true means only that SendCommand returned without
	 * throwing, since its return value is not examined.
	 */
	public boolean SetArm_DisArmSchedule(byte[] packet) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			SendCommand(0,4152, packet, _TimeOut);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
	
	/**
	 * The reply is a 36-byte block: byte 0 is the camera, then five columns of seven day entries,
	 * namely week at 1+i, start hour at 8+i, start minute at 15+i, end hour at 22+i and end minute
	 * at 29+i. For day i = 2 the bytes read are 3, 10, 17, 24 and 31. The last index read is 35,
	 * so a shorter reply throws, is caught, and gives null.
	 */
	public JSONArray GetPirSchedule(int channel, int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[36];
			req[0]=(byte)channel;
			byte[] resp = SendCommandAndWaitResp(0,4130, req, 36, timeout);
			if(resp!=null){
				JSONObject json;
				JSONArray array = new JSONArray();
					for(int i=0;i<7;i++){
						json= new JSONObject();
						// The single camera byte is copied into all seven day objects so that each
						// entry is self-contained.
						json.put("Camera", resp[0]);
						json.put("week", resp[1+i]);
						json.put("StartDateHour", resp[1+i+7]);
						json.put("StartDateMinute", resp[1+i+14]);
						json.put("EndDateHour", resp[1+i+21]);
						json.put("EndDateMinute", resp[1+i+28]);
						array.put(json);
					}
				return array;
			}
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}
	
	/**
	 * Inverse of GetPirSchedule, using the same 36-byte layout. The array must hold at least seven
	 * objects, and Camera is read only from the first. Each value is parsed from its string form
	 * and cast to byte, which keeps the low 8 bits, so 300 is sent as 44.
	 */
	public boolean SetPirSchedule(int channel, int status, JSONArray array,int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[36];
			req[0]=(byte) Integer.parseInt(array.getJSONObject(0).get("Camera").toString());
			for(int i=0;i<7;i++){
				req[1+i]=(byte) Integer.parseInt(array.getJSONObject(i).get("week").toString());
				req[1+i+7]=(byte) Integer.parseInt(array.getJSONObject(i).get("StartDateHour").toString());
				req[1+i+14]=(byte) Integer.parseInt(array.getJSONObject(i).get("StartDateMinute").toString());
				req[1+i+21]=(byte) Integer.parseInt(array.getJSONObject(i).get("EndDateHour").toString());
				req[1+i+28]=(byte) Integer.parseInt(array.getJSONObject(i).get("EndDateMinute").toString());
			}
			// The reply is not inspected; only an exception during parsing or sending is logged.
			SendCommandAndWaitResp(0, 4128, req, 36, timeout);
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return true;
	}
	
	
	/**
	 * Places the channel at offset 14 of an otherwise zero 24-byte request and returns the raw
	 * reply, which may be null.
	 */
	public byte[] GetBatteryStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(0, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[24];
			req[14] = (byte) channel;
			return SendCommandAndWaitResp(0, 4106, req, 24, timeout);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
			return null;
		}
	}

	/**
	 * Decodes the reply as a little-endian long starting at offset 0. Any exception, for example
	 * from a missing or short reply, is logged and 0 is returned, the same value a device
	 * reporting 0 would give.
	 */
	public long GetPlaybackCBR(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[4];
			byte[] resp = SendCommandAndWaitResp(0, 4166, req, 4, timeout);
			return P2PCommand.Packet.byteArrayToLong_Little(resp, 0);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return 0;
	}

	/**
	 * Encodes max with longToByteArray_Little; success means some reply arrived, and its contents
	 * are not checked.
	 */
	public boolean SetPlaybackCBR(long max, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = P2PCommand.Packet.longToByteArray_Little(max);
			if (SendCommandAndWaitResp(0, 4164, req, 4, timeout) != null)
				return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}

	/**
	 * Works in two steps: it sends the device byte with command 4138, then, only if that send
	 * succeeded, waits for command 4139 to fill a 5-byte buffer.
	 */
	public boolean GetFwUpdateVersion(int updateDevice, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (SendCommand(0, 4138, new byte[] { (byte) updateDevice }, 2)) {
				// Version : 5bytes
				byte[] req = new byte[5];
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				if (GetCommand(0, 4139, req, timeout)) {
					Tools.Log_2.Print(2, "GetCommend RwUpdate Version success");
					try {
						// An all-zero reply yields false; any nonzero byte among the five yields
						// true.
						if (req[0] == 0 && req[1] == 0 && req[2] == 0 && req[3] == 0 && req[4] == 0)
							return false;
						else
							return true;
					} catch (Exception e2) {
						Tools.ExceptionMsgPrintOut(e2, new Object().getClass());
					}
				}
				Tools.Log_2.Print(2, "GetCommend RwUpdate Version fail");
				return true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL");
		return false;
	}

	/**
	 * Sends the firmware type with 4136, then repeatedly reads 7 status bytes with 4137 and passes
	 * each set to the callback as JSON. The loop ends when byte 6 equals 2, which returns true, or
	 * when GetCommand reports failure. An exception inside one pass, including one thrown by the
	 * callback, is logged and the loop keeps reading.
	 */
	public boolean setFwUpdateStatus(byte updateFwType, AbstractObject.IFwUpdateCallback callback, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			if (SendCommand(0, 4136, new byte[] { updateFwType }, 2)) {
				// Reused on every pass; each GetCommand overwrites all seven bytes before they are
				// copied into a fresh JSONObject.
				byte[] req = new byte[7];
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object() {}.getClass()) + " success");
				// Report each status update until the update is finished
				while (GetCommand(0, 4137, req, timeout)) {
					JSONObject json;
					try {
						json = new JSONObject();
						json.put("ServerDownload", req[0]);
						json.put("DownloadSchedule", req[1]);
						json.put("MD5Check", req[2]);
						json.put("UpdateTx", req[3]);
						json.put("UpdateCam_Number", req[4]);
						json.put("UpdateTxStatus", req[5]);
						json.put("RxTxUpdateFinish", req[6]);
						callback.OnResults(json);
						if (req[6] == 2)
							return true;
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
				return true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
		return false;
	}

	/**
	 * Sends the single byte 1 with command 4142 and reports true.
	 */
	public boolean GetFwUpdateReboot(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			SendCommand(0, 4142, new byte[] { (byte) 1 }, 2);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return true;
	}

	/**
	 * Sends four zero bytes with 64 as the extra argument and returns the raw reply, or null.
	 */
	public byte[] GetPairCamera(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { 0x0, 0x0, 0x0, 0x0 };
			byte[] resp = SendCommandAndWaitResp(0, 4148, req, 64, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	/**
	 * The channel is narrowed to one byte, so only its low 8 bits reach the device; the raw reply
	 * is returned, or null.
	 */
	public byte[] SetPairCamera(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { (byte) channel };
			byte[] resp = SendCommandAndWaitResp(0, 4146, req, 64, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	/**
	 * Same shape as SetPairCamera but uses command 4150 and passes 65 instead of 64.
	 */
	public byte[] DeletePairCamera(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { (byte) channel };
			byte[] resp = SendCommandAndWaitResp(0, 4150, req, 65, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	public boolean SetLiveViewTimeOut(byte[] req, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// A clone is sent so that later changes the caller makes to its array cannot alter
			// what was handed to SendCommand.
			SendCommand(0, 4140, req.clone(), 2);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return true;
	}

	/**
	 * Returns 1 when reply byte 0 is positive and 0 otherwise. Because Java bytes are signed, 0x80
	 * reads as -128 and maps to 0. A failed channel check, no reply or an exception gives -1.
	 */
	public int CheckFilePlayingMode(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp.parseContent();
				byte[] recvdata = SendCommandAndWaitResp(channel, 4194, data, timeout);

				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp resp = new P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp();
					resp.CheckFileplaingStatus = recvdata[0];

					return (resp.CheckFileplaingStatus > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Decodes little-endian ints from the reply at offsets 0 and 1 and returns the one from offset
	 * 1; -1 on a failed channel check, no reply or an exception.
	 */
	public int GetMDStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetIsMD_EnableReq.parseContent(channel, 0);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4199, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp resp = new P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return resp.status;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Success means only that a reply arrived; the decoded channel and status are filled in but
	 * not returned or compared with what was sent.
	 */
	public boolean SetMDStatus(int channel, int status, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, status);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4197, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp resp = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return true;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same pattern as GetMDStatus with command 4203 and the PIR sensitivity message types; the
	 * returned value is the int decoded at offset 1.
	 */
	public int GetPIRStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetIsPirSensitivityReq.parseContent(channel, 0);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4203, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp resp = new P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.pir_status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return resp.pir_status;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Like SetMDStatus: true as soon as any reply arrives, and the decoded fields are discarded.
	 */
	public boolean SetPIRStatus(int channel, int status, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlSetIsPirSensitivityReq.parseContent(channel, status);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4201, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp resp = new P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.reserved = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return true;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same positive-to-1 mapping as CheckFilePlayingMode, applied to reply byte 0; -1 on any
	 * failure.
	 */
	public int GetRECaudiogMode(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetRECaudioResp.parseContent();

				byte[] recvdata = SendCommandAndWaitResp(channel, 4192, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetRECaudioResp resp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
					resp.RecDisableAudio = recvdata[0];
					return (resp.RecDisableAudio > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * The payload carries _avChID[channel], not the channel number, while the channel argument
	 * still selects where the command is sent. The reply is decoded with the Get response type and
	 * mapped the same way, so 1, 0 or -1 is returned.
	 */
	public int SetRECaudiogMode(int channel, byte mode, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {

				byte[] data = P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(_avChID[channel], mode);

				byte[] recvdata = SendCommandAndWaitResp(channel, 4190, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetRECaudioResp resp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();

					resp.RecDisableAudio = recvdata[0];

					return (resp.RecDisableAudio > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	
}
