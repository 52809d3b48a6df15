/*
 * Lets the user pick an event search range and channel, and passes the choice back through the
 * three public statics rather than an activity result. onCreate loads the current statics into the
 * date pickers, time pickers and channel spinner, so reopening the screen shows the last search.
 * The search button reads the pickers back into the statics, sets
 * EventFragmentOld._isFromSearchEvent and finishes. ShowTime and GetTime convert between epoch ms
 * and picker fields in the device's default time zone.
 */
package tw.com.synerix.uguard;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

import java.util.Calendar;

/**
 * Search screen of the event list: the user picks a time range and a channel. The choice goes
 * back through the statics, and EventFragmentOld refetches its list when it resumes.
 */
public class SearchEventActivity extends AppCompatActivity {
    /** Range in epoch ms. */
    public static long _StartTime = 0;
    /**
     * Both ends start at 0, so before any search both pickers show the epoch instant in local
     * time.
     */
    public static long _EndTime   = 0;
    /** Channel index from 0; -1 means all channels. */
    public static int  _Channel   = -1;

    private DatePicker _dpStart = null;
    private TimePicker _tpStart = null;
    private DatePicker _dpEnd   = null;
    private TimePicker _tpEnd   = null;
    private Spinner    _spinChannel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search_event);

            _dpStart     = (DatePicker) findViewById(R.id.dpStartDate);
            _tpStart     = (TimePicker) findViewById(R.id.tpStartTime);
            _dpEnd       = (DatePicker) findViewById(R.id.dpEndDate);
            _tpEnd       = (TimePicker) findViewById(R.id.tpEndTime);
            _spinChannel = (Spinner)    findViewById(R.id.spinChannel);

            ShowTime(_dpStart, _tpStart, _StartTime);
            ShowTime(_dpEnd, _tpEnd, _EndTime);
            // The first entry is "all channels" (-1), then channel 0, 1, ...
            _spinChannel.setSelection(_Channel + 1);

            findViewById(R.id.btnSearchEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Seconds are dropped on the way back, so a range picked as 10:00 to 10:05
                        // becomes 10:00:00.000 to 10:05:00.000.
                        _StartTime = GetTime(_dpStart, _tpStart);
                        _EndTime   = GetTime(_dpEnd, _tpEnd);
                        // This is the inverse of the setSelection above: spinner position 0 gives
                        // -1 (all channels), and position 3 gives channel 2.
                        _Channel   = _spinChannel.getSelectedItemPosition() - 1;
                        // The flag is set only here, just before finish. Leaving with Back keeps
                        // it false and leaves the statics unchanged, so the list is not refetched.
                        EventFragmentOld._isFromSearchEvent = true;
                        finish();
                    } catch( Exception ex ) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Splits epoch ms into date and time picker fields in the default time zone; seconds are not
     * shown. Calendar and updateDate both count months from 0, so the month needs no shift.
     */
    private static void ShowTime(DatePicker _date, TimePicker _time, long _ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_ms);
        _date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        _time.setHour(cal.get(Calendar.HOUR_OF_DAY));
        _time.setMinute(cal.get(Calendar.MINUTE));
    }

    /**
     * clear() zeroes the seconds and milliseconds that getInstance would otherwise carry over from
     * the current time, so the result always falls on a whole minute.
     */
    private static long GetTime(DatePicker _date, TimePicker _time) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(_date.getYear(), _date.getMonth(), _date.getDayOfMonth(), _time.getHour(), _time.getMinute());
        return cal.getTimeInMillis();
    }
}
