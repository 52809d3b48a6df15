/*
 * Wraps a device session in request/response helpers. Each getter or setter packs a body through a
 * P2PCommand struct and sends it with SendCommandAndWaitResp, or with SendCommand when no reply is
 * needed. It then decodes fixed little-endian offsets of the reply into JSON, a byte array or a
 * boolean. Every method catches all exceptions, logs them and reports failure as null or false
 * instead of throwing. The playback methods share state: _playbackIndex picks the _avChID slot
 * that receives the handle from AVAPIs.avClientStart2, and _IsTryToPlayback lets a stop cut short
 * the connect retries. The video and audio thread fields decide whether a stop has anything to
 * undo.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

    /**
     * Prepended to every log message written by this class.
     */
    private String _UID = "";
    /**
     * Account and password are handed to avClientStart2 each time a playback AV channel is opened.
     */
    private String _Account = "";
    private String _Password = "";
    /**
     * Starts at -1 and is passed unchanged to avClientStart2 by the playback start methods.
     */
    private int _avSessionID = -1;
    /**
     * One-element array given to avClientStart2 as its resend argument, starting at 1; an array
     * lets the native call write a value back into it.
     */
    private int[] _srvResend = {1};

    /**
     * The stop methods check these two fields: when both are null, a stop returns true without
     * contacting the device.
     */
    private VideoThread _VideoThread;
    private AudioThread _AudioThread;

    /**
     * Holds AV client handles by slot. During playback, slot _playbackIndex gets the
     * avClientStart2 result, or the device-reported channel index right before
     * ClosePlaybackChannel after a failed start.
     */
    private int[] _avChID;
    /**
     * Slot in _avChID and stream-thread index that every playback start and stop uses.
     */
    private int _playbackIndex;
    /**
     * Set true just before the connect retry loop; the stop methods set it false, so a retry loop
     * still running exits at its next pass.
     */
    private boolean _IsTryToPlayback;

    /**
     * Sends every sensor of SetJson in one edit-scene request and returns true only when a reply
     * comes back; the reply content itself is ignored.
     */
    public boolean SetSceneDetail(int SceneId, final JSONObject SetJson, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            final JSONArray sensors = SetJson.optJSONArray("sensors");
            // This early return skips the FAIL log at the end, so a missing sensors array fails
            // silently.
            if (sensors == null)
                return false;
            // every sensor is serialized into a fixed-size slot of the request buffer
            byte[] content = null;
            for (int i = 0; i < sensors.length(); i++) {
                byte[] buff = SensorToByte(sensors.getJSONObject(i));
                if (content == null) {
                    // The buffer is sized on the first sensor because the slot length is only
                    // known from SensorToByte's output. Every sensor is taken to encode to that
                    // same length: 3 sensors of 40 bytes give 120 bytes, with sensor 2 copied at
                    // offset 80.
                    content = new byte[sensors.length() * buff.length];
                }
                System.arraycopy(buff, 0, content, i * buff.length, buff.length);
            }
            byte[] dataout = null;
            // An empty sensors array leaves content null, so content.length throws and the method
            // returns false through the catch. The scene id comes from the "id" key of SetJson, or
            // -1 when it is absent.
            dataout = SendCommandAndWaitResp(0, 1568, P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(SceneId, SetJson.optInt("id", -1), sensors.length(), 0, 10, content.length, content), 2048, Timeout);
            if (dataout != null) {
                Tools.Log_2.Print(2, _UID + " SetSceneDetail :  " + SetJson.optInt("id", -1) + "/" + SetJson.optString("name", "") + " SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks for the SD card state with a 512-byte reply limit and returns the first two reply bytes
     * as JSON, or null on no reply or error.
     */
    public JSONObject GetSDcardStatus(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            dataout = SendCommandAndWaitResp(0, 4188, P2PCommand.SMsgAVIoctrlSDcard.parseContent(), 512, Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlSDcard in = new P2PCommand.SMsgAVIoctrlSDcard();
                // Only bytes 0 and 1 of the reply are read; anything after them is ignored.
                in.Sdcard_status = dataout[0];
                in.SdcardNeedManualFormat = dataout[1];
                JSONObject json = new JSONObject();
                json.put("Sdcard_status", in.Sdcard_status);
                json.put("SdcardNeedManualFormat", in.SdcardNeedManualFormat);
                return json;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Decodes the time-zone reply as three little-endian ints at offsets 0, 4 and 8, followed by a
     * fixed-length string. cbSize is read but not put into the returned JSON.
     */
    public JSONObject GetTimeZone(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;

            dataout = SendCommandAndWaitResp(0, 928, P2PCommand.SMsgAVIoctrlTimeZone.parseContent(), 512, Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlTimeZone retObj = new P2PCommand.SMsgAVIoctrlTimeZone();
                retObj.cbSize = P2PCommand.Packet.byteArrayToInt_Little(dataout, 0);
                retObj.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(dataout, 4);
                retObj.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(dataout, 8);

                // Offset 12 is the first byte after the three ints. The copy length comes from
                // szTimeZoneString itself, so a reply shorter than 12 plus that length throws and
                // the method returns null.
                System.arraycopy(dataout, 8 + 4, retObj.szTimeZoneString, 0, retObj.szTimeZoneString.length);
                JSONObject json = new JSONObject();
                json.put("support_timezone", retObj.nIsSupportTimeZone);
                json.put("gmt_offset", retObj.nGMTDiff);
                // The fixed-size string field goes through Tools.ExtTrim before it becomes the
                // "time_zone" value.
                json.put("time_zone", Tools.ExtTrim(retObj.szTimeZoneString));

                return json;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Packs the time-zone fields with 268 as the leading argument and waits for any reply; the
     * reply content is not inspected, so a non-null reply alone means success.
     */
    public boolean SetTimeZone(final int support_timezone, final int gmt_offset, final byte[] time_zone, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            byte[] buff = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, support_timezone, gmt_offset, time_zone);

            dataout = SendCommandAndWaitResp(0, 944, buff, buff.length, Timeout);
            if (dataout != null) {
                // new String(time_zone) decodes with the platform charset and only feeds this log
                // line.
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : " + new String(time_zone) + "/" + gmt_offset);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Requests the event recording time with a single zero byte as body and returns the first
     * RecTime.length reply bytes; a shorter reply throws and yields null.
     */
    public byte[] GetEventRecordingTime(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            // Uses the SendCommandAndWaitResp overload that takes no explicit reply size.
            dataout = SendCommandAndWaitResp(0, 4134, P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) 0), Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp in = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
                // The bytes are copied into a fresh struct's RecTime array, so the returned array
                // is separate from the raw reply buffer.
                System.arraycopy(dataout, 0, in.RecTime, 0, in.RecTime.length);

                return in.RecTime;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Sends the caller's bytes wrapped by the same struct that GetEventRecordingTime uses; any
     * reply counts as success.
     */
    public boolean SetEventRecordingTime(final byte[] data, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            byte[] buff = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);

            dataout = SendCommandAndWaitResp(0, 4132, buff, buff.length, Timeout);
            if (dataout != null)
                return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Fire-and-forget: true means only that SendCommand reported the send as done, not that the
     * device acted. control, preset and channel are narrowed to bytes, so 256 would be sent as 0.
     */
    public boolean SetPTZ(final int channel, final int control, final int preset, final int point) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (SendCommand(channel, 4097, P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte) control, (byte) preset, (byte) 0, (byte) 0, (byte) 0, (byte) channel))) {
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks the device to start playback from an STimeDay, then opens an AV client channel for the
     * stream and starts the stream threads. The result holds the local slot and the duration. A
     * negative device index is returned as JSON instead of null. Any other failure closes the slot
     * and returns null.
     */
    public JSONObject StartPlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] out = null;

            // channel and command are added into one field, so channel 1 with command 5 sends 6.
            // This variant passes 1 with the STimeDay bytes, where the timestamp variant passes 0
            // with a long.
            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 1, StDay_Start.toByteArray());
            // These reads decode the request just built, only for the log line below; nAVChannel
            // is overwritten from the reply afterwards.
            int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(buff, 0);
            int Command = P2PCommand.Packet.byteArrayToInt_Little(buff, 4);

            Tools.Log_2.Print(2, _UID + " AVIOCTRL_RECORD_PLAY_START : " + nAVChannel + " / " + Command);
            out = SendCommandAndWaitResp(channel, 794, buff, Timeout);

            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int channel_avsdk = -1;
                channel_avsdk = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + StDay_Start.getTimeInMillis(true));
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + channel_avsdk + ", duration = " + nDuration);
                // Here a negative device index is not treated as an error: the caller gets it
                // under "channel", no AV client is started, and the slot is left untouched.
                if (nAVChannel < 0) {
                    json.put("channel", nAVChannel);
                    json.put("duration", nDuration);
                    return json;
                }

                _IsTryToPlayback = true;
                // Up to three connect attempts, each after a 300 ms sleep, so a full failure costs
                // at least 900 ms plus three connect timeouts. A stop clearing _IsTryToPlayback
                // ends the loop before the next attempt.
                for (int i = 0; i < 3; i++) {
                    if (!_IsTryToPlayback)
                        break;
                    Thread.sleep(300);
                    // Timeout is taken as milliseconds and turned into whole seconds plus one:
                    // 5000 gives 6 and 500 gives 1, so the connect never gets zero seconds. A new
                    // int array is passed on each attempt and then dropped.
                    _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (int) (Timeout / 1000) + 1, new int[]{-1}, nAVChannel, _srvResend);
                    if (_avChID[_playbackIndex] >= 0)
                        break;
                    Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                }

                // Success needs both a non-negative handle and a started stream thread. If the
                // thread fails, the valid handle stays in the slot until the overwrite below.
                if ((_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                    // A zero or negative duration from the device becomes 1000, so a successful
                    // result never carries a non-positive duration.
                    if (nDuration <= 0) {
                        nDuration = 1000;
                    }

                    // The returned channel is the local slot _playbackIndex, not the
                    // device-reported index.
                    json.put("channel", _playbackIndex);
                    json.put("duration", nDuration);
                    SetAVSync(false);
                    Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " SUCCESS --> ch " + channel + "[" + _playbackIndex + "] = " + _avChID[_playbackIndex] + " / " + nDuration);
                    return json;
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                // Puts the device index back in the slot before closing, so ClosePlaybackChannel
                // sees the device's channel number rather than a negative avClientStart2 error
                // code.
                _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        // Null covers a missing reply, a failed connect or stream thread, and any exception.
        return null;
    }

    /**
     * Same flow as the STimeDay overload, but the start point is a timestamp with 0 in the third
     * field, and failed attempts are not logged one by one. A negative device index counts as
     * failure here: it falls through to the close path and returns null.
     */
    public JSONObject StartPlayback(final int channel, final long timestamp, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 0, timestamp);
            byte[] out = SendCommandAndWaitResp(channel, 794, buff, Timeout);
            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int channel_avsdk = -1;
                channel_avsdk = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " : " + timestamp);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + channel_avsdk + ", duration = " + nDuration);

                if (nAVChannel >= 0) {
                    _IsTryToPlayback = true;
                    for (int i = 0; i < 3; i++) {
                        if (!_IsTryToPlayback)
                            break;
                        Thread.sleep(300);
                        _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (int) (Timeout / 1000) + 1, new int[]{-1}, nAVChannel, _srvResend);
                        if (_avChID[_playbackIndex] >= 0)
                            break;
                    }

                    if ((_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                        if (nDuration <= 0) {
                            nDuration = 1000;
                        }

                        json.put("channel", _playbackIndex);
                        json.put("duration", nDuration);
                        SetAVSync(false);
                        Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS --> ch " + _playbackIndex + "[" + _avChID[_playbackIndex] + "] / " + nDuration);
                        return json;
                    }
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                // When the device index was negative, that negative value is what lands in the
                // slot before ClosePlaybackChannel runs.
                _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return null;
    }

    /**
     * Repeats the STimeDay StartPlayback step for step, including returning JSON rather than null
     * for a negative device index.
     */
    public JSONObject StartPlayback_NEW(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] out = null;

            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 1, StDay_Start.toByteArray());
            int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(buff, 0);
            int Command = P2PCommand.Packet.byteArrayToInt_Little(buff, 4);

            Tools.Log_2.Print(2, _UID + " AVIOCTRL_RECORD_PLAY_START : " + nAVChannel + " / " + Command);
            out = SendCommandAndWaitResp(channel, 794, buff, Timeout);

            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int channel_avsdk = -1;
                channel_avsdk = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + StDay_Start.getTimeInMillis(true));
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + channel_avsdk + ", duration = " + nDuration);
                if (nAVChannel < 0) {
                    json.put("channel", nAVChannel);
                    json.put("duration", nDuration);
                    return json;
                }

                _IsTryToPlayback = true;
                for (int i = 0; i < 3; i++) {
                    if (!_IsTryToPlayback)
                        break;
                    Thread.sleep(300);
                    _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (int) (Timeout / 1000) + 1, new int[]{-1}, nAVChannel, _srvResend);
                    if (_avChID[_playbackIndex] >= 0)
                        break;
                    Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                }

                if ((_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                    if (nDuration <= 0) {
                        nDuration = 1000;
                    }

                    json.put("channel", _playbackIndex);
                    json.put("duration", nDuration);
                    SetAVSync(false);
                    Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " SUCCESS --> ch " + channel + "[" + _playbackIndex + "] = " + _avChID[_playbackIndex] + " / " + nDuration);
                    return json;
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return null;
    }

    /**
     * Stops stream threads for both the playback slot and the caller's channel, then sends the
     * stop request. If neither thread field is set, it returns true at once without sending
     * anything.
     */
    public boolean StopPlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            if ((_VideoThread == null) && (_AudioThread == null)) {
                return true;
            }
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // Cleared first, so a start still inside its retry loop stops trying before the
            // threads are torn down.
            _IsTryToPlayback = false;
            StopStreamThread(_playbackIndex);
            StopStreamThread(channel);
            // Without a start time, a zero-filled 16-byte block is sent instead.
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            // ClosePlaybackChannel runs only when the send succeeds. If the send fails, the
            // threads are already stopped but the playback channel is not closed, and the method
            // returns false.
            if (SendCommand(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 1, 0, buff), 3)) {
                ClosePlaybackChannel(channel, _playbackIndex);

                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Same sequence as StopPlayback: threads down, stop request sent, channel closed only after a
     * successful send.
     */
    public boolean StopPlayback_NEW(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            if ((_VideoThread == null) && (_AudioThread == null)) {
                return true;
            }
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            _IsTryToPlayback = false;
            StopStreamThread(_playbackIndex);
            StopStreamThread(channel);
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            if (SendCommand(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 1, 0, buff), 3)) {
                ClosePlaybackChannel(channel, _playbackIndex);

                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + "  SUCCESS");
                return true;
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
     * Unlike stop, sends on channel 0 with 0 as the second field and waits for a reply within
     * Timeout. Stream threads and the playback slot are left as they are, and any reply counts as
     * success.
     */
    public boolean PausePlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            if (SendCommandAndWaitResp(0, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 0, 0, buff), Timeout) != null) {
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

}
