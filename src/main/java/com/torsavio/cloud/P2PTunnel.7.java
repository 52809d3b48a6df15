/*
 * Sends device-setting commands through a peer-to-peer tunnel and turns the binary replies into
 * Java values. Every public method follows the same path. It logs entry, checks that the caller's
 * channel maps to a non-negative entry in _avChID, and builds the request with a P2PCommand
 * parseContent helper. It then sends the request through SendCommandAndWaitResp with a command
 * code and timeout, and reads fixed byte offsets of the reply. A rejected channel, a null reply or
 * any exception ends in one FAIL log line and a failure value of -1, false or null. The only state
 * the methods share is the _UID log prefix and the channel table.
 */
package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {
    private boolean _bActive = true;
    /**
     * Prefixed to every log line so messages from different tunnels can be told apart; it is empty
     * by default.
     */
    private String _UID = "";
    /**
     * Indexed by the caller's channel number, and each entry is the index written into the request
     * body. A negative entry makes a method skip sending and return its failure value. If the
     * array is null, the length check throws, the exception is caught, and the method returns
     * failure.
     */
    private int[] _avChID;

    /**
     * Sends a recording mode for one channel and returns the result byte at the start of the
     * reply, or -1 on failure. The mapped index from _avChID goes into the request body, while the
     * caller's own channel number is what SendCommandAndWaitResp receives.
     */
    public int SetRecordingMode(int channel, int nMode, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Both bounds are checked before indexing. Channel -1, or a channel equal to the table
            // length, skips straight to the failure log instead of throwing.
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avIoffset = _avChID[channel];
                    byte[] msg = P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(avIoffset, nMode);

                    // A null return means no usable reply and falls through to the failure path
                    // below; any non-null array is taken as an answer.
                    byte[] response = SendCommandAndWaitResp(channel, 784, msg, nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordResp resp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
                        // Widened to int on return with sign extension, so reply bytes above 127
                        // come back negative; for example, 0x80 gives -128.
                        resp.result = (byte) response[0];
                        Tools.Log_2.Print(2, _UID + " SetRecordingMode  : " + resp.result);
                        return resp.result;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including an index error from a reply that is too short, is logged
            // here and becomes the -1 return instead of reaching the caller.
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        // Reached on every failure: channel out of range, negative mapping, null reply or caught
        // exception.
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Lists the access points the device reports, always asking on channel 0 and never consulting
     * the channel table. Each entry becomes a JSON object with ssid, mode, enctype, signal and
     * status. Entries whose SSID trims to empty are left out. The result is an empty array when
     * the count is zero, and null when no reply arrives or decoding throws.
     */
    public JSONArray GetWifiList(int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] msg = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
            // Unlike the other commands, this call passes an extra argument, 2048, ahead of the
            // timeout.
            byte[] response = SendCommandAndWaitResp(0, 832, msg, 2048, nTimeout);
            if (response != null) {
                JSONArray jsonArray = new JSONArray();
                P2PCommand.SMsgAVIoctrlListWifiApResp resp = new P2PCommand.SMsgAVIoctrlListWifiApResp();
                // These one-byte buffers are reused on every pass of the loop. Each value is
                // copied into its JSONObject by put, so reuse does not change entries already
                // added.
                byte[] enctype = new byte[1];
                byte[] mode = new byte[1];
                byte[] status = new byte[1];
                // The 32-byte arraycopy overwrites this buffer completely on every pass, so bytes
                // from a longer earlier SSID never carry into a later one.
                byte[] ssid = new byte[32];
                byte[] signal = new byte[1];
                int mStructSize = P2PCommand.SWifiAp.getTotalSize();
                // The first four bytes hold the entry count and the entries follow from offset 4.
                // A count of zero or below skips the loop and returns an empty array.
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                for (int nIndex = 0; nIndex < resp.number; nIndex++) {
                    // each entry: 32-byte SSID followed by mode, enctype, signal and status bytes
                    int nIndexToStart = nIndex * mStructSize + 4;
                    // Entry n starts at n times the struct size plus 4. With a 36-byte struct,
                    // entry 2 starts at 76: its SSID spans 76 to 107, mode is at 108 and status at
                    // 111. Stopping once the start reaches the reply length limits a count larger
                    // than the data. A reply that ends inside an entry raises an index exception,
                    // and the catch turns that into a null result for the whole call.
                    if (nIndexToStart >= response.length)
                        break;
                    mode[0] = response[nIndexToStart + 32];
                    enctype[0] = response[nIndexToStart + 33];
                    signal[0] = response[nIndexToStart + 34];
                    status[0] = response[nIndexToStart + 35];

                    System.arraycopy(response, nIndexToStart, ssid, 0, 32);
                    // This UTF-8 decode is only for the log and keeps any padding bytes; the SSID
                    // that is stored comes from Tools.ExtTrim below.
                    Tools.Log_2.Print(2, "SSID : " + new String(ssid, "UTF-8"));

                    JSONObject jsonObject = new JSONObject();
                    String szSSID = Tools.ExtTrim(ssid);
                    // Because empty SSIDs are skipped, the array can hold fewer entries than the
                    // reported count.
                    if (szSSID.length() > 0) {
                        jsonObject.put("ssid", szSSID);
                        jsonObject.put("mode", mode[0]);
                        jsonObject.put("enctype", enctype[0]);
                        jsonObject.put("signal", signal[0]);
                        jsonObject.put("status", status[0]);
                        jsonArray.put(jsonObject);
                    }
                }
                return jsonArray;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Sets the device Wi-Fi on channel 0 without checking the channel table. Any non-null reply
     * counts as success, and its bytes are not read. getBytes encodes the SSID and password with
     * the platform default charset. Mode and enctype are narrowed to a byte, so 300 becomes 44. A
     * null ssid or password throws inside the try and gives false.
     */
    public boolean SetWifi(String ssid, String password, int mode, int enctype, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msg = P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) mode, (byte) enctype);
            byte[] response = SendCommandAndWaitResp(0, 834, msg, nTimeout);
            if (response != null) {
                Tools.Log_2.Print(2, _UID + " set wifi to : " + ssid);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Sends a user name and password. The channel must map to a non-negative index, but only the
     * user and password go into the request, not the mapped index. Any non-null reply returns true
     * without being read.
     */
    public boolean SetPassword(int channel, String szUser, String szPass, int nTimeout) {
        try {
            // The empty braces declare an anonymous class inside this method, so its Class object
            // records this method as its enclosing method.
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    byte[] response = SendCommandAndWaitResp(channel, 818, P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(szUser, szPass), nTimeout);
                    if (response != null) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks the device to format its storage for the mapped channel, and reports success when byte
     * 5 of the reply is positive. A zero byte gives false, and so does any byte from 0x80 to 0xFF,
     * because it is negative as a signed byte.
     */
    public boolean SetFormatStorage(int channel, int nSize, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 896, P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(avChIndex), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlFormatExtStorageResp resp = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
                        // A single byte is read at offset 5. A reply shorter than six bytes
                        // throws, is caught, and the method returns false.
                        resp.result = (byte) response[5];

                        return (resp.result > 0);
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Reads the overwrite setting for the mapped channel, sending 0 as the request's second value.
     * It returns only the single byte at offset 4 of the reply, sign-extended, or -1 on failure.
     */
    public int GetOverWritingMode(int channel, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1044, P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(avChIndex, 0), nTimeout);
                    if (response != null) {
                        return response[4];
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
     * Sends the requested overwrite mode and returns the second four-byte value of the reply, at
     * bytes 4 to 7. The first value, the channel, is decoded into resp but never compared with the
     * channel that was asked for.
     */
    public int SetOverWritingMode(int channel, int nMode, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1046, P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(avChIndex, nMode), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetOverWritingResp resp = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isOverWriting = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isOverWriting;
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
     * Sends nDurationType for the mapped channel and returns the single byte at offset 4 of the
     * reply, sign-extended, or -1 when no reply arrives.
     */
    public int GetRecordingDuration(int channel, int nDurationType, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1050, P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(avChIndex, nDurationType), nTimeout);
                    if (response != null) {
                        return response[4];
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
     * Builds a SetRecordingDurationReq from nDurationType, sends it under command code 1050, and
     * returns the four-byte value at offset 4 of the reply. The channel value at offset 0 is
     * decoded but not checked.
     */
    public int SetRecordingDuration(int channel, int nDurationType, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1050, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(avChIndex, nDurationType), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordingDurationResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.bRecordingDuration = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.bRecordingDuration;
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
     * Sends the caller's enable argument inside the request, then returns the four-byte recording
     * setup value from offset 4 of the reply, or -1 on failure.
     */
    public int GetRecordingEnable(int channel, int enable, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1058, P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(avChIndex, enable), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.recordingSetup = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.recordingSetup;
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
     * Sends enable for the mapped channel and returns the setup value found in the reply. A caller
     * can compare that value with enable to see what the device reports after the change.
     */
    public int SetRecordingEnable(int channel, int enable, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1060, P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(avChIndex, enable), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.recordingSetup = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.recordingSetup;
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
     * Sends nvalue along with this read and returns the four-byte value at offset 4 of the reply.
     * The value is logged before it is returned, and -1 means failure.
     */
    public int GetVideoBrighness(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1064, P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.nBresoluationValue = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS : " + resp.nBresoluationValue);
                        return resp.nBresoluationValue;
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
     * Sends nvalue as the new brightness and returns the four-byte value at offset 4 of the reply.
     * A reply that carries -1 there looks the same to the caller as a failed call.
     */
    public int SetVideoBrighness(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1062, P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.nBrightnessValue = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.nBrightnessValue;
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
     * Sends nvalue with command code 1074 and returns the alarm value from bytes 4 to 7 of the
     * reply. The setter below uses a different code, 1072.
     */
    public int GetDeviceAlarm(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1074, P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceAlarm = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceAlarm;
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
     * Sends the new alarm value for the mapped channel and returns the value the reply carries at
     * offset 4, or -1 when the channel is rejected, no reply arrives or parsing throws.
     */
    public int SetDeviceAlarm(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1072, P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceAlarm = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceAlarm;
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
     * Sends nvalue with command code 1090 and returns the buzzer value from bytes 4 to 7 of the
     * reply. The setter below uses code 1088.
     */
    public int GetDeviceBuzzer(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1090, P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceBuzzer;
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
     * Sends the new buzzer value for the mapped channel and returns the value at offset 4 of the
     * reply, so a reply too short to hold two four-byte values ends in the caught exception and
     * -1.
     */
    public int SetDeviceBuzzer(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1088, P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp resp = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceBuzzer;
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
     * Sends nvalue with command code 1078 and returns the video-out value from bytes 4 to 7 of the
     * reply, or -1 on any failure.
     */
    public int GetVideoOut(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1078, P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isVideoOut = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isVideoOut;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

}
