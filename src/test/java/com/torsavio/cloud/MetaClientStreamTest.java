/*
 * Runs the app's streaming paths end to end against camera servers in the test process. It covers
 * live video through both decoders, a codec pushed raw, audio output, talk-back, and event
 * playback with its stop cases. Each test makes a fresh camera through CameraSet and waits for its
 * client to connect; setUp starts the test camera, and tearDown removes every UID a test added.
 * Waits poll every 20 ms for up to 20 s. Decoded pictures are checked against the clip's size and
 * colour.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torsavio.partial.CameraSet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.camera.CameraStandIn;
import tw.com.synerix.uguard.TestCamera;

/** Live video (FFMpeg and JPEG decoders), audio, talk-back and playback through MetaClient. */
@RunWith(RobolectricTestRunner.class)
public class MetaClientStreamTest {

    /**
     * The camera from setUp. Tests read its counters and event times to see what reached it.
     */
    private CameraStandIn cam;
    /**
     * Filled by connect and emptied in tearDown, so no camera stays registered for the next test.
     */
    private final List<String> uids = new ArrayList<>();

    /** Decoded pictures and the probed format, as the app's video callback gets them. */
    private static class Video extends AbstractObject.IVideoDataCallback {
        volatile String format;
        volatile Bitmap last;
        volatile int frames;

        @Override
        protected void OnProbeVideo(int channelId, String fmt, int w, int h) {
            format = fmt;
        }

