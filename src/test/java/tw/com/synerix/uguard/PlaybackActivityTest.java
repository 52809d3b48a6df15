/*
 * Robolectric tests of PlaybackActivity against the camera server on loopback. One test opens a
 * recorded event from EventListActivity and checks frames, progress, sound, pause and the
 * end-of-recording toast. Another pauses, leaves the screen, returns, and checks that pausing
 * still works. Two more check the timeout message for an event the camera lacks, in portrait and
 * in landscape. setUp connects through EventListActivityTest.connect and resets static fields that
 * would otherwise carry over between tests in the same process. play builds the activity and waits
 * until it has either a channel or a visible message.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.uguard.EventListActivityTest.list;
import static tw.com.synerix.uguard.EventListActivityTest.waitFor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.partial.CameraSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

/** Playback of a recorded event of the camera stand-in, opened from the event list. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    /**
     * Kept so a test can count the video frames the camera has sent.
     */
    CameraStandIn cam;

    @Before
    public void setUp() throws Exception {
        cam = EventListActivityTest.connect();
        // Static state outlives a single test, so both fields are put back to these starting
        // values before each one.
        SearchEventActivity._Channel = -1;
        EventFragmentOld._isFromPlayback = false;
    }

    static ActivityController<PlaybackActivity> play(Intent intent) throws Exception {
        // Clearing earlier toasts means getTextOfLatestToast can only return a toast from this
        // playback.
        ShadowToast.reset();
        ActivityController<PlaybackActivity> c = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        // Ready once PlaybackActivity._Channel is 0 or more, or the R.id.tv message view is
        // visible, which is the case the timeout tests wait for. The wait allows up to 15 s.
        waitFor(() -> PlaybackActivity._Channel >= 0 || c.get().findViewById(R.id.tv).getVisibility() == View.VISIBLE, 15000);
        return c;
    }

    @Test
    public void aTappedEventPlaysToItsEnd() throws Exception {
        ActivityController<EventListActivity> events = EventListActivityTest.openList();
        ListView list = list(events);
        // The click uses the view the adapter makes for row 1; the intent it starts is taken on
        // the next line.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(events.get()).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        PlaybackActivity p = play(intent).get();
        ImageView monitor = p.findViewById(R.id.monitor);
        MySeekBar seek = p.findViewById(R.id.seekbar);
        View play = p.findViewById(R.id.play_and_pause);
        // The client for UID is used to read whether audio is on for the event's channel.
        MetaClient.Client client = CameraSet.GetMetaClient(TestCamera.UID);

        // frames and progress
        waitFor(() -> monitor.getDrawable() instanceof BitmapDrawable && seek.getProgress() >= 1, 10000);
        // The recording is expected as 320-pixel-wide frames. The seek bar max of 4 and the total
        // text "00:04" both describe the same length.
        assertEquals(320, ((BitmapDrawable) monitor.getDrawable()).getBitmap().getWidth());
        assertEquals(4, seek.getMax());
        assertEquals("00:04", ((TextView) p.findViewById(R.id.txt_total_time)).getText().toString());

        // sound on and off
        p.findViewById(R.id.btnAudio).performClick();
        // Each click on btnAudio toggles the client's audio on the playing event's channel: on
        // first, then off.
        assertTrue(client.IsAudioEnable(PlaybackActivity._CurrentEvent.channel));
        p.findViewById(R.id.btnAudio).performClick();
        assertFalse(client.IsAudioEnable(PlaybackActivity._CurrentEvent.channel));

        // pause and resume
        play.performClick();
        assertEquals("pause", play.getTag());
        // After pausing, at most one more frame may be sent in the next 500 ms, which allows for a
        // frame that was already in flight.
        long sent = cam.getVideoFramesSent(TestCamera.UID);
        Thread.sleep(500);
        assertTrue(cam.getVideoFramesSent(TestCamera.UID) <= sent + 1);
        play.performClick();
        assertEquals("play", play.getTag());

        // the end of the recording
        waitFor(() -> p.getString(R.string.tips_play_record_end).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Once the end-of-recording toast has appeared, the button's tag is expected to be "stop".
        assertEquals("stop", play.getTag());
    }

    @Test
    public void aPauseEndsWithItsPlaybackSoTheNextPausePauses() throws Exception {
        ActivityController<EventListActivity> events = EventListActivityTest.openList();
        ListView list = list(events);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<PlaybackActivity> c = play(shadowOf(events.get()).getNextStartedActivity());
        View play = c.get().findViewById(R.id.play_and_pause);
        // The test waits for actual playback before pausing, so the pause acts on a running
        // stream.
        waitFor(() -> "play".equals(play.getTag()), 10000);
        play.performClick();
        assertEquals("pause", play.getTag());

        c.pause().resume();    // leaving the screen stops the playback; play starts it again
        assertEquals("stop", play.getTag());
        Thread.sleep(6500);    // the stop's reply waiter (3 s, up to twice that) ends first: waiters share the channel
        play.performClick();
        // Resuming can take up to 15 s; the pause that follows must again turn the tag to "pause".
        waitFor(() -> "play".equals(play.getTag()), 15000);
        play.performClick();
        assertEquals("pause", play.getTag());
        c.get().onBackPressed();
    }

    @Test
    public void anEventTheCameraDoesNotHaveTimesOutInLandscape() throws Exception {
        // Landscape resources are selected before the activity is built, so the same checks run
        // against the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        anEventTheCameraDoesNotHaveTimesOut();
    }

    @Test
    public void anEventTheCameraDoesNotHaveTimesOut() throws Exception {
        AlertEvent gone = new AlertEvent();
        gone.channel = 0;
        // The first two bytes hold 2000 with the low byte first (0xD0, then 0x07), followed by 1,
        // 1 and four zeros.
        gone.eventTime = new P2PCommand.STimeDay(new byte[] { (byte) 2000, (byte) (2000 >> 8), 1, 1, 0, 0, 0, 0 });
        // The activity gets this event through the static field, not through the intent built
        // below.
        PlaybackActivity._CurrentEvent = gone;

        PlaybackActivity p = play(EventListActivityTest.deviceIntent(PlaybackActivity.class)).get();

        // In the timeout case the monitor is hidden and R.id.tv shows the timeout tip instead of
        // frames.
        assertEquals(View.GONE, p.findViewById(R.id.monitor).getVisibility());
        assertEquals(p.getString(R.string.tips_play_record_timeout), ((TextView) p.findViewById(R.id.tv)).getText().toString());
    }
}
