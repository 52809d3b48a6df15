/*
 * Holds the command codes for camera control messages and small classes that pack request payloads
 * into fixed-size byte arrays or read fields out of response bytes. Each response code is its
 * request code plus one. Most request builders put a channel number in byte 0 of a 4-byte buffer
 * and leave the rest zero. The light-status and light-config builders instead write 32-bit
 * integers with P2PCommand.Packet.intToByteArray_Little. Nearly all fields are static, so every
 * parseContent call or response construction overwrites values that any other reader of that class
 * sees.
 */
package tw.com.synerix.uguard;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.Tools;

public class CustomedAVIOCTRLDEFs {

	/**
	 * The reply to this request is decoded by SMsgAVIoctrlSetFWUpdateResp into a single int.
	 */
	public static final int IOTYPE_USER_IPCAM_SET_FWUPDATE_REQ = 0x0408; // SMsgAVIoctrlSetFWUpdateReq
	public static final int IOTYPE_USER_IPCAM_SET_FWUPDATE_RESP = 0x0409; // SMsgAVIoctrlSetFWUpdateResp

	/************** 867x *****************/
	// get camera type and battery level
	public static final int IOTYPE_USER_IPCAM_GET_TX_TYPE_REQ = 0x0450; // SMsgAVIoctrlGetCameraTypeReq
	public static final int IOTYPE_USER_IPCAM_GET_TX_TYPE_RESP = 0x0451; // SMsgAVIoctrlGetCameraTypeResp

	// set/get checking this device has Alarm service(web page:Alarm
	// Configuration) or not
	public static final int IOTYPE_USER_IPCAM_GET_TX_ALARM_REQ = 0x0452; // SMsgAVIoctrlGetCameraAlarmReq
	public static final int IOTYPE_USER_IPCAM_GET_TX_ALARM_RESP = 0x0453; // SMsgAVIoctrlGetCameraAlarmResp

	public static final int IOTYPE_USER_IPCAM_SET_TX_ALARM_REQ = 0x0454; // SMsgAVIoctrlSetCameraAlarmReq
	public static final int IOTYPE_USER_IPCAM_SET_TX_ALARM_RESP = 0x0455; // SMsgAVIoctrlSetCameraAlarmResp

	public static final int IOTYPE_USER_IPCAM_CHECK_TX_ALARM_REQ = 0x0456; // SMsgAVIoctrlGetAlarmSupportReq
	public static final int IOTYPE_USER_IPCAM_CHECK_TX_ALARM_RESP = 0x0457; // SMsgAVIoctrlGetAlarmSupportResp

	public static final int IOTYPE_USER_IPCAM_CHECK_SUPPORT_PIR_REQ = 0x0458; // SMsgAVIoctrlCheckSupportPIRReq
	public static final int IOTYPE_USER_IPCAM_CHECK_SUPPORT_PIR_RESP = 0x0459; // SMsgAVIoctrlCheckSupportPIRResp

	public static final int IOTYPE_USER_IPCAM_GET_PIR_VALUE_REQ = 0x045A; // SMsgAVIoctrlGetCameraPIRReq
	public static final int IOTYPE_USER_IPCAM_GET_PIR_VALUE_RESP = 0x045B; // SMsgAVIoctrlGetCameraPIRResp

	public static final int IOTYPE_USER_IPCAM_SET_PIR_VALUE_REQ = 0x045C; // SMsgAVIoctrlSetCameraPIRReq
	public static final int IOTYPE_USER_IPCAM_SET_PIR_VALUE_RESP = 0x045D; // SMsgAVIoctrlSetCameraPIRResp

	public static final int IOTYPE_USER_IPCAM_CHECK_SUPPORT_LIGHT_REQ = 0x045E; // SMsgAVIoctrlCheckSupportLightReq
	public static final int IOTYPE_USER_IPCAM_CHECK_SUPPORT_LIGHT_RESP = 0x045F; // SMsgAVIoctrlCheckSupportLightResp

	public static final int IOTYPE_USER_IPCAM_GET_TX_LIGHT_REQ = 0x0460; // SMsgAVIoctrlGetCameraLightReq
	public static final int IOTYPE_USER_IPCAM_GET_TX_LIGHT_RESP = 0x0461; // SMsgAVIoctrlGetCameraLightResp

