/*
 * Tests EventListActivity against a CameraStandIn camera. It covers the list opened from the
 * device list, search by time range and channel, refetching when the list is shown again, restore
 * after the process is gone, greying of played events, deleting by long press, and paging. setUp
 * connects a new client through connect() and resets the statics that the search, the event
 * fragment and playback share, because those statics outlive a test. openList and search drive the
 * screens through ActivityController lifecycles. waitForFetch then pumps the main looper until the
 * fragment's one-fetch flag is clear and rows or a toast have arrived.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.FirebaseApp;
import com.torsavio.cloud.MetaClient;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

/** The event list of a device of the camera stand-in: list, search, delete, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {
    /**
     * The camera whose event times and counts the list is compared with.
     */
    CameraStandIn cam;

    /**
     * The device saved and a new camera client connected, as the device list does it (a new one:
     * a screen another test left open may still listen on the old one).
     */
    static CameraStandIn connect() throws Exception {
        CameraStandIn cam = TestCamera.start();
        // The device is added only when it is not already saved, so repeated setUps do not save it
        // twice.
        if (DatabaseManager.Get(TestCamera.UID, 0) == null)
            DatabaseManager.Add(new DeviceInfo(0L, TestCamera.UID, "Cam", TestCamera.UID, "admin", TestCamera.PASSWORD, "", 180, 0, null));
        // Removing first makes CreateCamera build a new client, and that client is the one fetched
        // and awaited below.
        CameraSet.Remove(TestCamera.UID, 0);
        // The throwaway activity only serves as the context that CreateCamera needs.
        CameraSet.CreateCamera(Robolectric.buildActivity(Activity.class).setup().get(), TestCamera.UID, 0, "admin", TestCamera.PASSWORD);
        MetaClient.Client client = CameraSet.GetMetaClient(TestCamera.UID);
        waitFor(() -> client.IsAlive(), 10000);
        return cam;
    }

    /**
     * Polls done until it holds. Each round asserts the deadline, idles the main looper so work
     * posted to the UI thread runs, then sleeps 20 ms. With ms = 10000 the check runs roughly 500
     * times before it fails with "timed out".
     */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The deadline is checked before any more work, so a condition that never holds fails
            // instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after done holds, so UI work posted by the step that made it true also
        // runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static Intent deviceIntent(Class<?> cls) {
        // dev_uid and camera_channel are the extras the list reads; search() checks that dev_uid
        // is passed on to the search screen.
        return new Intent().setClassName("tw.com.synerix.uguard", cls.getName())
                .putExtra("dev_uid", TestCamera.UID).putExtra("camera_channel", 0);
    }

    /** Opens the list and waits for its first fetch to end. */
    static ActivityController<EventListActivity> openList() throws Exception {
        ActivityController<EventListActivity> c = Robolectric.buildActivity(EventListActivity.class, deviceIntent(EventListActivity.class)).setup();
        waitForFetch(c.get());
        return c;
    }

    /** Waits for the end of a fetch: rows (added on the UI thread as it ends) or a toast, and the list's one-fetch flag cleared. */
    static void waitForFetch(Activity activity) throws Exception {
        // Clears any toast from an earlier fetch, so only a toast from this fetch can end the
        // wait.
        ShadowToast.reset();
        ListView list = activity.findViewById(R.id.eventListView);
        // All three must hold. The flag must be clear, the adapter must be set, and there must be
        // at least one row or a toast. A search that finds nothing ends with a toast and zero
        // rows.
        waitFor(() -> !fetching() && list.getAdapter() != null && (list.getAdapter().getCount() > 0 || ShadowToast.getLatestToast() != null), 10000);
    }

    /**
     * EventFragmentOld's flag that lets one fetch run at a time, cleared on the UI thread when a
     * fetch ends; a test that ends before that would leave it set for the next.
     */
    static boolean fetching() {
        try {
            // The flag is a private static field, so it is read by reflection with
            // getBoolean(null).
            Field flag = EventFragmentOld.class.getDeclaredField("_IsGettingEventList");
            flag.setAccessible(true);
            return flag.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test rather than reading as "not
            // fetching".
            throw new AssertionError(e);
        }
    }

    static ListView list(ActivityController<EventListActivity> c) {
        return c.get().findViewById(R.id.eventListView);
    }

    static String row(ListView list, int i, int id) {
        // A null convertView makes the adapter build a new row view, so the text reflects the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        cam = connect();
        // These statics are reset so that one test's search, playback or played list does not
        // carry into the next.
        SearchEventActivity._Channel = -1;
        EventFragmentOld._isFromSearchEvent = false;
        EventFragmentOld._isFromPlayback = false;
        PlaybackActivity._PlayedList.clear();
    }

    @Test
    public void eventsFromTheDeviceListShowTheLastDay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseManager.Add(new DeviceInfo(0L, TestCamera.UID, "Cam", TestCamera.UID, "admin", TestCamera.PASSWORD, "", 180, 0, null));    // the list loaded its (empty) file
        ListView devices = main.findViewById(R.id.lstCameraList);
        int position = 0;
        while (!((DeviceInfo) DatabaseManager.Get(position)).UID.equals(TestCamera.UID)) position++;
        // The long press opens the device's menu dialog, whose item 1 the next line picks.
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // Events
        ActivityController<EventListActivity> c = Robolectric.buildActivity(EventListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitForFetch(c.get());
        ListView list = list(c);

        long[] times = cam.getEventTimes(TestCamera.UID);
        assertEquals(times.length, list.getAdapter().getCount());
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(times[0]);
        // The expected text in yyyy/MM/dd HH:mm:ss in the default time zone. Calendar.MONTH counts
        // January as 0, hence the +1, so March prints as 03.
        String first = String.format("%04d/%02d/%02d %02d:%02d:%02d", t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1,
                t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND));
        // In each row, li_event_time_text holds the channel label and li_event_info_text holds the
        // time.
        assertEquals("CH01", row(list, 0, R.id.li_event_time_text));
        assertEquals(first, row(list, 0, R.id.li_event_info_text));
    }

    /** The search screen, opened from the list, with a range and a channel picked; then back to the list. */
    static void search(ActivityController<EventListActivity> c, long from, long to, int channel) throws Exception {
        c.get().findViewById(R.id.btn_EventSearch).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TestCamera.UID, intent.getStringExtra("dev_uid"));
        // The list is paused and stopped as when another screen covers it, so that restart and
        // resume below take the path of a return.
        c.pause().stop();
        SearchEventActivity search = Robolectric.buildActivity(SearchEventActivity.class, intent).setup().get();
        pick(search, R.id.dpStartDate, R.id.tpStartTime, from);
        pick(search, R.id.dpEndDate, R.id.tpEndTime, to);
        ((Spinner) search.findViewById(R.id.spinChannel)).setSelection(channel + 1);
        search.findViewById(R.id.btnSearchEvent).performClick();
        assertTrue(search.isFinishing());
        // Showing the list again is what the tests expect to start the fetch for the new search.
        c.restart().resume();
        waitForFetch(c.get());
    }

    @Test
    public void searchNarrowsTheListToARangeAndAChannel() throws Exception {
        long now = System.currentTimeMillis();
        ActivityController<EventListActivity> c = openList();

        // A range from 10 to 3 hours ago, on channel 0.
        search(c, now - 10 * 3600000L, now - 3 * 3600000L, 0);

        assertEquals(0, SearchEventActivity._Channel);
        int expected = 0;
        // Counts against the _StartTime and _EndTime that the search screen stored, both
        // inclusive. pick drops seconds, so the stored bounds are not exactly now minus the hours.
        for (long t : cam.getEventTimes(TestCamera.UID))
            if (t >= SearchEventActivity._StartTime && t <= SearchEventActivity._EndTime) expected++;
        // The range must keep some events and drop others; otherwise the test could not tell a
        // narrowed list from the full one.
        assertTrue(expected > 0 && expected < cam.getEventCount(TestCamera.UID));
        assertEquals(expected, list(c).getAdapter().getCount());
    }

    @Test
    public void aListShownAgainIsFetchedAfreshNotAppended() throws Exception {
        ActivityController<EventListActivity> c = openList();
        int count = list(c).getAdapter().getCount();
        // Going through stop and restart again must give the same count; if rows were appended
        // instead of replaced, the count would double.
        c.pause().stop().restart().resume();
        waitForFetch(c.get());
        assertEquals(count, list(c).getAdapter().getCount());
    }

    @Test
    public void aListRestoredAfterItsProcessWasGoneFetchesItsEvents() throws Exception {
        ActivityController<EventListActivity> c = openList();
        int count = list(c).getAdapter().getCount();
        // The bundle keeps what the activity saves, for the rebuild below.
        Bundle saved = new Bundle();
        c.saveInstanceState(saved).pause().stop().destroy();
        // gone with the process: the loaded devices (their file stays), the connections, the statics
        DatabaseManager.Get(TestCamera.UID, 0).View_Password = TestCamera.PASSWORD;    // as connect() connected it
        // The device file is written before the in-memory device is dropped, so the restored list
        // can load the device back from it.
        DatabaseManager.SaveData(MainActivityTest.deviceFile().getPath());
        DatabaseManager.Remove(TestCamera.UID, 0);
        CameraSet.Remove(TestCamera.UID, 0);
        EventFragmentOld.mDevice = null;
        EventFragmentOld._Client = null;
        EventFragmentOld._Tunnel = null;

        // the restart registers the devices for push: Firebase set up here, not by those threads after this test
        FirebaseApp.initializeApp(c.get().getApplicationContext());
        // setup(saved) rebuilds the activity from the saved state, as Android does after
        // recreating the process.
        c = Robolectric.buildActivity(EventListActivity.class, deviceIntent(EventListActivity.class)).setup(saved);
        waitForFetch(c.get());    // it may come before the camera is connected again, and find nothing
        // The client created by the restored screen; the test waits for it to be alive, then shows
        // the list again to fetch with a working connection.
        MetaClient.Client client = CameraSet.GetMetaClient(TestCamera.UID);
        waitFor(() -> client.IsAlive(), 10000);
        c.pause().stop().restart().resume();
        waitForFetch(c.get());
        assertEquals(count, list(c).getAdapter().getCount());
    }

    @Test
    public void aSearchWithNoEventsEmptiesTheListAndSaysSo() throws Exception {
        long now = System.currentTimeMillis();
        ActivityController<EventListActivity> c = openList();

        search(c, now - 23 * 3600000L, now, 1);    // the stand-in records on CH01 only

        // Zero rows, so the earlier list was cleared and not kept.
        assertEquals(0, list(c).getAdapter().getCount());
        assertEquals(c.get().getString(R.string.txtNoResultFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playedEventsStayGreyAfterARefetch() throws Exception {
        long now = System.currentTimeMillis();
        ActivityController<EventListActivity> c = openList();
        ListView list = list(c);
        // The click sets PlaybackActivity._CurrentEvent, whose title the next line marks as
        // played.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PlaybackActivity._PlayedList.add(PlaybackActivity._CurrentEvent.title);    // as a started playback does

        // A refetch of the last 24 hours on all channels, which rebuilds the rows.
        search(c, now - 24 * 3600000L, now, -1);

        // Row 0 is the event marked as played and must stay LTGRAY after the refetch, while the
        // unplayed row 1 stays BLACK.
        int first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.li_event_info_text)).getCurrentTextColor();
        int second = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.li_event_info_text)).getCurrentTextColor();
        assertEquals(Color.LTGRAY, first);
        assertEquals(Color.BLACK, second);
    }

    /**
     * Sets the pickers from ms in the default zone, to the minute only. A time of 14:37:52 becomes
     * 14:37, so seconds are lost.
     */
    static void pick(Activity a, int date, int time, long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        ((DatePicker) a.findViewById(date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) a.findViewById(time)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) a.findViewById(time)).setMinute(c.get(Calendar.MINUTE));
    }

    @Test
    public void longPressDeletesARecordingOnTheCamera() throws Exception {
        // East of UTC, so that the reload after the delete must add the zone offset as the first fetch does
        TimeZone zone = TimeZone.getDefault();
        // Taipei's fixed offset east of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            int before = cam.getEventCount(TestCamera.UID);
            ListView list = list(openList());
            assertEquals(before, list.getAdapter().getCount());

            View row = list.getAdapter().getView(0, null, list);
            // The long press must report that it handled the event, and it leaves a confirm dialog
            // whose positive button is clicked next.
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the posted result of the delete show its toast.
            ShadowLooper.idleMainLooper();

            assertEquals(before - 1, cam.getEventCount(TestCamera.UID));
            assertEquals("Delete PlayBack history OK.", ShadowToast.getTextOfLatestToast());
            waitFor(() -> !fetching() && list.getAdapter().getCount() == before - 1, 10000);
        } finally {
            // Restored in finally, so later tests run in the JVM's own default zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loadMoreFetchesTheNextPage() throws Exception {
        // 200 events on a second camera: more than one page of 160.
        cam.addEvents(TestCamera.UID3, 200);
        DatabaseManager.Add(new DeviceInfo(0L, TestCamera.UID3, "Busy", TestCamera.UID3, "admin", TestCamera.PASSWORD3, "", 180, 0, null));
        CameraSet.CreateCamera(Robolectric.buildActivity(Activity.class).setup().get(), TestCamera.UID3, 0, "admin", TestCamera.PASSWORD3);
        waitFor(() -> CameraSet.GetMetaClient(TestCamera.UID3).IsAlive(), 10000);
        // The same intent, with dev_uid replaced so the list opens on the busy camera.
        Intent intent = deviceIntent(EventListActivity.class).putExtra("dev_uid", TestCamera.UID3);
        ActivityController<EventListActivity> c = Robolectric.buildActivity(EventListActivity.class, intent).setup();
        waitForFetch(c.get());
        ListView list = list(c);
        assertEquals(161, list.getAdapter().getCount());    // a full page and the "load more" row

        // Position 160 is the row after the full page, the "load more" row.
        list.performItemClick(list.getAdapter().getView(160, null, list), 160, 160);
        Thread.sleep(3000);    // the fetch has run; its rows reach the list on the UI thread, with the notice
        // Thread.sleep does not run the main looper, so the fetched rows are not in the list yet.
        assertEquals(161, list.getAdapter().getCount());

        int all = cam.getEventCount(TestCamera.UID3);
        // Once the looper is idled, the list holds all 200 events. That is 160 + 40 with the "load
        // more" row gone; had the row stayed, the count would be 201.
        waitFor(() -> !fetching() && list.getAdapter().getCount() == all, 10000);
    }
}
