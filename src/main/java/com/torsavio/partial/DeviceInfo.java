/*
 * Holds one camera channel's settings and up to four cached snapshot images as a data item that
 * can be copied, compared and converted to and from JSON. Every constructor first resets all
 * fields to defaults and then fills a subset from its arguments, from another instance via Assign,
 * or from a JSONObject via LoadFromJSONObject. Assign, LoadFromJSONObject and ToJSONObject move
 * the same subset of fields plus the snapshots; the network, recording and remaining video fields
 * keep their defaults there. Two instances count as equal when UID and ChannelIndex match. Errors
 * go to Tools.ExceptionMsgPrintOut and become a false, true or null return instead of being
 * thrown.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.Tools;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class DeviceInfo extends AbstractObject.IDataItem {

    /**
     * Written under the "DataItemType" key by ToJSONObject; LoadFromJSONObject does not read it
     * back.
     */
    protected String _DataItemType = "DeviceInfo";

    public String NickName;
    public String UID;
    public String View_Account;
    public String View_Password;
    public String Status;
    public String DeviceModelName;
    public String DeviceModelVersion;
    public String DeviceIP;
    public String DeviceMAC;
    public String DeviceGatewayIP;
    public String DeviceNetmask;
    public int ChannelIndex;
    public int RecordingEnable;
    public int RecordingMode;
    public int RecordingDuration;
    public int FileOverWriting;
    public int MotionDetect;
    public int DeviceAlarm;
    public int DeviceBuzzer;
    /**
     * Every constructor sets 2, but LoadFromJSONObject falls back to 0 when the key is absent, so
     * JSON without "VideoQuality" yields 0 rather than 2.
     */
    public int VideoQuality = 2;
    public int VideoFlip;
    public int VideoEvnMode;
    public int VideoBrighness;
    public int VideoOut;
    public int EventNotification;
    public int TimeZone;
    /**
     * Starts at 1 in the constructors, and LoadFromJSONObject also falls back to 1.
     */
    public int TpnsInterval;
    public int PushMsgCount;
    public boolean ShowTipsForFormatSDCard;
    public boolean IsAlarm;
    /**
     * Each constructor allocates four slots, and the copy, load and save loops walk the array
     * length, so the JSON keys run from "Snapshot0" to "Snapshot3".
     */
    public Bitmap[] Snapshots;

    /**
     * Empty strings, zeros, VideoQuality 2 and TpnsInterval 1 leave UID empty, so IsEmpty reports
     * true until a UID is set.
     */
    public DeviceInfo() {
        NickName = "";
        UID = "";
        View_Account = "";
        View_Password = "";
        Status = "";

        DeviceModelName = "";
        DeviceModelVersion = "";
        DeviceIP = "";
        DeviceMAC = "";
        DeviceGatewayIP = "";
        DeviceNetmask = "";

        ChannelIndex = 0;
        RecordingEnable = 0;
        RecordingMode = 0;
        RecordingDuration = 0;

        FileOverWriting = 0;
        MotionDetect = 0;
        DeviceAlarm = 0;
        DeviceBuzzer = 0;
        VideoQuality = 2;

        VideoFlip = 0;
        VideoEvnMode = 0;
        VideoBrighness = 0;
        VideoOut = 0;
        EventNotification = 0;

        TimeZone = 0;
        TpnsInterval = 1;
        PushMsgCount = 0;
        ShowTipsForFormatSDCard = false;
        IsAlarm = false;
        Snapshots = new Bitmap[4];
    }

    /**
     * lTimeStampOfLastModified, sKey and bmpSnapshot are accepted but not stored, so Snapshots
     * stays four nulls. The string fields are not defaulted before the try, so a null argument
     * leaves that field null. ShowTipsForFormatSDCard becomes true here, whereas the no-argument
     * constructor leaves it false.
     */
    public DeviceInfo(long lTimeStampOfLastModified, String sKey, String sNickName, String sUID, String sView_Account, String sView_Password, String sStatus, int iEventNotification, int iChannelIndex, Bitmap bmpSnapshot) {

        DeviceModelName = "";
        DeviceModelVersion = "";
        DeviceIP = "";
        DeviceMAC = "";
        DeviceGatewayIP = "";
        DeviceNetmask = "";

        RecordingEnable = 0;
        RecordingMode = 0;
        RecordingDuration = 0;

        FileOverWriting = 0;
        MotionDetect = 0;
        DeviceAlarm = 0;
        DeviceBuzzer = 0;
        VideoQuality = 2;

        VideoFlip = 0;
        VideoEvnMode = 0;
        VideoBrighness = 0;
        VideoOut = 0;

        TimeZone = 0;
        TpnsInterval = 1;
        PushMsgCount = 0;
        IsAlarm = false;
        Snapshots = new Bitmap[4];

        try {
            NickName = sNickName;
            UID = sUID;
            View_Account = sView_Account;
            View_Password = sView_Password;
            Status = sStatus;
            EventNotification = iEventNotification;
            ChannelIndex = iChannelIndex;

            ShowTipsForFormatSDCard = true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /**
     * Same as the ten-argument constructor except TpnsInterval comes from iTpnsInterval instead of
     * the fixed 1.
     */
    public DeviceInfo(long lTimeStampOfLastModified, String sKey, String sNickName, String sUID, String sView_Account, String sView_Password, String sStatus, int iEventNotification, int iTpnsInterval, int iChannelIndex, Bitmap bmpSnapshot) {

        DeviceModelName = "";
        DeviceModelVersion = "";
        DeviceIP = "";
        DeviceMAC = "";
        DeviceGatewayIP = "";
        DeviceNetmask = "";

        RecordingEnable = 0;
        RecordingMode = 0;
        RecordingDuration = 0;

        FileOverWriting = 0;
        MotionDetect = 0;
        DeviceAlarm = 0;
        DeviceBuzzer = 0;
        VideoQuality = 2;

        VideoFlip = 0;
        VideoEvnMode = 0;
        VideoBrighness = 0;
        VideoOut = 0;

        TimeZone = 0;
        PushMsgCount = 0;
        IsAlarm = false;
        Snapshots = new Bitmap[4];

        try {
            NickName = sNickName;
            UID = sUID;
            View_Account = sView_Account;
            View_Password = sView_Password;
            Status = sStatus;
            EventNotification = iEventNotification;
            TpnsInterval = iTpnsInterval;
            ChannelIndex = iChannelIndex;

            ShowTipsForFormatSDCard = true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /**
     * The reset runs first so that the fields Assign does not copy end up at their defaults
     * instead of the source's values. If other is null or not a DeviceInfo, Assign returns false
     * and the defaults stay. Snapshot slots end up referencing the same Bitmap objects as the
     * source.
     */
    public DeviceInfo(DeviceInfo other) {

        NickName = "";
        UID = "";
        View_Account = "";
        View_Password = "";
        Status = "";

        DeviceModelName = "";
        DeviceModelVersion = "";
        DeviceIP = "";
        DeviceMAC = "";
        DeviceGatewayIP = "";
        DeviceNetmask = "";

        ChannelIndex = 0;
        RecordingEnable = 0;
        RecordingMode = 0;
        RecordingDuration = 0;

        FileOverWriting = 0;
        MotionDetect = 0;
        DeviceAlarm = 0;
        DeviceBuzzer = 0;
        VideoQuality = 2;

        VideoFlip = 0;
        VideoEvnMode = 0;
        VideoBrighness = 0;
        VideoOut = 0;
        EventNotification = 0;

        TimeZone = 0;
        TpnsInterval = 1;
        PushMsgCount = 0;
        ShowTipsForFormatSDCard = false;
        IsAlarm = false;
        Snapshots = new Bitmap[4];

        try {
            Assign(other);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /**
     * A null jsonOBJ makes LoadFromJSONObject return false at once, leaving the defaults set
     * above.
     */
    public DeviceInfo(JSONObject jsonOBJ) {

        NickName = "";
        UID = "";
        View_Account = "";
        View_Password = "";
        Status = "";

        DeviceModelName = "";
        DeviceModelVersion = "";
        DeviceIP = "";
        DeviceMAC = "";
        DeviceGatewayIP = "";
        DeviceNetmask = "";

        ChannelIndex = 0;
        RecordingEnable = 0;
        RecordingMode = 0;
        RecordingDuration = 0;

        FileOverWriting = 0;
        MotionDetect = 0;
        DeviceAlarm = 0;
        DeviceBuzzer = 0;
        VideoQuality = 2;

        VideoFlip = 0;
        VideoEvnMode = 0;
        VideoBrighness = 0;
        VideoOut = 0;
        EventNotification = 0;

        TimeZone = 0;
        TpnsInterval = 1;
        PushMsgCount = 0;
        ShowTipsForFormatSDCard = false;
        IsAlarm = false;
        Snapshots = new Bitmap[4];

        try {
            LoadFromJSONObject(jsonOBJ);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    @Override
    public boolean equals(Object o) {

        // An argument that is not a DeviceInfo throws ClassCastException, which is logged and
        // turned into false; a null argument casts fine, and Equals then returns false.
        try {
            return Equals((DeviceInfo)o);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return false;
    }

    /**
     * Only UID and ChannelIndex are compared, so UID "A1" channel 0 and UID "A1" channel 1 differ,
     * while two entries with the same UID and channel but different nicknames match. A null UID on
     * the other item raises NullPointerException, which is caught and yields false.
     */
    @Override
    public boolean Equals(AbstractObject.IDataItem other) {
        try {
            DeviceInfo devInfo = (DeviceInfo)other;

            if(devInfo != null && devInfo.UID.equals(UID) && devInfo.ChannelIndex == ChannelIndex) {
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return false;
    }

    /**
     * Returns true for an empty UID, and also for a null UID, because the NullPointerException
     * falls through to the final return true.
     */
    @Override
    public boolean IsEmpty() {
        try {
            return !(UID.length() > 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return true;
    }

    public boolean PushMsg(String sMsg) {
        try {
            return !(UID.length() > 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
        return true;
    }

    public boolean PopMsg(String sMsg) {
        try {
            return !(UID.length() > 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
        return true;
    }

    /**
     * Returns false when other is null or not a DeviceInfo. Otherwise it copies the same scalar
     * fields that ToJSONObject writes and then merges the snapshots.
     */
    @Override
    public boolean Assign(AbstractObject.IDataItem other) {

        try {
            DeviceInfo devInfo = (DeviceInfo)other;

            if(devInfo != null) {
                NickName = devInfo.NickName;
                UID = devInfo.UID;

                ChannelIndex = devInfo.ChannelIndex;
                View_Account = devInfo.View_Account;
                View_Password = devInfo.View_Password;

                Status = devInfo.Status;
                EventNotification = devInfo.EventNotification;

                ShowTipsForFormatSDCard = devInfo.ShowTipsForFormatSDCard;
                TpnsInterval = devInfo.TpnsInterval;
                VideoQuality = devInfo.VideoQuality;

                // A slot is overwritten only when the source bitmap is non-null with positive
                // width, so existing snapshots survive where the source has none. The loop is
                // bounded by the source's array length, which is four for any instance built by
                // these constructors.
                for(int i = 0; i < devInfo.Snapshots.length; i++) {
                    Bitmap bmp = devInfo.Snapshots[i];

                    if(bmp != null && bmp.getWidth() > 0) {
                        Snapshots[i] = devInfo.Snapshots[i];
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return false;
    }

    /**
     * Missing keys fall back to "Unknown" for NickName, "" for the other strings, 0 for
     * VideoQuality, 1 for TpnsInterval and true for ShowTipsForFormatSDCard. Strings are trimmed.
     * If an exception occurs part-way, the fields already assigned keep their new values and the
     * method returns false.
     */
    @Override
    public boolean LoadFromJSONObject(JSONObject jsonOBJ) {

        if(jsonOBJ == null) return false;

        try {
            NickName = jsonOBJ.optString("NickName", "Unknown").trim();
            UID = jsonOBJ.optString("UID", "").trim();
            View_Account = jsonOBJ.optString("View_Account", "").trim();
            View_Password = jsonOBJ.optString("View_Password", "").trim();
            Status = jsonOBJ.optString("Status", "").trim();
            EventNotification = jsonOBJ.optInt("EventNotification", 0);
            ChannelIndex = jsonOBJ.optInt("ChannelIndex", 0);
            ShowTipsForFormatSDCard = jsonOBJ.optBoolean("ShowTipsForFormatSDCard", true);
            TpnsInterval = jsonOBJ.optInt("TpnsInterval", 1);
            VideoQuality = jsonOBJ.optInt("VideoQuality", 0);

            // Unlike Assign, every slot is replaced by the decode result, including slots whose
            // key is absent; this reverses the Base64 PNG encoding that ToJSONObject writes.
            for(int i = 0; i < Snapshots.length; i++) {
                Snapshots[i] = Tools.DecodeImage(Tools.Base64ToBytes(jsonOBJ.optString("Snapshot" + i, "")));
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
            return false;
        }

        return true;
    }

    /**
     * Returns PNG bytes of the bitmap scaled to at most 640 pixels wide with the aspect ratio
     * kept. It returns null for a null or zero-width bitmap, or if scaling or compression fails.
     */
    private byte[] SnapshotToBytes(Bitmap bmp) {

        byte[] bytes = null;

        try {
            if(bmp != null && bmp.getWidth() > 0) {
                int iFinalWidth = (bmp.getWidth() > 640) ? 640 : bmp.getWidth();
                // Multiplying before dividing keeps precision: 1280x720 gives 640*720/1280 = 360,
                // whereas computing 720/1280 first would truncate to 0. Integer division
                // truncates, so 1000x333 gives 640*333/1000 = 213.
                int iFinalHeight = iFinalWidth * bmp.getHeight() / bmp.getWidth();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Bitmap.createScaledBitmap(bmp, iFinalWidth, iFinalHeight, false).compress(Bitmap.CompressFormat.PNG, 100, bos);
                bytes = bos.toByteArray();
                bos.close();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return bytes;
    }

    /**
     * Returns null if any put or encoding step throws, so callers get either a complete object or
     * nothing.
     */
    @Override
    public JSONObject ToJSONObject() {

        try {
            JSONObject jsonOBJ = new JSONObject();
            jsonOBJ.put("DataItemType", _DataItemType);
            jsonOBJ.put("NickName", NickName);
            jsonOBJ.put("UID", UID);
            jsonOBJ.put("View_Account", View_Account);
            jsonOBJ.put("View_Password", View_Password);
            jsonOBJ.put("Status", Status);
            jsonOBJ.put("EventNotification", EventNotification);
            jsonOBJ.put("ChannelIndex", ChannelIndex);
            jsonOBJ.put("ShowTipsForFormatSDCard", ShowTipsForFormatSDCard);
            jsonOBJ.put("TpnsInterval", TpnsInterval);
            jsonOBJ.put("VideoQuality", VideoQuality);

            for(int i = 0; i < Snapshots.length; i++) {
                byte[] bytes = SnapshotToBytes(Snapshots[i]);

                // Encodings of 2048 bytes or fewer, including null, are left out and only logged,
                // so on reload that slot reads its fallback "" key value.
                if(bytes != null && bytes.length > 2048) {
                    jsonOBJ.put("Snapshot" + i, Tools.BytesToBase64(bytes));

                    Tools.Log_2.Print(2, UID + " save snapshot : " + i + " ---> " + bytes.length);
                } else {
                    Tools.Log_2.Print(0, UID + " empty snapshot : " + i + " ---> " + (bytes == null ? 0 : bytes.length));
                }
            }

            return jsonOBJ;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return null;
    }
}