	public static final int IOTYPE_USER_IPCAM_SET_TX_LIGHT_REQ = 0x0462; // SMsgAVIoctrlSetCameraLightReq
	public static final int IOTYPE_USER_IPCAM_SET_TX_LIGHT_RESP = 0x0463; // SMsgAVIoctrlSetCameraLightResp

	/**
	 * The payloads for this 0x0701–0x0704 light-status range hold 4-byte integers in an 8-byte
	 * buffer, unlike the one-byte fields of the 0x045E–0x0463 light messages.
	 */
	public static final int IOTYPE_RDI_GETLIGHTSTATUS_REQ = 0x0701;// SMsgAVIoctrlGetLightStatusReq
	public static final int IOTYPE_RDI_GETLIGHTSTATUS_RESP = 0x0702;

	public static final int IOTYPE_RDI_SETLIGHTSTATUS_REQ = 0x0703;// SMsgAVIoctrlSetLightStatusReq
	public static final int IOTYPE_RDI_SETLIGHTSTATUS_RESP = 0x0704;

	public static final int IOTYPE_USER_IPCAM_GET_TX_ALL_INFO_REQ = 0x0464; // SMsgAVIoctrlGetTxAllInfoReq
	public static final int IOTYPE_USER_IPCAM_GET_TX_ALL_INFO_RESP = 0x0465; // SMsgAVIoctrlGetTxAllInfoResp

	public static final int IOTYPE_USER_IPCAM_GET_AUDIO_FORMAT_REQ = 0x0469; // No Parameter
	public static final int IOTYPE_USER_IPCAM_GET_AUDIO_FORMAT_RESP = 0x046A; // struct SMsgAVIoctrlAudioCodec

