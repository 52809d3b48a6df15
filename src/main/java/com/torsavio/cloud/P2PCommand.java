/*
 * Byte layouts of the IOCTRL messages that P2PTunnel and the app exchange with a device. Request
 * builders (parseContent) return the bytes to send; reply holders only carry the fields that the
 * callers fill in from fixed offsets of a reply. Integers are little-endian unless a helper says
 * Big. Request layouts, by shape: an int at 0 padded to 8 bytes; two ints at 0 and 4; an int at 0
 * and a byte at 4 padded to 8 bytes; builders without arguments send 8 zero bytes.
 */
package com.torsavio.cloud;

import java.util.Calendar;
import java.util.TimeZone;

public class P2PCommand {

    /** Text for the enctype of a Wi-Fi access point; 0 and 1 need no password. */
    public static final String[] AVIOTC_WIFIAPENC_DESCRIPTION = { "Invalid", "None", "WEP", "WPA TKIP", "WPA AES", "WPA2 TKIP", "WPA2 AES" };

    /**
     * Bytes 0..3 hold the value, low byte first; bytes 4..7 stay zero because Java zero-fills a
     * new array. For example, channel 3 gives 03 00 00 00 00 00 00 00.
     */
    private static byte[] IntPad8(int value) {
        byte[] result = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(value), 0, result, 0, 4);
        return result;
    }

    /**
     * Two little-endian ints side by side in 8 bytes. For example, channel 1 and value 2 give 01
     * 00 00 00 02 00 00 00.
     */
    private static byte[] IntInt(int value0, int value1) {
        byte[] result = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(value0), 0, result, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(value1), 0, result, 4, 4);
        return result;
    }

    /**
     * Starts from the padded int, so bytes 5..7 stay zero and only byte 4 takes the extra value.
     * For example, channel 0 and state 1 give 00 00 00 00 01 00 00 00.
     */
    private static byte[] IntByte(int value0, byte value1) {
        byte[] result = IntPad8(value0);
        result[4] = value1;
        return result;
    }

    // int at 0, then the bytes
    private static byte[] IntBytes(int value, byte[] data) {
        // The result is exactly 4 + data.length bytes with no padding: empty data gives just the
        // 4-byte int. A null data array throws NullPointerException on data.length.
        byte[] result = new byte[4 + data.length];
        System.arraycopy(Packet.intToByteArray_Little(value), 0, result, 0, 4);
        System.arraycopy(data, 0, result, 4, data.length);
        return result;
    }

    /**
     * Byte-order helpers shared by every builder and by callers reading replies. The read helpers
     * do no bounds checks of their own, except the long reader.
     */
    public static class Packet {
        public static byte[] intToByteArray_Little(int value) {
            // The unsigned shift (>>>) keeps the sign bit out of the higher bytes. For example,
            // 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, and -1 gives four 0xFF bytes.
            return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
        }

        public static int byteArrayToInt_Little(byte[] b, int offset) {
            // Each byte is masked with 0xff before shifting, because a Java byte is signed and
            // 0x80 would otherwise widen to -128 and smear ones over the higher bits. For example,
            // {0x78, 0x56, 0x34, 0x12} reads back as 0x12345678. The buffer needs offset + 4 bytes
            // or the read throws ArrayIndexOutOfBoundsException.
            return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
        }

        /** Most significant byte first; len is 2 or 4. */
        public static int byteArrayToInt_Big(byte[] b, int offset, int len) {
            // Each pass shifts the sum left one byte and ORs in the next, so {0x01, 0x02} with len
            // 2 gives 0x0102 = 258. With len 4 a top byte of 0x80 or more yields a negative int. A
            // len above 4 shifts the earliest bytes out of the int.
            int result = 0;
            for (int i = 0; i < len; i++)
                result = (result << 8) | (b[offset + i] & 0xff);
            return result;
        }

        /** Reads at most 8 bytes, fewer when the buffer ends first. */
        public static long byteArrayToLong_Little(byte[] b, int offset) {
            // Bytes missing past the end count as zero: the 3 bytes {1, 2, 3} give 0x030201. The
            // (long) cast comes before the shift so that shifts of 32 bits and more keep their
            // bits.
            long result = 0;
            for (int i = 0; i < 8 && offset + i < b.length; i++)
                result |= (long) (b[offset + i] & 0xff) << (8 * i);
            return result;
        }

        public static byte[] longToByteArray_Little(long value) {
            // Byte i takes bits 8*i..8*i+7, lowest first; this is the inverse of the long reader
            // over a full 8 bytes.
            byte[] result = new byte[8];
            for (int i = 0; i < 8; i++)
                result[i] = (byte) (value >>> (8 * i));
            return result;
        }
    }

    /**
     * A date and time in 8 bytes: year (2 bytes) at 0, month (1..12) at 2, day at 3, weekday
     * (0 = Sunday) at 4, hour at 5, minute at 6, second at 7.
     */
    public static class STimeDay {
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        /**
         * The year is two bytes, low first, so bytes 0x34, 0x12 give 0x1234 = 4660. The other
         * fields are taken as Java signed bytes without masking; values 0..127 read unchanged.
         */
        public STimeDay(byte[] data) {
            year = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
            month = data[2];
            day = data[3];
            wday = data[4];
            hour = data[5];
            minute = data[6];
            second = data[7];
        }

        /** The calendar fields of the given ms read in UTC. */
        STimeDay(long timeInMillis) {
            // A UTC calendar is used so the fields do not depend on the phone's time zone.
            // Calendar.MONTH counts from 0, hence the +1. DAY_OF_WEEK counts Sunday as 1, hence
            // the -1 that gives 0 = Sunday as the layout wants.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(timeInMillis);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            wday = cal.get(Calendar.DAY_OF_WEEK) - 1;
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
        }

        public byte[] toByteArray() {
            // The inverse of the byte constructor: the year is split low byte then high byte, and
            // every other field is cut to its low 8 bits.
            return new byte[] { (byte) year, (byte) (year >>> 8), (byte) month, (byte) day, (byte) wday, (byte) hour, (byte) minute, (byte) second };
        }

        /** The fields read as UTC when utc is true, else in the default time zone. */
        public long getTimeInMillis(boolean utc) {
            return getTimeInMillisAddhour(0, utc);
        }

        public long getTimeInMillisAddhour(int hours, boolean utc) {
            // clear() zeroes every field first, milliseconds included, so the result is a whole
            // number of seconds and keeps nothing from the current time. Month is turned back to
            // Calendar's 0-based form. add() carries over day and month limits: hour 23 with hours
            // 2 gives 01:00 of the next day, and negative hours go back. The same fields give
            // different instants in UTC and in the default zone.
            Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            cal.add(Calendar.HOUR_OF_DAY, hours);
            return cal.getTimeInMillis();
        }
    }

    /** One event record: time at 0, event at 8, status at 9, reserved (channel first) at 10. */
    public static class SAvEvent {
        public byte[] utctime = new byte[8];
        public byte event;
        public byte status;
        public byte[] reserved = new byte[2];

        public static int getTotalSize() {
            // 12 = 8 time bytes + event + status + 2 reserved bytes, matching the offsets in the
            // class comment.
            return 12;
        }
    }

    public static class SMsgAVIoctrlListEventReq {
        /** 24 bytes: channel at 0, start time at 4, end time at 12, event at 20, status at 21. */
        public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status) {
            // Both times go through the UTC STimeDay constructor before being copied, so the
            // device receives UTC calendar fields. Bytes 22 and 23 stay zero.
            byte[] result = new byte[24];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(new STimeDay(startTime).toByteArray(), 0, result, 4, 8);
            System.arraycopy(new STimeDay(endTime).toByteArray(), 0, result, 12, 8);
            result[20] = event;
            result[21] = status;
            return result;
        }
    }

    /**
     * Reply holder with no parsing of its own: the caller fills total, index, endflag and count,
     * and stEvent holds one record.
     */
    public static class SMsgAVIoctrlListEventResp {
        public int total;
        public byte index;
        public byte endflag;
        public byte count;
        public byte reserved;
        public SAvEvent stEvent;
        public byte channel;
    }

    public static class SMsgAVIoctrlPlayRecord {
        /** 24 bytes: channel at 0, command at 4, param at 8, up to 8 time bytes at 12. */
        public static byte[] parseContent(int channel, int command, int param, byte[] time) {
            // A time array shorter than 8 bytes leaves the rest of bytes 12..19 zero; a longer one
            // is cut to its first 8; bytes 20..23 always stay zero.
            byte[] result = new byte[24];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(command), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(param), 0, result, 8, 4);
            System.arraycopy(time, 0, result, 12, Math.min(time.length, 8));
            return result;
        }

        public static byte[] parseContent(int channel, int command, int param, long timeInMillis) {
            // The ms value becomes UTC calendar fields through STimeDay, the same encoding the
            // event list request uses.
            return parseContent(channel, command, param, new STimeDay(timeInMillis).toByteArray());
        }
    }

    public static class SMsgAVIoctrlAVStream {
        /**
         * Channel at 0, padded to 8 bytes.
         */
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        /**
         * This request has no fields, so it is 8 zero bytes.
         */
        public static byte[] parseContent() { return new byte[8]; }
    }

    public static class SMsgAVIoctrlGetSupportStreamResp {
        public int number;
    }

    public static class SMsgAVIoctrlCheckRXFWUpdateReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlCheckRXFWUpdateResp {
        /**
         * The field is static, so each construction overwrites one value shared by every instance
         * and readable as SMsgAVIoctrlCheckRXFWUpdateResp.result.
         */
        public static int result;

        public SMsgAVIoctrlCheckRXFWUpdateResp(byte[] data) {
            // The status is the little-endian int at offset 0 of the reply; data needs at least 4
            // bytes.
            result = Packet.byteArrayToInt_Little(data, 0);
        }
    }

    public static class SMsgAVIoctrlFwUpgradeCtrlReq {
        /**
         * Channel at 0, state at byte 4.
         */
        public static byte[] parseContent(int channel, byte state) { return IntByte(channel, state); }
    }

    public static class SMsgAVIoctrlFwUpgradeCtrlResp {
        public byte status;
        public byte tx_status;
        public int version;
        public int tx_version;
    }

    public static class SMsgAVIoctrlGetTxVersionInfoResp {
        /**
         * Fixed-size text buffers of 20, 20, 20, 20 and 10 bytes, 90 in all, filled by the caller
         * from the reply.
         */
        public byte[] Cam1_Version = new byte[20];
        public byte[] Cam2_Version = new byte[20];
        public byte[] Cam3_Version = new byte[20];
        public byte[] Cam4_Version = new byte[20];
        public byte[] SD_Card_Version = new byte[10];
    }

    public static class SMsgAVIoctrlGetResolutionReq {
        /**
         * Channel at 0, resolution at 4.
         */
        public static byte[] parseContent(int channel, int resolution) { return IntInt(channel, resolution); }
    }

    public static class SMsgAVIoctrlGetResolutionResp {
        public int channel;
        public byte nResolution;
    }

    public static class SMsgAVIoctrlSetResolutionReq {
        /**
         * Same layout as the get request: channel at 0, resolution at 4.
         */
        public static byte[] parseContent(int channel, int resolution) { return IntInt(channel, resolution); }
    }

    public static class SMsgAVIoctrlSetResolutionResp {
        public int channel;
        public int nResolution;
    }

    public static class SMsgAVIoctrlGetStreamCtrlReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetStreamCtrlResp {
        public int channel;
        public byte quality;
    }

    public static class SMsgAVIoctrlSetStreamCtrlReq {
        /**
         * Channel at 0, quality at byte 4.
         */
        public static byte[] parseContent(int channel, byte quality) { return IntByte(channel, quality); }
    }

    public static class SMsgAVIoctrlSetStreamCtrlResp {
        public int result;
    }

    public static class SMsgAVIoctrlGetVideoModeReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetVideoModeResp {
        public int channel;
        public byte mode;
    }

    public static class SMsgAVIoctrlSetVideoModeReq {
        /**
         * Channel at 0, mode at byte 4.
         */
        public static byte[] parseContent(int channel, byte mode) { return IntByte(channel, mode); }
    }

    public static class SMsgAVIoctrlGetEnvironmentReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetEnvironmentResp {
        public int channel;
        public byte mode;
    }

    public static class SMsgAVIoctrlSetEnvironmentReq {
        /**
         * Channel at 0, mode at byte 4.
         */
        public static byte[] parseContent(int channel, byte mode) { return IntByte(channel, mode); }
    }

    public static class SMsgAVIoctrlSetEnvironmentResp {
        public int channel;
        public byte result;
    }

    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetMotionDetectResp {
        public int channel;
        public int sensitivity;
    }

    public static class SMsgAVIoctrlSetMotionDetectReq {
        /**
         * Channel at 0, sensitivity at 4.
         */
        public static byte[] parseContent(int channel, int sensitivity) { return IntInt(channel, sensitivity); }
    }

    public static class SMsgAVIoctrlSetMotionDetectResp {
        public byte result;
    }

    public static class SMsgAVIoctrlGetRecordReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetRecordResp {
        public int channel;
        public int recordType;
    }

    public static class SMsgAVIoctrlSetRecordReq {
        /**
         * Channel at 0, record type at 4.
         */
        public static byte[] parseContent(int channel, int recordType) { return IntInt(channel, recordType); }
    }

    public static class SMsgAVIoctrlSetRecordResp {
        public byte result;
    }

    public static class SMsgAVIoctrlListWifiApReq {
        /**
         * This request has no fields, so it is 8 zero bytes.
         */
        public static byte[] parseContent() { return new byte[8]; }
    }

    public static class SMsgAVIoctrlListWifiApResp {
        public int number;
    }

    /** One access point: ssid[32], then mode, enctype, signal and status bytes. */
    public static class SWifiAp {
        public static int getTotalSize() {
            // 36 = 32 ssid bytes + the mode, enctype, signal and status bytes.
            return 36;
        }
    }

    public static class SMsgAVIoctrlSetWifiReq {
        /** ssid[32] at 0, password[32] at 32, mode at 64, enctype at 65. */
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            // An ssid or password over 32 bytes is cut to 32; shorter ones are zero-filled, so
            // only an input of exactly 32 bytes ends without a zero byte in its field. The arrays
            // must not be null.
            byte[] result = new byte[66];
            System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
            System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
            result[64] = mode;
            result[65] = enctype;
            return result;
        }
    }

    public static class SMsgAVIoctrlSetPasswdReq {
        /** user[32] at 0, password[32] at 32. */
        public static byte[] parseContent(String user, String password) {
            byte[] result = new byte[64];
            // getBytes() uses the platform default charset, and the 32-byte limit counts bytes,
            // not characters.
            byte[] userBytes = user.getBytes();
            byte[] passwordBytes = password.getBytes();
            System.arraycopy(userBytes, 0, result, 0, Math.min(userBytes.length, 32));
            System.arraycopy(passwordBytes, 0, result, 32, Math.min(passwordBytes.length, 32));
            return result;
        }
    }

    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlFormatExtStorageResp {
        public byte result;
    }

    public static class SMsgAVIoctrlGetOverWritingReq {
        /**
         * Even the get request carries a value int at 4, after the channel at 0.
         */
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetOverWritingReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetOverWritingResp {
        public int channel;
        public int isOverWriting;
    }

    public static class SMsgAVIoctrlGetRecordingDurationReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetRecordingDurationReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetRecordingDurationResp {
        public int channel;
        public int bRecordingDuration;
    }

    public static class SMsgAVIoctrlGetRecordingSetupReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlGetRecordingSetupResp {
        public int channel;
        public int recordingSetup;
    }

    public static class SMsgAVIoctrlSetRecordingSetupReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetRecordingSetupResp {
        public int channel;
        public int recordingSetup;
    }

    public static class SMsgAVIoctrlGetBrightnessReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlGetBrightnessResp {
        public int channel;
        public int nBresoluationValue;
    }

    public static class SMsgAVIoctrlSetBrightnessReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetBrightnessResp {
        public int channel;
        public int nBrightnessValue;
    }

    public static class SMsgAVIoctrlGetDeviceAlarmReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlGetDeviceAlarmResp {
        public int channel;
        public int isDeviceAlarm;
    }

    public static class SMsgAVIoctrlSetDeviceAlarmReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetDeviceAlarmResp {
        public int channel;
        public int isDeviceAlarm;
    }

    public static class SMsgAVIoctrlGetDeviceBuzzerReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlGetDeviceBuzzerResp {
        public int channel;
        public int isDeviceBuzzer;
    }

    public static class SMsgAVIoctrlSetDeviceBuzzerReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetDeviceBuzzerResp {
        public int channel;
        public int isDeviceBuzzer;
    }

    public static class SMsgAVIoctrlGetVideoOutReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlGetVideoOutResp {
        public int channel;
        public int isVideoOut;
    }

    public static class SMsgAVIoctrlSetVideoOutReq {
        public static byte[] parseContent(int channel, int value) { return IntInt(channel, value); }
    }

    public static class SMsgAVIoctrlSetVideoOutResp {
        public int channel;
        public int isVideoOut;
    }

    public static class SMsgAVIoctrlGetRoomLstReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlSetAddRoomReq {
        /**
         * Channel at 0 followed directly by the name bytes, with no length field or padding.
         */
        public static byte[] parseContent(int channel, byte[] name) { return IntBytes(channel, name); }
    }

    public static class SMsgAVIoctrlSetDelRoomReq {
        public static byte[] parseContent(int channel, int roomId) { return IntInt(channel, roomId); }
    }

    public static class SMsgAVIoctrlSetEditRoomReq {
        /**
         * Channel at 0 followed by the room bytes as given.
         */
        public static byte[] parseContent(int channel, byte[] room) { return IntBytes(channel, room); }
    }

    public static class SMsgAVIoctrlGetSensorLstReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlSetAddSensorReq {
        /**
         * Only the channel, padded to 8 bytes.
         */
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlSetDelSensorReq {
        public static byte[] parseContent(int channel, int sensorId) { return IntInt(channel, sensorId); }
    }

    public static class SMsgAVIoctrlSetEditSensorReq {
        /**
         * Channel at 0 followed by the sensor bytes as given.
         */
        public static byte[] parseContent(int channel, byte[] sensor) { return IntBytes(channel, sensor); }
    }

    public static class SMsgAVIoctrlGetSceneLstReq {
        public static byte[] parseContent(int channel) { return IntPad8(channel); }
    }

    public static class SMsgAVIoctrlGetSceneReq {
        public static byte[] parseContent(int channel, int sceneId) { return IntInt(channel, sceneId); }
    }

    public static class SMsgAVIoctrlSetAddSceneHeadReq {
        public static byte[] parseContent(int channel, byte[] name) { return IntBytes(channel, name); }
    }

    public static class SMsgAVIoctrlSetEditSceneHeadReq {
        /**
         * Here the leading int is the scene id, not a channel.
         */
        public static byte[] parseContent(int sceneId, byte[] head) { return IntBytes(sceneId, head); }
    }

    public static class SMsgAVIoctrlSetDelSceneReq {
        public static byte[] parseContent(int channel, int sceneId) { return IntInt(channel, sceneId); }
    }

    public static class SMsgAVIoctrlSetEditSceneReq {
        /** Six ints (channel, scene id, count, index, max count, content length), then the content. */
        public static byte[] parseContent(int channel, int sceneId, int count, int index, int maxCount, int length, byte[] content) {
            // Ints go at 0, 4, 8, 12, 16 and 20, content from 24, so length 10 gives a 34-byte
            // array. Exactly length bytes of content are copied: a content array shorter than
            // length throws IndexOutOfBoundsException, and a negative length fails when the array
            // is sized.
            byte[] result = new byte[24 + length];
            int[] values = { channel, sceneId, count, index, maxCount, length };
            for (int i = 0; i < values.length; i++)
                System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, result, i * 4, 4);
            System.arraycopy(content, 0, result, 24, length);
            return result;
        }
    }

    public static class SMsgAVIoctrlGetIsMD_EnableReq {
        /**
         * Channel at 0, status at 4.
         */
        public static byte[] parseContent(int channel, int status) { return IntInt(channel, status); }
    }

    public static class SMsgAVIoctrlGetIsMD_EnableResp {
        public int channel;
        public int status;
    }

    public static class SMsgAVIoctrlSetIsMD_EnableReq {
        public static byte[] parseContent(int channel, int status) { return IntInt(channel, status); }
    }

    public static class SMsgAVIoctrlSetIsMD_EnableResp {
        public int channel;
        public int status;
    }

    public static class SMsgAVIoctrlGetIsPirSensitivityReq {
        /**
         * Channel at 0, status at 4.
         */
        public static byte[] parseContent(int channel, int status) { return IntInt(channel, status); }
    }

    public static class SMsgAVIoctrlGetIsPirSensitivityResp {
        public int channel;
        public int pir_status;
    }

    public static class SMsgAVIoctrlSetIsPirSensitivityReq {
        public static byte[] parseContent(int channel, int status) { return IntInt(channel, status); }
    }

    public static class SMsgAVIoctrlSetIsPirSensitivityResp {
        public int channel;
        public int reserved;
    }

    /** Event recording time: 4 bytes. */
    public static class SMsgAVIoctrlSetIsPirRecSecResp {
        public byte[] RecTime = new byte[4];

        public static byte[] parseContent(byte value) {
            // The value goes in byte 0; bytes 1..3 stay zero.
            byte[] result = new byte[4];
            result[0] = value;
            return result;
        }

        public static byte[] parseContent(byte[] recTime) {
            // Up to 4 bytes are copied; fewer leave the rest zero and more are cut.
            byte[] result = new byte[4];
            System.arraycopy(recTime, 0, result, 0, Math.min(recTime.length, 4));
            return result;
        }
    }

    public static class SMsgAVIoctrlSDcard {
        public byte Sdcard_status;
        public byte SdcardNeedManualFormat;

        /**
         * This request has no fields, so it is 8 zero bytes.
         */
        public static byte[] parseContent() { return new byte[8]; }
    }

    /** cbSize at 0, nIsSupportTimeZone at 4, nGMTDiff at 8, szTimeZoneString[256] at 12. */
    public static class SMsgAVIoctrlTimeZone {
        public int cbSize;
        public int nIsSupportTimeZone;
        public int nGMTDiff;
        public byte[] szTimeZoneString = new byte[256];

        public static byte[] parseContent() {
            // 268 = three 4-byte ints + the 256-byte string, the full size of the layout; the
            // support flag and offset are zero and the string is all zeros.
            return parseContent(268, 0, 0, new byte[0]);
        }

        public static byte[] parseContent(int cbSize, int isSupportTimeZone, int gmtDiff, byte[] timeZone) {
            // The array is always 268 bytes whatever cbSize says; a zone string over 256 bytes is
            // cut, and shorter ones are zero-filled.
            byte[] result = new byte[268];
            System.arraycopy(Packet.intToByteArray_Little(cbSize), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(isSupportTimeZone), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(gmtDiff), 0, result, 8, 4);
            System.arraycopy(timeZone, 0, result, 12, Math.min(timeZone.length, 256));
            return result;
        }
    }

    public static class SMsgAVIoctrlPtzCmd {
        /** The six bytes in argument order, padded to 8. */
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // For example, control 1, speed 5 and channel 0 with the others zero give 01 05 00 00
            // 00 00 00 00.
            return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
        }
    }

    /** Index at 0, the day bytes (Sun..Sat) from 1. */
    public static class SMsgAVIoctrlWeekSchedule {
        public byte[] buffer;

        public static byte[] parseContent(byte index) {
            // Seven zero day bytes, so the request is 8 bytes: the index and an empty week.
            return parseContent(index, new byte[7]);
        }

        public static byte[] parseContent(byte index, byte[] schedule) {
            // The schedule length is not checked, so the result is 1 + schedule.length bytes.
            byte[] result = new byte[1 + schedule.length];
            result[0] = index;
            System.arraycopy(schedule, 0, result, 1, schedule.length);
            return result;
        }
    }

    public static class SMsgAVIoctrlGetDaylightReq {
        /**
         * This request has no fields, so it is 8 zero bytes.
         */
        public static byte[] parseContent() { return new byte[8]; }
    }

    public static class SMsgAVIoctrlGetDaylightResp {
        public int dst_status;
    }

    public static class SMsgAVIoctrlSetDaylightReq {
        /**
         * Status at 0, padded to 8 bytes; there is no channel field.
         */
        public static byte[] parseContent(int status) { return IntPad8(status); }
    }

    public static class SMsgAVIoctrlCheckFileplaingStatus_Resp {
        public byte CheckFileplaingStatus;

        /**
         * This request has no fields, so it is 8 zero bytes.
         */
        public static byte[] parseContent() { return new byte[8]; }
    }

    public static class SMsgAVIoctrlGetRECaudioResp {
        public byte RecDisableAudio;

        public static byte[] parseContent() { return new byte[8]; }
    }

    public static class SMsgAVIoctrlSetRECaudioReq {
        /**
         * Channel at 0, mode at byte 4.
         */
        public static byte[] parseContent(int channel, byte mode) { return IntByte(channel, mode); }
    }
}
