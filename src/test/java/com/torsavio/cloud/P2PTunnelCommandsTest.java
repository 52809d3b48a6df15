/*
 * Connects a fresh P2PTunnel to the camera from TestCamera.start() before each test and releases
 * it afterwards, with every command aimed at UID2. Most tests pair a setter with its getter and
 * assert the round-tripped value. Several also read _Cam directly (getValue, getPassword,
 * getEventCount) to confirm that the change reached the camera. The setters return different
 * shapes: an int that is sometimes the new value and sometimes 0, a boolean, a JSONObject or a
 * byte array, and each assertion follows the shape of its call. The last test turns off the
 * camera's answers to three command types and restores them in a finally block.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsavio.partial.SensorTools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraStandIn;
import tw.com.synerix.uguard.TestCamera;

/**
 * P2PTunnel's device commands by group, against the camera stand-in's second camera: each setter,
 * then its getter (and the stand-in's state) showing the new value. Password and firmware end as
 * they began where the camera allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PTunnelCommandsTest {

    private static final String UID = TestCamera.UID2;
    /**
     * 3000 is passed as the last argument of most tunnel calls here; the unanswered-edit test
     * passes 300 instead.
     */
    private static final int T = 3000;
    private CameraStandIn _Cam;
    private P2PTunnel _Tunnel;

    @Before
    public void connect() throws Exception {
        _Cam = TestCamera.start();
        // The password is read from _Cam instead of being fixed, so the login matches whatever
        // password the camera holds at that moment.
        _Tunnel = new P2PTunnel(UID, 1, "admin", _Cam.getPassword(UID), 10000);
        // Every command below needs Start to have succeeded first.
        assertTrue(_Tunnel.Start());
    }

    @After
    public void release() {
        // Runs after each test, even a failed one, so the next test opens its own tunnel.
        _Tunnel.Release();
    }

    /**
     * Linear scan that returns the first element whose key equals value, or null for a null list
     * or no match. equals is type-strict, so an Integer value never matches a Long stored under
     * the key, and an element missing the key makes get throw.
     */
    private static JSONObject find(JSONArray list, String key, Object value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.getJSONObject(i).get(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    @Test
    public void streamQualityAndResolution() {
        // SetStreamCtrl answers 0 while the getter then shows 2, so its int is not the new value;
        // SetResolution's answer, 3, is.
        assertEquals(0, _Tunnel.SetStreamCtrl(0, (byte) 2, T));
        assertEquals(2, _Tunnel.GetStreamCtrl(0, T));
        assertEquals(3, _Tunnel.SetResolution(0, (byte) 3, T));
        assertEquals(3, _Tunnel.GetResolution(0, T));
        assertEquals(1, _Tunnel.GetStreamCount(T));
    }

    @Test
    public void videoFlipAndEnvironment() {
        assertEquals(3, _Tunnel.SetVideoFlipMode(0, (byte) 3, T));
        assertEquals(3, _Tunnel.GetVideoFlipMode(0, T));
        // The setter is spelled Enviroment and the getter Environment; both refer to the same
        // setting, which reads back as 2.
        assertEquals(0, _Tunnel.SetVideoEnviromentMode(0, (byte) 2, T));
        assertEquals(2, _Tunnel.GetVideoEnvironmentMode(0, T));
    }

    @Test
    public void motionDetectionAndPir() {
        assertEquals(0, _Tunnel.SetMoitionDetectMode(0, 75, T));
        assertEquals(75, _Tunnel.GetMoitionDetectMode(0, T));
        // SetMDStatus and SetPIRStatus return booleans, unlike the int-returning mode setter above
        // them.
        assertTrue(_Tunnel.SetMDStatus(0, 0, T));
        assertEquals(0, _Tunnel.GetMDStatus(0, T));
        assertTrue(_Tunnel.SetPIRStatus(0, 2, T));
        assertEquals(2, _Tunnel.GetPIRStatus(0, T));
        // Confirms on the camera side that channel 0's pirstatus now holds 2.
        assertEquals(2, _Cam.getValue(UID, "pirstatus", 0));
    }

    @Test
    public void recordingModeDurationOverwriteEnableAndAudio() {
        assertEquals(0, _Tunnel.SetRecordingMode(0, 2, T));
        assertEquals(2, _Tunnel.GetRecordingMode(0, T));
        // Recording duration, overwrite and enable setters return different ints (3, 0, 0), and
        // two of the getters take an extra 0 argument.
        assertEquals(3, _Tunnel.SetRecordingDuration(0, 3, T));
        assertEquals(3, _Tunnel.GetRecordingDuration(0, 0, T));
        assertEquals(0, _Tunnel.SetOverWritingMode(0, 0, T));
        assertEquals(0, _Tunnel.GetOverWritingMode(0, T));
        assertEquals(0, _Tunnel.SetRecordingEnable(0, 0, T));
        assertEquals(0, _Tunnel.GetRecordingEnable(0, 0, T));
        assertEquals(1, _Tunnel.SetRECaudiogMode(0, (byte) 1, T));
        assertEquals(1, _Tunnel.GetRECaudiogMode(0, T));
        // Round-trips the four bytes exactly as sent.
        assertTrue(_Tunnel.SetEventRecordingTime(new byte[] {30, 0, 0, 0}, T));
        assertArrayEquals(new byte[] {30, 0, 0, 0}, _Tunnel.GetEventRecordingTime(T));
    }

    @Test
    public void brightnessAlarmBuzzerAndVideoOut() {
        assertEquals(80, _Tunnel.SetVideoBrighness(0, 80, T));
        assertEquals(80, _Tunnel.GetVideoBrighness(0, 0, T));
        assertEquals(1, _Tunnel.SetDeviceAlarm(0, 1, T));
        assertEquals(1, _Tunnel.GetDeviceAlarm(0, 0, T));
        assertEquals(1, _Tunnel.SetDeviceBuzzer(0, 1, T));
        assertEquals(1, _Tunnel.GetDeviceBuzzer(0, 0, T));
        assertEquals(1, _Tunnel.SetVideoOut(0, 1, T));
        assertEquals(1, _Tunnel.GetVideoOut(0, 0, T));
    }

    @Test
    public void timeZoneAndDaylightSaving() throws Exception {
        // The zone name goes in as US-ASCII bytes; GetTimeZone returns it as time_zone and the 480
        // as gmt_offset.
        assertTrue(_Tunnel.SetTimeZone(1, 480, "Asia/Taipei".getBytes(StandardCharsets.US_ASCII), T));
        JSONObject zone = _Tunnel.GetTimeZone(T);
        assertEquals(480, zone.getInt("gmt_offset"));
        assertEquals("Asia/Taipei", zone.getString("time_zone"));
        assertTrue(_Tunnel.SetDaylight(1, T));
        assertEquals(1, _Tunnel.GetDaylight(T));
    }

    @Test
    public void weekArmAndPirSchedules() throws Exception {
        // The returned JSON maps day names to the bytes in Sunday-first order: byte 0 becomes Sun
        // and byte 1 becomes Mon. The toString comparison then needs both objects to serialize
        // with the same key order.
        JSONObject week = _Tunnel.SetWeekSchedule(2, new byte[] {0, 1, 1, 1, 1, 1, 0}, T);
        assertEquals(0, week.getInt("Sun"));
        assertEquals(1, week.getInt("Mon"));
        assertEquals(week.toString(), _Tunnel.GetWeekSchedule(2, T).toString());

        byte[] arm = {1, 7, 0, 22};
        // Unlike the other calls, this pair takes no trailing timeout argument.
        assertTrue(_Tunnel.SetArm_DisArmSchedule(arm));
        assertArrayEquals(arm, _Tunnel.GetArm_DisArmSchedule());

        JSONArray pir = _Tunnel.GetPirSchedule(1, T);
        // Edits entry 3 in place and sends the whole array back, so the other entries are resent
        // unchanged.
        pir.getJSONObject(3).put("StartDateHour", 6).put("EndDateMinute", 45);
        assertTrue(_Tunnel.SetPirSchedule(1, 1, pir, T));
        JSONArray back = _Tunnel.GetPirSchedule(1, T);
        assertEquals(6, back.getJSONObject(3).getInt("StartDateHour"));
        assertEquals(45, back.getJSONObject(3).getInt("EndDateMinute"));
        // Entry 0 reports Camera 1, matching the 1 passed to GetPirSchedule.
        assertEquals(1, back.getJSONObject(0).getInt("Camera"));
    }

    @Test
    public void sdCardStatusAndFormat() throws Exception {
        assertEquals(1, _Tunnel.GetSDcardStatus(T).getInt("Sdcard_status"));
        // After the format the camera holds no events.
        assertTrue(_Tunnel.SetFormatStorage(0, 0, T));
        assertEquals(0, _Cam.getEventCount(UID));
    }

    @Test
    public void passwordChange() {
        String old = _Cam.getPassword(UID);
        // Changes the password and then sets it back to old, so later tests still log in with the
        // value _Cam reports.
        assertTrue(_Tunnel.SetPassword(0, "admin", "n3wPass", T));
        assertEquals("n3wPass", _Cam.getPassword(UID));
        assertTrue(_Tunnel.SetPassword(0, "admin", old, T));
        assertEquals(old, _Cam.getPassword(UID));
    }

    @Test
    public void firmwareVersionAndUpgrade() throws Exception {
        JSONObject before = _Tunnel.GetDeviceInfo(0, T);
        // rx_version in the upgrade-control reply equals the version reported before the upgrade.
        assertEquals(before.getInt("version"), _Tunnel.SetFwUpgradeCtrl(0, (byte) 1, T).getInt("rx_version"));
        assertTrue(_Tunnel.GetFwUpdateVersion(1, T));
        List<JSONObject> steps = new ArrayList<JSONObject>();
        assertTrue(_Tunnel.setFwUpdateStatus((byte) 1, new AbstractObject.IFwUpdateCallback() {
            @Override
            public void OnResults(JSONObject result) {
                steps.add(result);
            }
        }, T));
        // steps is read right after setFwUpdateStatus returns, so the callback must have delivered
        // at least one result by then; an empty list would throw here. The final result carries
        // RxTxUpdateFinish 2.
        assertEquals(2, steps.get(steps.size() - 1).getInt("RxTxUpdateFinish"));
        // A finished upgrade raises the reported version by exactly 1.
        assertEquals(before.getInt("version") + 1, _Tunnel.GetDeviceInfo(0, T).getInt("version"));
        assertTrue(_Tunnel.GetFwUpdateReboot(T));
    }

    @Test
    public void pairing() {
        // Element 2 of the returned array becomes 1 after pairing 2 and returns to 0 after
        // deleting it.
        assertEquals(1, _Tunnel.SetPairCamera(2, T)[2]);
        assertEquals(1, _Tunnel.GetPairCamera(T)[2]);
        assertEquals(0, _Tunnel.DeletePairCamera(2, T)[2]);
        assertEquals(0, _Tunnel.GetPairCamera(T)[2]);
    }

    @Test
    public void roomsSensorsAndScenes() throws Exception {
        // sensors, read through SensorTools
        assertTrue(_Tunnel.AddSensorInfo(0, T));
        JSONArray sensors = _Tunnel.GetSensorInfo(0, T);
        // The newly added sensor is taken to be the last entry of the list.
        JSONObject sensor = sensors.getJSONObject(sensors.length() - 1);
        int sensorId = SensorTools.SensorInfo.ID(sensor);
        assertEquals(SensorTools.TYPE_PIR, SensorTools.SensorInfo.Type(sensor));
        assertEquals(100, SensorTools.SensorInfo.Battery(sensor));
        SensorTools.SensorInfo.SetName(sensor, "Garage");
        SensorTools.SensorInfo.SetPushAlarmOn(sensor, false);
        SensorTools.SensorInfo.SetAlarmTime(sensor, 1700000000000L);
        assertEquals(1700000000000L, SensorTools.SensorInfo.AlarmTime(sensor));
        // The whole edited sensor object is sent back, and it is later looked up by id rather than
        // by position.
        assertTrue(_Tunnel.SetSensorInfo(0, sensor, T));
        JSONObject edited = find(_Tunnel.GetSensorInfo(0, T), "id", sensorId);
        assertEquals("Garage", SensorTools.SensorInfo.Name(edited));
        assertTrue(!SensorTools.SensorInfo.IsPushAlarmOn(edited));

        // rooms
        assertTrue(_Tunnel.AddRoomInfo(0, "Hall", T));
        JSONObject room = find(_Tunnel.GetRoomInfo(0, T), "name", "Hall");
        // A room lists its sensors by id.
        room.put("name", "Hall 2").put("sensors", new JSONArray().put(sensorId));
        assertTrue(_Tunnel.SetRoomInfo(0, room, T));
        JSONObject roomBack = find(_Tunnel.GetRoomInfo(0, T), "id", room.getInt("id"));
        assertEquals("Hall 2", roomBack.getString("name"));
        assertEquals(sensorId, roomBack.getJSONArray("sensors").getInt(0));
        assertTrue(_Tunnel.RemoveRoomInfo(0, room.getInt("id"), T));
        assertNull(find(_Tunnel.GetRoomInfo(0, T), "id", room.getInt("id")));

        // scenes
        assertTrue(_Tunnel.AddSceneInfo(0, "Night", T));
        JSONObject scene = find(_Tunnel.GetSceneInfo(0, T), "name", "Night");
        // A scene, unlike a room, holds full sensor objects; GetSceneDetail later returns their
        // names.
        scene.put("name", "Night 2").put("sensors", new JSONArray().put(edited));
        assertTrue(_Tunnel.SetSceneInfo(0, scene, T));
        assertEquals("Night 2", find(_Tunnel.GetSceneInfo(0, T), "id", scene.getInt("id")).getString("name"));
        assertEquals("Garage", _Tunnel.GetSceneDetail(0, scene.getInt("id"), T).getJSONObject(0).getString("name"));
        assertTrue(_Tunnel.RemoveSceneInfo(0, scene.getInt("id"), T));
        assertNull(find(_Tunnel.GetSceneInfo(0, T), "id", scene.getInt("id")));

        // The sensor is removed last, after the room and scene that referred to it are gone.
        assertTrue(_Tunnel.RemoveSensorInfo(0, sensorId, T));
        assertNull(find(_Tunnel.GetSensorInfo(0, T), "id", sensorId));
    }

    @Test
    public void batteryAndDeviceInfo() throws Exception {
        byte[] battery = _Tunnel.GetBatteryStatus(1, T);
        // The test expects byte 0 to be 1 and byte 2 to be 85.
        assertEquals(1, battery[0]);
        assertEquals(85, battery[2]);
        JSONObject info = _Tunnel.GetDeviceInfo(0, T);
        assertEquals("IPCAM-SI", info.getString("model"));
        assertEquals("127.0.0.1", info.getString("device_ipaddr"));
        assertNotNull(_Tunnel.GetDeviceInfoEx(T).getString("cam1_version"));
    }

    /** A channel closed under its running stream threads: the audio thread reports it once and ends. */
    @Test
    public void audioThreadEndsWhenItsChannelFails() throws Exception {
        // A one-element array, so the anonymous callback can increment a count the test reads
        // afterwards.
        int[] errors = {0};
        _Tunnel.BindAudioCallback(new AbstractObject.IAudioDataCallback() {
            @Override
            protected boolean OnError(int channelId, int errorType, String errorMessage) {
                errors[0]++;
                return true;
            }
        });
        // Set before starting the stream threads on channel 0.
        _Tunnel.setFromLiveView(true);
        assertTrue(_Tunnel.StartStreamThread(0, 0));
        Thread.sleep(100);
        _Tunnel.CloseChannel(0);
        Thread.sleep(500);
        // After the channel closes, the error callback must have run exactly once, not once per
        // read attempt.
        assertEquals(1, errors[0]);
    }

    /** Edits the camera leaves unanswered, or that can't be built, report failure. */
    @Test
    public void unansweredOrUnbuiltEditsFail() throws Exception {
        JSONArray pir = _Tunnel.GetPirSchedule(1, T);
        JSONArray sixDays = new JSONArray(pir.toString());
        // Removing index 6 leaves six entries; SetPirSchedule must fail on this array even while
        // the camera still answers.
        sixDays.remove(6);
        assertFalse(_Tunnel.SetPirSchedule(1, 1, sixDays, T));
        JSONObject sensor = new JSONObject().put("id", 3).put("name", "Door");
        int[] types = {1540, 4128, 4138};
        // Turns off the camera's answers to these three command types; the finally block turns
        // them back on so that later tests find them working.
        for (int type : types) _Cam.setAnswering(UID, type, false);
        try {
            // Passing 300 instead of T lets each unanswered call give up sooner; each must return
            // false.
            assertFalse(_Tunnel.SetSensorInfo(0, sensor, 300));
            assertFalse(_Tunnel.SetPirSchedule(1, 1, pir, 300));
            assertFalse(_Tunnel.GetFwUpdateVersion(1, 300));
        } finally {
            for (int type : types) _Cam.setAnswering(UID, type, true);
        }
    }
}