        @Override
        protected boolean OnDecodedData(int channelId, int dataType, Object data, int length, long pts) {
            // Only Bitmaps of dataType 113 are counted; other deliveries leave the count
            // unchanged.
            if (dataType == 113 && data instanceof Bitmap) {
                last = (Bitmap) data;
                frames++;
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        CameraSet.Initial(0, 4, 3000);
    }

    @After
    public void tearDown() {
        for (String uid : uids) CameraSet.Remove(uid, 0);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 20 s. The sleep sits in the loop update, so the first check
        // runs at once. An exception from the condition ends the wait and fails the test.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (done.call()) return;
        throw new AssertionError("timed out: " + what);
    }

    /**
     * A camera made the app's way (CameraSet.CreateCamera), connected; a new one, as a screen
     * another test left open may still read replies on the old one's tunnel.
     */
    private MetaClient.Client connect(String uid, String password) throws Exception {
        uids.add(uid);
        // Removing first drops any camera an earlier test left under this UID, so CreateCamera
        // builds a new one.
        CameraSet.Remove(uid, 0);
        // An activity set up through resume serves as the Context that CreateCamera takes.
        CameraSet.CreateCamera(Robolectric.buildActivity(Activity.class).setup().get(), uid, 0, "admin", password);
        MetaClient.Client client = CameraSet.GetMetaClient(uid);
        waitFor("connected", client::IsAlive);
        return client;
    }

    /** Frames stop: none arrive over half a second. */
    private static void assertStopped(Video video) throws Exception {
        // The first sleep lets frames already in flight arrive. After that, the count must not
        // change for 500 ms.
        Thread.sleep(300);
        int n = video.frames;
        Thread.sleep(500);
        assertEquals(n, video.frames);
    }

    /** Starts channel 0 as LiveViewActivity does. */
    private static void startLive(MetaClient.Client client) throws Exception {
        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
        // Same order as the live screen: separate audio and video, live mode, start the stream,
        // then mute. Audio stays off until a test turns it on.
        tunnel.SetAVInOneStream(false);
        tunnel.setFromLiveView(true);
        assertTrue(client.StartStream(0));
        client.SetAudioEnable(0, false);
        // StartStream returns before the channel is up; the wait ends when the tunnel reports
        // status 4 for channel 0.
        waitFor("stream started", () -> tunnel.GetConnectStatus(0) == 4);
    }

    /** A decoded picture of the stand-in's clip: 320x240, solid 0x2060A0. */
    private static void assertClipPicture(Bitmap picture) {
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        int pixel = picture.getPixel(160, 120);
        // Checks blue, green and red in turn (shifts 0, 8, 16), each within 12 to allow for lossy
        // coding. For 0x2060A0 the expected bytes are 0xA0, 0x60 and 0x20.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(0x2060A0 >> shift & 0xFF, pixel >> shift & 0xFF, 12);
    }

    private void liveVideo(String uid, String password, String codec) throws Exception {
        MetaClient.Client client = connect(uid, password);
        Video video = new Video();
        client.AddVideoCallback(video);
        startLive(client);
        // Waiting for three pictures ensures the format has been probed before it is compared.
        waitFor("decoded frames", () -> video.frames >= 3);
        assertEquals(codec, video.format);
        assertClipPicture(video.last);
        // After pictures have been decoded, a snapshot of channel 0 must be available.
        assertNotNull(client.GetSnapshot(0));
        client.StopStream(0);
        // After StopStream, no further picture may arrive.
        assertStopped(video);
    }

    @Test
    public void liveVideoThroughFFMpegDecoder() throws Exception {
        liveVideo(TestCamera.UID, TestCamera.PASSWORD, "h264");
    }

    @Test
    public void liveVideoThroughJPEGDecoderInMjpegMode() throws Exception {
        // The current ports are saved so the finally block can put them back for later tests.
        String port = System.getProperty("iotc.port"), lanPort = System.getProperty("iotc.lanport");
        System.setProperty("standin.camera.video", "mjpeg");
        // These two properties only apply to the MJPEG server started next. Right after it starts,
        // the video one is cleared and the LAN port is restored.
        System.setProperty("iotc.lanport", "0");
        CameraStandIn mjpeg = CameraStandIn.start(0, "MJPEGSTANDIN00000001:111111");
        System.clearProperty("standin.camera.video");
        System.setProperty("iotc.lanport", lanPort);
        // For the length of this test, iotc.port points at the MJPEG server's port; finally
        // restores it.
        System.setProperty("iotc.port", String.valueOf(mjpeg.getPort()));
        try {
            liveVideo("MJPEGSTANDIN00000001", "111111", "mjpeg");
        } finally {
            mjpeg.stop();
            System.setProperty("iotc.port", port);
        }
    }

    /** A codec AVCodec does not know goes to FFMpegDecoder, and its frames down the video path. */
    @Test
    public void unknownCodecIsDecodedAsVideo() throws Exception {
        // clip.m2v: the clip's colour as MPEG-2 video (ffmpeg -f lavfi -i color=c=0x2060A0:s=320x240:r=10:d=1
        // -c:v mpeg2video -g 5 -bf 0 -f mpeg2video clip.m2v)
        byte[] clip;
        try (InputStream in = getClass().getResourceAsStream("clip.m2v")) {
            // getResourceAsStream resolves clip.m2v relative to this class's package.
            clip = in.readAllBytes();
        }
        MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
        Video video = new Video();
        client.AddVideoCallback(video);
        // The whole clip is pushed again on every poll (every 20 ms), on channel 0 with type 0 and
        // pts 0, until at least one picture has been decoded.
        waitFor("decoded frames", () -> {
            client.PutStreamRawData(0, 0, clip, clip.length, 0);
            return video.frames > 0;
        });
        // The probe must name the clip's codec, which AVCodec has no entry for.
        assertEquals("mpeg2video", video.format);
        assertClipPicture(video.last);
    }

    @Test
    public void audioReachesTheAudioTrackOnlyWhenEnabled() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer any AudioTrack writes is appended, so played.size() counts the bytes output
        // since the listener was added.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
            startLive(client);
            waitFor("audio decoder", () -> client.IsAudioWorkable(0));
            // The extra 300 ms gives audio written while muted time to show up before the muted
            // size is taken.
            Thread.sleep(300);
            assertFalse(client.IsAudioEnable(0));
            // Bytes written while muted; the checks below only look past this offset.
            int muted = played.size();
            assertTrue(client.SetAudioEnable(0, true));
            // At least 3200 more bytes must be written once audio is enabled.
            waitFor("audio written", () -> played.size() >= muted + 3200);
            byte[] pcm = played.toByteArray();
            // the stand-in's tone: unsigned 8-bit samples around 128
            for (int i = muted; i < pcm.length; i++) assertTrue(Math.abs((pcm[i] & 0xFF) - 128) <= 21);
            // raw audio pushed by the app: only the given length is played
            byte[] chunk = new byte[3200];
            Arrays.fill(chunk, (byte) 7);
            // Only 1600 of the 3200 sevens are passed as the length. The count runs at once, with
            // no wait, and must be exactly 1600. After enabling, the tone's bytes lie within 21 of
            // 128, so none of them is 7.
            assertTrue(client.PutStreamRawData(0, 0x80, chunk, 1600, 0));
            int sevens = 0;
            for (byte b : played.toByteArray()) if (b == 7) sevens++;
            assertEquals(1600, sevens);
            client.StopStream(0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void talkBackSendsMicrophoneAudio() throws Exception {
        MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
        // Taken before talk-back starts, so the wait below only counts bytes from this session.
        long before = cam.getTalkBackBytes(TestCamera.UID);
        assertTrue(tunnel.SetTalking_NEW(0, true, 4, 3));
        // More than 1000 new bytes must reach the camera. It must then report talking, and stop
        // reporting it after SetTalking_NEW false.
        waitFor("talk-back audio", () -> cam.getTalkBackBytes(TestCamera.UID) > before + 1000);
        assertTrue(cam.isTalking(TestCamera.UID));
        tunnel.SetTalking_NEW(0, false, 4, 3);
        waitFor("talk-back stopped", () -> !cam.isTalking(TestCamera.UID));
    }

    /** An event's time as the device's STimeDay (its wall clock). */
    private static P2PCommand.STimeDay day(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int y = c.get(Calendar.YEAR);
        return new P2PCommand.STimeDay(new byte[] {(byte) y, (byte) (y >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
    }

    /**
     * Starts playback of the stand-in's first event as PlaybackActivity does: start, add the
     * callbacks, reset the returned channel; returns the end-notice flag.
     */
    private boolean[] startPlayback(MetaClient.Client client, P2PCommand.STimeDay event, Video video) throws Exception {
        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
        tunnel.SetAVInOneStream(false);
        tunnel.setFromLiveView(false);
        // The reply must give the event's duration as 4000; its channel field names the channel
        // reset below.
        JSONObject ret = client.StartPlayback(0, event, 1, 5000);
        assertNotNull(ret);
        assertEquals(4000, ret.optInt("duration"));
        // A one-element array, so the anonymous callback can set the flag the caller receives.
        final boolean[] ended = {false};
        client.AddVideoCallback(video);
        tunnel.SetGetCommandCallback(new P2PTunnel.ICommandCallback() {
            @Override
            public void OnData(int cmd, int channel, byte[] payload) {
                // Command 795 with first payload byte 7 sets the end flag; other 795 payloads are
                // ignored.
                if (cmd == 795 && payload[0] == 7) ended[0] = true;
            }
        });
        tunnel.StartAllCommandCallback();
        // The reset comes only after the callbacks and command listening are in place, so the
        // first frames and any early end notice are caught.
        client.ResetStream(ret.optInt("channel"));
        waitFor("playback frames", () -> video.frames >= 3);
        assertClipPicture(video.last);
        return ended;
    }

    /** As PlaybackActivity.StopVideo. */
    private static void stopPlayback(MetaClient.Client client, P2PCommand.STimeDay event) {
        // StopPlayback must succeed. Then the command callback is cleared and command listening is
        // stopped.
        assertTrue(client.StopPlayback(0, event, 1, 3000));
        ((P2PTunnel) client.GetTunnel()).SetGetCommandCallback(null);
        ((P2PTunnel) client.GetTunnel()).StopAllCommandCallback();
    }

    @Test
    public void playbackDeliversFramesUntilTheEndNotice() throws Exception {
        MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
        // The test camera's first event, expressed in local wall-clock fields.
        P2PCommand.STimeDay event = day(cam.getEventTimes(TestCamera.UID)[0]);
        Video video = new Video();
        boolean[] ended = startPlayback(client, event, video);
        waitFor("end notice", () -> ended[0]);
        // By the end notice, at least 30 pictures must have arrived.
        assertTrue(video.frames >= 30);
        stopPlayback(client, event);
    }

    @Test
    public void stopPlaybackStopsTheFrames() throws Exception {
        MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
        P2PCommand.STimeDay event = day(cam.getEventTimes(TestCamera.UID)[0]);
        Video video = new Video();
        boolean[] ended = startPlayback(client, event, video);
        stopPlayback(client, event);
        assertStopped(video);
        // Stopped before the end, so no end notice may have been seen.
        assertFalse(ended[0]);
    }

    /** A stop while the start still waits to connect: the start gives up and the camera stops sending. */
    @Test
    public void stopDuringPlaybackStartEndsTheStart() throws Exception {
        MetaClient.Client client = connect(TestCamera.UID, TestCamera.PASSWORD);
        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
        P2PCommand.STimeDay event = day(cam.getEventTimes(TestCamera.UID)[0]);
        // The same check runs for the plain and the _NEW start/stop pair on one connection.
        for (boolean isNew : new boolean[] {false, true}) {
            // Released by the first command 795 the tunnel receives after the start request.
            CountDownLatch replied = new CountDownLatch(1);
            tunnel.SetGetCommandCallback(new P2PTunnel.ICommandCallback() {
                @Override
                public void OnData(int cmd, int channel, byte[] payload) {
                    if (cmd == 795) replied.countDown();
                }
            });
            // The start blocks, so it runs on its own thread while this thread sends the stop.
            FutureTask<JSONObject> start = new FutureTask<>(() -> isNew
                    ? tunnel.StartPlayback_NEW(0, event, 1, 5000) : tunnel.StartPlayback(0, event, 1, 5000));
            new Thread(start).start();
            assertTrue(replied.await(5, TimeUnit.SECONDS));
            Thread.sleep(100); // within the start's 300 ms wait before it connects
            assertTrue(isNew ? tunnel.StopPlayback_NEW(0, event, 1, 3000) : tunnel.StopPlayback(0, event, 1, 3000));
            // A start cut short by the stop returns null.
            assertNull(start.get());
            // Cleared before the next round, so this round's callback and latch see nothing more.
            tunnel.SetGetCommandCallback(null);
            Thread.sleep(300);
            long sent = cam.getVideoFramesSent(TestCamera.UID);
            Thread.sleep(500);
            // One frame of slack allows for a frame already being sent when counting began.
            assertTrue(cam.getVideoFramesSent(TestCamera.UID) <= sent + 1);
        }
    }
}
