/*
 * Builds little-endian request payloads through P2PCommand, sends them with the inherited
 * SendCommand, SendCommandAndWaitResp and GetCommand calls, and turns the fixed-layout binary
 * replies into JSON arrays of rooms, sensors and scenes. Each method catches its own exceptions,
 * logs them, and reports failure as -1, false or null instead of throwing. SensorToByte fixes the
 * 48-byte sensor record, and GetSensorInfo and GetSceneDetail both use its length as the stride
 * when they walk a reply. GetSceneInfo calls GetSceneDetail once per scene it parsed, so one call
 * can cost several round trips.
 */
package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

	/**
	 * Maps a caller's channel index to the AV channel id used in the video-out request. A negative
	 * entry marks a channel that SetVideoOut must not use.
	 */
	private int[] _avChID;
	/**
	 * Used only as a prefix on log lines, so that lines from several tunnels can be told apart.
	 */
	private String _UID = "";

	/**
	 * Returns the isVideoOut value from the device's reply, or -1 when the channel is out of
	 * range, is not mapped, gets no reply, or throws. A null _avChID throws at the length check
	 * and ends in -1.
	 */
	public int SetVideoOut(int channel, int videoOut, int timeout) {

		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (channel >= 0 && channel < _avChID.length) {
				int avChoutID = _avChID[channel];
				if (avChoutID >= 0) {
					// The request carries the mapped AV channel id, not the caller's index, but
					// the command itself goes out on the caller's channel.
					byte[] ret = SendCommandAndWaitResp(channel, 1076, P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(avChoutID, videoOut), timeout);
					if (ret != null) {
						P2PCommand.SMsgAVIoctrlSetVideoOutResp sMsgAVIoctrlVideoOutQueryResp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();
						// The reply holds the channel at bytes 0 to 3 and the video-out flag at
						// bytes 4 to 7. Only the flag is returned.
						sMsgAVIoctrlVideoOutQueryResp.channel = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
						sMsgAVIoctrlVideoOutQueryResp.isVideoOut = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
						return sMsgAVIoctrlVideoOutQueryResp.isVideoOut;
					}
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}


	/**
	 * The name is copied as UTF-8 into a zero-padded 256-byte field. A name longer than 256 bytes
	 * makes arraycopy throw, which ends in false. Any non-null reply counts as success, and its
	 * content is never read.
	 */
	public boolean AddRoomInfo(int channelID, String roomName, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] tmp = roomName.getBytes("UTF-8");
			byte[] name = new byte[256];
			System.arraycopy(tmp, 0, name, 0, tmp.length);
			byte[] ret = SendCommandAndWaitResp(0, 1550, P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(channelID, name), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add room :  " + roomName
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveRoomInfo(int channelID, int roomID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Success means only that a non-null reply came back within timeout. The reply body is
			// not checked.
			byte[] ret = SendCommandAndWaitResp(0, 1554, P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(channelID, roomID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove room :  " + roomID	+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Returns null only when the request cannot be sent or an exception occurs. Once the request
	 * has gone out, it returns the rooms gathered so far, which may be an empty array.
	 */
	public JSONArray GetRoomInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (SendCommand(channel, 1548, P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(channel))) {
				JSONArray rooms = new JSONArray();
				int total = 0;
				byte[] data_buffer = new byte[2048];
				int room_id = 0;
				String room_name = null;
				JSONArray room_sids = null;
				byte[] room_name_bytes = new byte[64];
				byte[] room_sids_bytes = new byte[128];
				// the room list may arrive in several response packets
				while (GetCommand(channel, 1549, data_buffer, timeout)) {
					// Each reply packet has total at byte 4 and the number of records in this
					// packet at byte 12. A count of zero or less, or one at least as large as
					// total, is treated as total.
					total = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, 4);
					int count = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, 12);
					if (count <= 0 || count >= total) {
						count = total;
					}
					Tools.Log_2.Print(2, _UID + " GetRoomInfo : " + channel + "/" + count + "/" + total);
					// 16-byte header, then 200-byte records: id, 64-byte name, sensor count, up to 32 sensor ids
					for (int i = 0; i < count; i++) {
						int off = 16 + i * 200;
						// This caps each packet at ten records. For i = 9, off is 1816 and 1816 +
						// 200 = 2016 fits in the buffer; for i = 10, off + 200 = 2216, so the loop
						// stops.
						if (off + 200 >= 2048) {
							break;
						}
						System.arraycopy(data_buffer, off + 4, room_name_bytes, 0, 64);
						System.arraycopy(data_buffer, off + 4 + 64 + 4, room_sids_bytes, 0, room_sids_bytes.length);
						room_id = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, off);
						int sensorsLength = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, off + 4 + 64);
						// Records with an id of zero or less are dropped. They never count toward
						// total, so the outer loop may then end only when GetCommand returns
						// false.
						if (room_id > 0) {
							room_name = Tools.ExtTrim(room_name_bytes);
							room_sids = new JSONArray();
							// The 128-byte id block holds at most 32 four-byte ids. The loop stops
							// at 32 whatever the sensor count says, and ids of zero or less are
							// dropped.
							for (int j = 0; j < sensorsLength && j < 32; j++) {
								int sensor_id = P2PCommand.Packet.byteArrayToInt_Little(room_sids_bytes, j * 4);
								if (sensor_id > 0) {
									room_sids.put(sensor_id);
								}
							}
							JSONObject room = new JSONObject();
							room.put("id", room_id);
							room.put("name", room_name);
							room.put("sensors", room_sids);
							rooms.put(room);
						}
					}
					// Once total rooms have been collected, the loop returns without waiting for
					// another packet.
					if (rooms.length() >= total) {
						break;
					}
				}
				return rooms;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}


	/**
	 * A missing or non-positive id returns false before anything is sent. A missing name or
	 * sensors array throws a NullPointerException, which ends in false.
	 */
	public boolean SetRoomInfo(int channel, JSONObject room_info, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int room_id = room_info.optInt("id",-1);
			JSONArray sensors = room_info.optJSONArray("sensors");
			if (room_id <= 0) return false;
			String room_name = room_info.optString("name",null);


			// layout: id, 64-byte name, sensor count, sensor ids
			byte[] mData = new byte[1024];
			byte[] room_name_bytes = room_name.getBytes("UTF-8");
			// For id 5 with two sensors, bytes 0 to 3 hold 5, bytes 4 to 67 hold the name, bytes
			// 68 to 71 hold 2, and the ids follow from byte 72. Everything after the last id stays
			// zero up to 1024 bytes.
			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(room_id), 0, mData, 0, 4);
			System.arraycopy(room_name_bytes, 0, mData, 4, room_name_bytes.length);
			int sensor_index = 4 + 64 + 4;


			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sensors.length()), 0, mData, sensor_index - 4, 4);

			// Only positive ids are written. Each one moves the write position forward by four
			// bytes.
			for (int i=0;i<sensors.length();i++) {
				int sid = sensors.optInt(i,0);
				if (sid>0) {
					byte[] sid_bytes = P2PCommand.Packet.intToByteArray_Little(sid);
					System.arraycopy(sid_bytes, 0, mData, sensor_index, 4);
					sensor_index += 4;
				}
			}

			// The command goes out on channel 0, and the channel argument travels inside the
			// payload.
			byte[] ret = SendCommandAndWaitResp(0, 1552, P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(channel, mData), timeout);
			if (ret != null) {
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public JSONArray GetSensorInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// The reply is read into a 4096-byte buffer. It has total at byte 4 and count at byte
			// 12, with the same rule as the room list: a count of zero or less, or at least total,
			// means total.
			byte[] ret = SendCommandAndWaitResp(0, 1536, P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(channel), 4096, timeout);
			if (ret != null) {
				int total = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				JSONArray sensors = new JSONArray();
				if (count <= 0 || count >= total) count = total;
				Tools.Log_2.Print(2, _UID + " GetSensorInfo : " + count + "/" + total);
				byte[] sensor_name_bytes = new byte[16];
				byte[] otherbytes = new byte[7];
				byte[] sensor_bytes = SensorToByte(null);
				int sensor_id = 0;
				String sensor_name = null;
				// 16-byte header, then sensor records as built by SensorToByte
				for (int i=0;i<count;i++) {
					// The stride is 48 bytes, so record i = 2 starts at 16 + 96 = 112. A record
					// that would reach the end of ret stops the loop.
					int off = i*sensor_bytes.length+16;
					if (off + sensor_bytes.length >= ret.length) break;
					System.arraycopy(ret, off + 4, sensor_name_bytes, 0, 16);
					System.arraycopy(ret, off + 4 + 16, otherbytes, 0, 7);
					sensor_id =  P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					sensor_name = Tools.ExtTrim(sensor_name_bytes);

					JSONObject s = new JSONObject();
					s.put("id", sensor_id);
					s.put("name", sensor_name);
					// The flags are Java signed bytes, so a raw value above 127 shows up as
					// negative in the JSON. For example, 200 reads as -56.
					s.put("type", otherbytes[0]);
					s.put("status", otherbytes[1]);
					s.put("is_push_alarm_on", otherbytes[2]);
					s.put("battery", otherbytes[3]);
					s.put("is_siren_alarm_on", otherbytes[4]);
					s.put("is_health_type", otherbytes[5]);
					s.put("is_scene_affect", otherbytes[6]);
					sensors.put(s);

				}
				return sensors;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}


	public boolean AddSensorInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			// The request carries only the channel. A non-null reply is treated as success.
			byte[] ret = SendCommandAndWaitResp(0, 1538, P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(channel), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add sensor :  SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveSensorInfo(int channel, int sensorID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] ret = SendCommandAndWaitResp(0, 1542, P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(channel, sensorID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove sensor : " + sensorID + " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * With a null argument it returns an all-zero 48-byte template, which callers use only for its
	 * length. Otherwise it writes the id at byte 0, the name from byte 4, and seven flag bytes at
	 * bytes 20 to 26. A missing name throws, and the method then returns null.
	 */
	public byte[] SensorToByte(JSONObject sensor) {
		try {
			// 48-byte record: id, 16-byte name, then one byte per flag
			byte[] mData= new byte[48];
			if (sensor!=null) {
				byte[] id_byte = P2PCommand.Packet.intToByteArray_Little(sensor.optInt("id",-1));
				String sensor_name = sensor.optString("name",null);
				System.arraycopy(id_byte, 0, mData, 0, id_byte.length);
				System.arraycopy(sensor_name.getBytes(), 0, mData, 4, sensor_name.getBytes().length);
				// The default of -1 for type and status is stored as the byte 0xFF.
				mData[20] = (byte)sensor.optInt("type",-1);
				mData[21] = (byte)sensor.optInt("status",-1);
				mData[22] = (byte)sensor.optInt("is_push_alarm_on",0);
				mData[23] = (byte)sensor.optInt("battery",0);
				mData[24] = (byte)sensor.optInt("is_siren_alarm_on",0);
				mData[25] = (byte)sensor.optInt("is_health_type",0);
				mData[26] = (byte)sensor.optInt("is_scene_affect",0);
			}
			return mData;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			return null;
		}
	}
	public boolean SetSensorInfo(int channel, JSONObject sensor, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Sensors without a positive id are rejected before SensorToByte is called.
			if (sensor.optInt("id",-1)<=0) return false;
			SendCommandAndWaitResp(0, 1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(channel, SensorToByte(sensor)), timeout);
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			return false;
		}
	}

	public boolean AddSceneInfo(int channel, String sceneName, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] name = new byte[256];
			// The name is encoded with the platform default charset, unlike AddRoomInfo, and
			// padded to 256 bytes. A longer name throws, which ends in false.
			byte[] scene_name = sceneName.getBytes();
			System.arraycopy(scene_name, 0, name, 0, scene_name.length);
			byte[] ret = SendCommandAndWaitResp(0, 1562, P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(channel, name), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add scene :  " + sceneName
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveSceneInfo(int channel, int sceneID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Success depends only on a non-null reply.
			byte[] ret = SendCommandAndWaitResp(0, 1570, P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(channel, sceneID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove scene : " + sceneID
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Returns null both on failure and when the device reports no scenes. Callers cannot tell an
	 * empty list from an error.
	 */
	public JSONArray GetSceneInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			JSONArray scenes = new JSONArray();
			byte[] ret = SendCommandAndWaitResp(0, 1560, P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(channel), 2048, timeout);
			if (ret != null) {
				// first header field is the currently selected scene
				int SceneID = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				int TotalScene = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				if (count <= 0 || count >= TotalScene) count = TotalScene;
				Tools.Log_2.Print(2, _UID + " GetSceneInfo : " + SceneID + "/" + count + "/" + TotalScene);
				byte[] scene_name_byte = new byte[64];

				// 16-byte header, then 68-byte records: id and 64-byte name
				for (int i=0;i < count;i++) {
					int off =16+i*68;
					// Records are 68 bytes, so record 1 starts at 84. A record that would reach
					// the end of ret ends parsing.
					if (off + 68 >= ret.length) break;
					System.arraycopy(ret, off + 4, scene_name_byte, 0, 64);
					int scene_id = P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					String scene_name = Tools.ExtTrim(scene_name_byte);

					JSONObject s = new JSONObject();
					s.put("id",scene_id);
					s.put("name",scene_name);
					// Exactly the scene whose id matches header byte 0 is flagged. If none
					// matches, no scene is selected.
					s.put("selected",scene_id == SceneID);
					s.put("sensors",new JSONArray());
					scenes.put(s);
				}
			}
			// Each parsed scene gets its own GetSceneDetail round trip with a fixed 3000 timeout,
			// independent of the caller's timeout. If the detail call returns null, the empty
			// sensors array set earlier stays in place.
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject sc = scenes.getJSONObject(i);
				JSONArray sd = GetSceneDetail(channel, sc.optInt("id", -1), 3000);
				if (sd != null) {
					sc.put("sensors", sd);
				}
			}
			if (scenes.length() > 0) return scenes;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;

	}

	/**
	 * Only count at byte 12 is used; no total is clamped against it. Records use the 48-byte
	 * sensor layout. The method returns null when the reply is missing, holds no records, or
	 * throws.
	 */
	public JSONArray GetSceneDetail(int channel, int scene_id, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " Get Sensors of Scene : " + scene_id);
			JSONArray sensors = new JSONArray();
			byte[] ret = SendCommandAndWaitResp(0, 1564, P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(channel, scene_id), 2048, timeout);
			if (ret != null) {
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				byte[] sensor_name_bytes = new byte[16];
				byte[] otherbytes = new byte[7];
				byte[] sensor_bytes = SensorToByte(null);
				for (int i=0;i<count;i++) {
					int off=16+sensor_bytes.length*i;
					if (off + sensor_bytes.length >= ret.length) break;
					System.arraycopy(ret, off + 4, sensor_name_bytes, 0, 16);
					System.arraycopy(ret, off + 4 + 16, otherbytes, 0, 7);
					int sensor_id = P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					String sensor_name = Tools.ExtTrim(sensor_name_bytes);
					JSONObject sensor_temperary = new JSONObject();

					sensor_temperary.put("id", sensor_id);
					sensor_temperary.put("name", sensor_name);
					sensor_temperary.put("type", otherbytes[0]);
					sensor_temperary.put("status", otherbytes[1]);
					sensor_temperary.put("is_push_alarm_on", otherbytes[2]);
					sensor_temperary.put("battery", otherbytes[3]);
					sensor_temperary.put("is_siren_alarm_on", otherbytes[4]);
					sensor_temperary.put("is_health_type", otherbytes[5]);
					sensor_temperary.put("is_scene_affect", otherbytes[6]);
					sensors.put(sensor_temperary);
				}
				Tools.Log_2.Print(2, "GetSceneDetail : " + sensors.toString());
			}
			if (sensors.length()>0) return sensors;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}

	public boolean SetSceneInfo(int channel, JSONObject scene, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			// The id defaults to -1 and the name to "none". The name is copied with the default
			// charset into a zero-padded 256-byte head.
			int sceneID = scene.optInt("id",-1);
			String sceneName = scene.optString("name","none");
			byte[] sceneHead = new byte[256];
			byte[] scene_name_byte=sceneName.getBytes();
			System.arraycopy(scene_name_byte, 0, sceneHead, 0, scene_name_byte.length);
			byte[] ret = SendCommandAndWaitResp(0, 1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(sceneID, sceneHead), 2048, timeout);
			// A non-null reply returns true right away.
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " edit scene :  " + sceneName + " SUCCESS");
				return true;
			}
			SetSceneDetail(channel, scene, timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

}