	/**
	 * The request is 4 bytes with the channel in byte 0; bytes 1–3 stay zero because a new Java
	 * byte array starts zero-filled.
	 */
	public static class SMsgAVIoctrlGetTxAllInfoReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		/**
		 * The int is narrowed to a byte, so only its low 8 bits are sent: 257 becomes 1, and 255
		 * becomes -1 (0xFF). The static channel field keeps the value from the last call.
		 */
		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	};

	/**
	 * The constructor stores bytes 0–5 of the reply in static fields, so building one instance
	 * changes what every reference to this class reads.
	 */
	public static class SMsgAVIoctrlGetTxAllInfoResp {
		public static byte channel;
		public static byte CameraType;
		public static byte BatteryLevel;
		public static byte support_alarm;
		public static byte support_Light;
		public static byte support_PIR;
		public static byte[] reserved = new byte[2];

		public SMsgAVIoctrlGetTxAllInfoResp(byte[] data) {
			// If data has fewer than 6 bytes, the fields before the bad index are updated and the
			// rest keep their old values. For example, a 3-byte array updates only channel,
			// CameraType and BatteryLevel, and the exception is caught and logged. A null array
			// changes nothing.
			try {
				channel = data[0];
				CameraType = data[1];
				BatteryLevel = data[2];
				support_alarm = data[3];
				support_Light = data[4];
				support_PIR = data[5];
			} catch (Exception ex) {
				// The anonymous Object subclass is declared inside this constructor, so the Class
				// passed to the logger has this constructor as its enclosing constructor.
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}
	};

	public static class SMsgAVIoctrlSetFWUpdateResp {
		public static int result;

		public SMsgAVIoctrlSetFWUpdateResp(byte[] data) {
			try {
				// Reads the first four bytes with the helper's little-endian conversion. On short
				// or null data, the exception is logged and result keeps its previous value.
				result = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}
	}

	public static class SMsgAVIoctrlGetAlarmSupportReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	/**
	 * Only the layout is declared here: one support byte followed by three reserved bytes, four in
	 * total. Nothing in this class parses a reply into it.
	 */
	public static class SMsgAVIoctrlGetAlarmSupportResp {
		public static byte support;
		public static byte[] reserved = new byte[3];
	}

	public static class SMsgAVIoctrlSetCameraAlarmReq {
		public static byte channel;
		public static byte alarmswitch;
		public static byte status;
		public static byte[] reserved = new byte[1];

		/**
		 * Writes channel, switch and status into bytes 0–2 and leaves byte 3 zero; for example,
		 * (0, 1, 1) gives {0, 1, 1, 0}. Each argument keeps only its low 8 bits.
		 */
		public static byte[] parseContent(int c, int aw, int st) {
			byte[] result = new byte[4];

			channel = (byte) c;
			alarmswitch = (byte) aw;
			status = (byte) st;
			result[0] = channel;
			result[1] = alarmswitch;
			result[2] = status;
			return result;
		}
	}

	public static class SMsgAVIoctrlSetCameraAlarmResp {
		public static byte resut;
		public static byte[] reserved = new byte[3];
	}

	public static class SMsgAVIoctrlGetCameraAlarmReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	public static class SMsgAVIoctrlGetCameraAlarmResp {
		public static byte channel;
		public static byte switch_value;
		public static byte AlarmStatus;
		public static byte[] reserved = new byte[1];
	}
	
	/*
	 * light control
	 */	
	public static class SMsgAVIoctrlSetCameraLightReq {
		public static byte channel;
		public static byte lightswitch;
		public static byte status;
		public static byte[] reserved = new byte[1];

		/**
		 * Uses the same layout as the alarm set request: (2, 1, 0) gives {2, 1, 0, 0}.
		 */
		public static byte[] parseContent(int c, int lw, int st) {
			byte[] result = new byte[4];

			channel = (byte) c;
			lightswitch = (byte) lw;
			status = (byte) st;
			result[0] = channel;
			result[1] = lightswitch;
			result[2] = status;
			return result;
		}
	}
	
	/*
	 * light control
	 */	
	public static class SMsgAVIoctrlSetLightStatusReq{
		int channel;
		int status;

		/**
		 * Builds an 8-byte payload with the channel converted at offsets 0–3 and the status at
		 * 4–7. The instance fields channel and status are not read or written here. Each arraycopy
		 * takes 4 bytes, so the helper must return at least four.
		 */
		public static byte[] parseContent(int c, int st) {
			byte[] result = new byte[8];
			byte[] channelBytes = P2PCommand.Packet.intToByteArray_Little(c);
			byte[] statusBytes = P2PCommand.Packet.intToByteArray_Little(st);
			System.arraycopy(channelBytes, 0, result,0, 4);
			System.arraycopy(statusBytes, 0, result, 4, 4);			
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetCameraLightResp {
		public static byte resut;
		public static byte[] reserved = new byte[3];
	}

	public static class SMsgAVIoctrlGetCameraLightReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}
	
	public static class SMsgAVIoctrlGetLightStatusReq{
		/**
		 * Uses the same 8-byte layout as the set-status request, with the channel in the first
		 * four bytes and the status slot left as zeros.
		 */
		public static byte[] parseContent(int c) {
			byte[] result = new byte[8];
			byte[] channelBytes = P2PCommand.Packet.intToByteArray_Little(c);
			System.arraycopy(channelBytes, 0, result,0, 4);
			return result;
		}
	}

	public static class SMsgAVIoctrlGetCameraLightResp {
		public static byte channel;
		public static byte switch_value;
		public static byte value;
		public static byte[] reserved = new byte[1];
	}
	
	public static class SMsgAVIoctrlCheckSupportLightReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	public static class SMsgAVIoctrlCheckSupportLightResp {
		public static byte channel;
		public static byte support;
		public static byte[] reserved = new byte[2];
	}
	
	/*****PIR***/
	public static class SMsgAVIoctrlCheckSupportPIRReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	public static class SMsgAVIoctrlCheckSupportPIRResp {
		public static byte support;
		public static byte[] reserved = new byte[3];
	}
	
	public static class SMsgAVIoctrlGetCameraPIRReq {
		public static byte channel;
		public static byte[] reserved = new byte[3];

		/**
		 * Fills only byte 0. Each Req class carries its own static channel, so calls on different
		 * classes do not overwrite each other's fields.
		 */
		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	public static class SMsgAVIoctrlGetCameraPIRResp {
		public static byte channel;
		public static byte value;
		public static byte[] reserved = new byte[2];
	}
	
	public static class SMsgAVIoctrlSetCameraPIRReq {
		public static byte channel;
		public static byte value;
		public static byte[] reserved = new byte[2];

		/**
		 * Puts the channel in byte 0 and the PIR value in byte 1, each narrowed to 8 bits, and
		 * leaves bytes 2–3 zero; for example, value 300 is sent as 44.
		 */
		public static byte[] parseContent(int c, int v) {
			byte[] result = new byte[4];

			channel = (byte) c;
			value = (byte) v;
			result[0] = channel;
			result[1] = value;
			return result;
		}
	}

	public static class SMsgAVIoctrlSetCameraPIRResp {
		public static byte result;
		public static byte[] reserved = new byte[3];
	}
	
	/*
	 * identify what kind of camera type and batteru level
	 */
	public static class SMsgAVIoctrlGetCameraTypeReq {
		public static byte channel;
		public static byte status;
		public static byte[] reserved = new byte[2];

		/**
		 * A status field is declared, but only the channel is written, so byte 1 goes out as zero
		 * along with bytes 2–3.
		 */
		public static byte[] parseContent(int c) {
			byte[] result = new byte[4];

			channel = (byte) c;
			result[0] = channel;
			return result;
		}
	}

	// type=0:internal webcam, 1:external webcam, 2:wireless camera,
	// 0xff:other
	public static class SMsgAVIoctrlGetCameraTypeResp {
		public static byte Channel;
		public static byte CameraType;
		public static byte BatteryLevel;
		public static byte[] reserved = new byte[1];
	}
	/*
	 * send set light config parameter
	 */
	public static class SMsgAVIoctrlSetLightConfigReq {
		/**
		 * Fills a 40-byte buffer with seven converted ints at offsets 0, 4, … 24, which takes 28
		 * bytes. Seven bytes of lightMACaddr follow at offsets 28–34, and bytes 35–39 stay zero.
		 */
		public static byte[] parseContent( int TransferUid,int light, int lighton,
				int lightLeftMargin, int lightTopMargin, int lightRightMargin, int lightBottonMargin,
				 byte[] lightMACaddr) {
			byte[] result = new byte[40];
			byte[] TransferUid_temp = P2PCommand.Packet.intToByteArray_Little(TransferUid);
			byte[] light_temp = P2PCommand.Packet.intToByteArray_Little(light);
			byte[] lighton_temp = P2PCommand.Packet.intToByteArray_Little(lighton);
			byte[] lightLeftMargin_temp = P2PCommand.Packet.intToByteArray_Little(lightLeftMargin);
			byte[] lightTopMargin_temp = P2PCommand.Packet.intToByteArray_Little(lightTopMargin);
			byte[] lightRightMargin_temp = P2PCommand.Packet.intToByteArray_Little(lightRightMargin);
			byte[] lightBottonMargin_temp = P2PCommand.Packet.intToByteArray_Little(lightBottonMargin);
			
            System.arraycopy(TransferUid_temp, 0, result, 0, 4);
            System.arraycopy(light_temp, 0, result, 4, 4);
            System.arraycopy(lighton_temp, 0, result, 8, 4);
            System.arraycopy(lightLeftMargin_temp, 0, result, 12, 4);
            System.arraycopy(lightTopMargin_temp, 0, result, 16, 4);
            System.arraycopy(lightRightMargin_temp, 0, result, 20, 4);
            System.arraycopy(lightBottonMargin_temp, 0, result, 24, 4);
            // Throws, uncaught, if lightMACaddr is null or has fewer than 7 bytes; any bytes past
            // the seventh are ignored.
            System.arraycopy(lightMACaddr, 0, result, 28, 7);
			return result;
		}
	}
	/*
	 * send push interval parameter
	 */
	public static class SMsgAVIoctrlSetPushIntervalReq {
		public static byte value;
		public static byte[] reserved = new byte[3];
		/**
		 * The static value field is never set here; c goes straight into byte 0, and its low 8
		 * bits are kept.
		 */
		public static byte[] parseContent(int c) {		
			try {
				byte[] result = new byte[4];				
				result[0] = (byte) c;
				// Copies from the public static reserved array, which is shared and mutable, so
				// any change made to it elsewhere is sent as bytes 1–3. An untouched array gives
				// zeros.
				result[1] = reserved[0];
				result[2] = reserved[1];
				result[3] = reserved[2];				
			return result;
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
				// Returns null if building the payload throws, for example if reserved has been
				// replaced by a null or a shorter array.
				return null;
			}
			
		}	
	}

}
