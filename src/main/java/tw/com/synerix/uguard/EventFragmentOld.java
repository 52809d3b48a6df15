/*
 * Shows a device's recorded events for a time window as a list, fetched over the P2P tunnel that
 * EventListActivity stores in this class's statics before it adds the fragment. onCreateView sets
 * a default window covering the last 24 hours in SearchEventActivity's statics. onResume then
 * calls Refresh, which rebinds the adapter, writes the window into the header and starts
 * OneDayEventContent.GetEventList. That fetch runs on a worker thread and appends its results on
 * the UI thread, and the static _IsGettingEventList allows only one fetch at a time. Tapping a row
 * opens PlaybackActivity, tapping the extra last row loads more, and a long press offers to delete
 * the recording.
 */
package tw.com.synerix.uguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static so that the adapter, the item listeners and other activities can reach it
 * through _this. _this is null between onStop and the next onCreateView or onResume, and static
 * Refresh does nothing in that time.
 */
public class EventFragmentOld extends Fragment {
    public static EventFragmentOld _this                     = null;
    public static DeviceInfo       mDevice                   = null;
    public static boolean          _isFromPlayback           = false;
    public static boolean          _isFromSearchEvent        = false;
    /**
     * Set by GetEventList before it starts a worker and cleared in PostProcessorUI. While it is
     * true, further GetEventList calls return at once and Refresh skips its Clear.
     */
    private static boolean         _IsGettingEventList       = false;
    boolean                        isShowLoadMore            = false;
    /**
     * One hour in ms, 3,600,000. onCreateView multiplies it by 24, giving a default window of
     * 86,400,000 ms.
     */
    private static long            _DefualtInterval          = 1000 * 60 * 60;  // 1 hour
    private static final String TAG              = "EventFragmentOld";

    private View _ContentView = null;

    private ListView _EventListView = null;
    private TextView _tvDeviceName  = null;
    private TextView _tvTimeSection = null;
    private ImageView _btnEventSearch = null;

    // 本地時區與 UTC 的差異時間(ms)
    public static int _LocalTimeOffset;

    /**
     * Created in onCreateView and recreated by Refresh if null. Refresh binds it to the list, and
     * RefreshUI notifies it.
     */
    public static OneDayEventContent _EventContent = null;
    /**
     * _More_StartTime and _More_EndTime come from the last event of a multi-event result, and the
     * load-more row requests from _More_StartTime onward.
     */
    public static long _More_StartTime;
    public static long _More_EndTime;
    /**
     * Set true when a fetch returned more than one event, and cleared in onResume and onStop.
     */
    public boolean _ShowMore = false;

    /**
     * EventListActivity assigns both from the device's MetaClient before the fragment is added.
     * The fetch and the delete go through _Tunnel.
     */
    public static MetaClient.Client _Client;
    public static P2PTunnel _Tunnel;

    /**
     * Copied from SearchEventActivity._Channel on each Refresh. A negative value keeps events of
     * every channel; otherwise only events whose zero-based channel equals it are kept.
     */
    public static int _ChannelIndex = -1;

    public static AlertEvent _CurrentEvent = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            _this              = this;
            _isFromPlayback    = false;
            // Each view creation gets a new adapter, so events held by the previous one are not
            // carried over.
            _EventContent      = new OneDayEventContent(getActivity());

            _ContentView       = inflater.inflate(R.layout.fragment_event_old, container, false);
            // getOffset at the current instant includes daylight saving time. For example, a zone
            // at UTC+8 gives 28,800,000.
            _LocalTimeOffset = new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis());    // 本地時區與 UTC 的差異時間(ms)

            _tvDeviceName     = (TextView)  _ContentView.findViewById(R.id.tv_DeviceName);
            _tvTimeSection    = (TextView)  _ContentView.findViewById(R.id.tv_TimeSection);
            _btnEventSearch   = (ImageView) _ContentView.findViewById(R.id.btn_EventSearch);

            _EventListView = (ListView) _ContentView.findViewById(R.id.eventListView);
            _EventListView.setOnItemClickListener(OnEventItemClickListener);
            _EventListView.setOnItemLongClickListener(OnEventItemLongClickListener);
            // The default window ends now and starts 24 hours earlier, both in ms since the epoch.
            // Refresh reads both values.
            SearchEventActivity._EndTime   = Calendar.getInstance().getTime().getTime();
            SearchEventActivity._StartTime = Calendar.getInstance().getTime().getTime() - (24 * _DefualtInterval);


            // Opens SearchEventActivity for the current device, using EventListActivity._this as
            // the context. Any failure, such as a null mDevice, is only logged.
            _btnEventSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid"      , mDevice.UID);

                        startActivity( new Intent(EventListActivity._this, SearchEventActivity.class).putExtras(bundle) );
                    } catch( Exception ex ) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            // On a failure the fragment returns no view, so nothing is shown.
            return null;
        }

        return _ContentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            _this       = this;
            _ShowMore   = false;

            // When _isFromPlayback is true, the current list is kept instead of being fetched
            // again. onStop and onCreateView clear the flag.
            if( !_isFromPlayback ) {
                Refresh();
            }
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Static so that code holding no fragment reference can redraw the list. It posts through
     * EventListActivity._this and only notifies the adapter; it fetches nothing.
     */
    public static void RefreshUI() {
        try {
            Tools.runOnUiThreadSafe(EventListActivity._this, new Runnable() {
                @Override
                public void run() {
                    try {
                        _EventContent.notifyDataSetChanged();
                    } catch( Exception ex ) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            _ShowMore = false;
            _isFromPlayback = false;
            // Clearing _this turns static Refresh into a no-op while the fragment is stopped.
            _this = null;
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * All the work runs in one task posted to the UI thread because it touches views and the
     * adapter. Nothing happens if the fragment is stopped or has no activity.
     */
    public static void Refresh() {
        try {
            if( (_this != null) && (_this.getActivity() != null) ) {
                _this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( _this._tvDeviceName != null ) {
                                _this._tvDeviceName.setText(_this.getActivity().getString(R.string.app_name));
                            }

                            if( _this._EventListView != null ) {
                                if( _EventContent == null ) {
                                    _EventContent = new OneDayEventContent(_this.getActivity());
                                }
                                // Setting null first makes the getAdapter check below succeed, so
                                // _EventContent, which may just have been recreated, is attached
                                // again.
                                _this._EventListView.setAdapter(null);
                                if (_this._EventListView.getAdapter() == null) _this._EventListView.setAdapter(_EventContent);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                                OneDayEventContent adapter = ((OneDayEventContent) _this._EventListView.getAdapter());
                                Date  dateStart = Calendar.getInstance().getTime();
                                Date  dateEnd   = Calendar.getInstance().getTime();
                                // Taken once per refresh, so the channel filter used by the fetch
                                // matches the last search.
                                _ChannelIndex   = SearchEventActivity._Channel;

                                // After a search the header shows both bounds shifted by
                                // _LocalTimeOffset; otherwise it shows the raw values. For
                                // example, an offset of 28,800,000 makes the header start read 8
                                // hours later than the raw form.
                                if( _isFromSearchEvent ) {
                                    dateStart.setTime(SearchEventActivity._StartTime + EventFragmentOld._LocalTimeOffset);
                                    dateEnd.setTime  (SearchEventActivity._EndTime + EventFragmentOld._LocalTimeOffset);
                                } else {
                                    dateStart.setTime(SearchEventActivity._StartTime);
                                    dateEnd.setTime  (SearchEventActivity._EndTime);
                                }

                                _this._tvTimeSection.setText(sdf.format(dateStart) + " - " + sdf.format(dateEnd));
                                // The request always adds _LocalTimeOffset, whatever the display
                                // branch chose. GetEventList skips the call while another fetch is
                                // still running; otherwise the window is loaded afresh, not appended.
                                if( !_IsGettingEventList ) adapter.Clear();
                                adapter.GetEventList(SearchEventActivity._StartTime + _LocalTimeOffset, SearchEventActivity._EndTime + _LocalTimeOffset);
                            }
                        } catch( Exception ex ) {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }
                });
            }
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private AdapterView.OnItemClickListener OnEventItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                OneDayEventContent adapter = (OneDayEventContent) parent.getAdapter();

                if (adapter == null) return;

                // A position equal to the list size is the extra load-more row. getCount adds it
                // when the list holds a nonzero multiple of 160 events.
                if (position == adapter._EventList.size()) {
                    // Caps _More_EndTime at the search end plus the offset when it lies past the
                    // unshifted search end.
                    if (_More_EndTime > SearchEventActivity._EndTime) _More_EndTime = SearchEventActivity._EndTime + _LocalTimeOffset;

                    // The window starts 2,000 ms after the last listed event, which keeps that
                    // event out of the new results. Unless _isFromSearchEvent is still set,
                    // nothing is cleared, so the results are appended. For example, a last event
                    // at T gives a window from T + offset + 2000 to the search end + offset.
                    adapter.GetEventList(_More_StartTime + _LocalTimeOffset + 2000, SearchEventActivity._EndTime + _LocalTimeOffset);
                } else {
                    // Stored in PlaybackActivity's static for the playback screen. The intent
                    // carries the device UID and the device's ChannelIndex, not the event's
                    // channel.
                    PlaybackActivity._CurrentEvent = adapter._EventList.get(position);

                    if (PlaybackActivity._CurrentEvent != null) {
                        Tools.Log_2.Print(2, "channel : " + PlaybackActivity._CurrentEvent.channel+" - > "+ PlaybackActivity._CurrentEvent.eventTime.hour +":"+_EventContent._EventList.get(position).eventTime.minute);

                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid", mDevice.UID);
                        bundle.putInt("camera_channel", mDevice.ChannelIndex);
                        _this.startActivity(new Intent(_this.getActivity(), PlaybackActivity.class).putExtras(bundle));
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    private AdapterView.OnItemLongClickListener OnEventItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // Long-press delete is blocked while a fetch is running, because positions could
            // then shift under the dialog.
            if (_IsGettingEventList) return false;
            OneDayEventContent _content = ((OneDayEventContent) parent.getAdapter());
            if (_content == null) return false;
            _this.DialogMassageShow(_content, position, v);
            return true;
        }
    };

    /**
     * Asks for confirmation. Only the OK button calls PlayBackDelete with the same adapter and
     * position; cancel just closes the dialog.
     */
    public void DialogMassageShow(final OneDayEventContent _content, final int position, final View v) {
        //確認對話盒
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());
        //確認對話盒Title
        MyAlertDialog.setTitle("Message");
        //確認對話盒內容
        MyAlertDialog.setMessage("Do you want to delete the video file?");
        //確認對話盒按鈕
        MyAlertDialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    {   //按下確認鈕要做的工作
                        PlayBackDelete( _content,position,v);
                    }
                });
        //取消對話盒按鈕
        MyAlertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    { //按下返回鈕要做的工作
                    }

                });
        //建立對話盒
        AlertDialog MyDialog = MyAlertDialog.create();
        //顯示對話盒
        MyDialog.show();
    }


    /**
     * Runs on the thread that delivers the dialog click and takes DeletePlayback's boolean result
     * directly. On success the whole current search window is cleared and fetched again. On
     * failure the list is left as it is and only a toast is shown.
     */
    public void PlayBackDelete(final OneDayEventContent _content,final int position, final View v){
        AlertEvent currentEvent = _content._EventList.get(position);
        // Without a client the method returns with no toast and no change.
        if ( _Client == null ) return;

        if( (currentEvent != null) ) {
            if( _Tunnel.DeletePlayback (currentEvent.channel,currentEvent.eventTime, 1, 10000) ) {
                _content.Clear();
                _content.GetEventList(SearchEventActivity._StartTime + _LocalTimeOffset, SearchEventActivity._EndTime + _LocalTimeOffset);
                Toast.makeText(getActivity(), "Delete PlayBack history OK.", Toast.LENGTH_SHORT).show();

            }else{
                Toast.makeText(getActivity(), "Delete PlayBack history fail.", Toast.LENGTH_SHORT).show();

            }

        }
    }




    /**
     * Posts the toast to the UI thread so the fetch worker can call it. It needs _this to be set.
     */
    public void ShowMessageToast(final String _msg) {
        _this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), _msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // UI SUB-CLASS
    // ====================================================================================================================

    private static class OneDayEventContent extends ArrayAdapter {
        /**
         * One calendar reused by getView to split each event time into date and time fields for
         * display.
         */
        private Calendar _LocalCalendar = Calendar.getInstance(TimeZone.getDefault());
        /**
         * Raw zone offset without DST, unlike _LocalTimeOffset, which includes DST. Each event keeps
         * a copy of it.
         */
        private int      _TimeZoneOffset =_LocalCalendar.get(Calendar.ZONE_OFFSET);
        private Context  _Parent = null;

        /**
         * The events shown, in the order they were received. getCount may expose one extra row
         * past the end of this list.
         */
        private ArrayList<AlertEvent> _EventList = new ArrayList<AlertEvent>();

        public OneDayEventContent(Context context) {
            super(context, R.layout.listitem_event_old);

            try {
                _Parent = context;


                // Logs the raw offset in minutes; for example, 28,800,000 ms prints as 480.
                Tools.Log_2.Print(2, "Local time zone offset (min) : " + (_TimeZoneOffset / 60 / 1000));
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * An event counts as played when its title, made of channelDisplay, a slash and the UTC
         * time in seconds, equals an entry of PlaybackActivity._PlayedList. An empty title never
         * matches. For example, channelDisplay 2 and eventUTCTime 5000 give the title 2/5.
         */
        public boolean CheckEventIsPlayed(AlertEvent alertEvent){
            try {
                if (alertEvent !=null && alertEvent.title.length() > 0) {
                    for (String s:PlaybackActivity._PlayedList ) {
                        Log.i("wwwwwww",alertEvent.title+"/"+s);
                        if (alertEvent.title.equals(s))  return true;
                    }
                }
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return false;
        }

        /**
         * Fetches events in [_start, _end] on a worker thread and appends them to _EventList in
         * PostProcessorUI. The static flag allows only one fetch at a time. It is reset there too.
         */
        public void GetEventList(final long _start, final long _end) {
            try {
                if( _IsGettingEventList ) return;
                _IsGettingEventList = true;

                // After a search the list is emptied before loading.
                if( EventFragmentOld._isFromSearchEvent ) {
                    Clear();
                }

                new Tools.SafeThread(_this.getActivity(), Tools.GetFunctionName(new Object() {}.getClass())) {
                    // Gathered on this worker thread; added to the adapter's list in
                    // PostProcessorUI, on the UI thread that reads it.
                    private final ArrayList<AlertEvent> found = new ArrayList<AlertEvent>();

                    @Override
                    public void Processor() {
                        try {
                            Tools.Log_2.Print(2, "EventList UTCTime : " + _start + " ~ " + _end);

                            // The waiting dialog opened here is closed in PostProcessorUI.
                            Tools.ShowWaitingDialog(_this.getActivity(), "", _this.getActivity().getString(R.string.loading));
                            if( _Tunnel == null ) return;

                            Thread.sleep(500);

                            JSONArray array = _Tunnel.GetEventList(_ChannelIndex, _start, _end, 0,0,0, 15000);

                            if( array != null ) {
                                Tools.Log_2.Print(0, "GetEventList -> start : " + _start + "; end : " + _end + "; size : " + array.length());

                                // When a single element carries endflag 2, a warning dialog is
                                // shown and the result adds no events.
                                if( array.length() == 1 ) {
                                    try {
                                        if (array.getJSONObject(0).optInt("endflag") == 2) { // Other Playing back is open not play.
                                            showOtherPlaying();
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                                    }
                                }

                                if( array.length() == 0 ) { // No result found.
                                    // 搜尋不到錄影時顯示沒結果
                                    _this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();//沒結果就彈出來
                                        }
                                    });
                                    // found stays empty, so the list stays as Refresh left it.
                                    return;
                                }

                                for( int i = 0; i < array.length(); i++ ) {
                                    // Each element is parsed in its own try, so a bad element is
                                    // logged and skipped while the rest are still read.
                                    try {
                                        AlertEvent alarm = new AlertEvent();
                                        JSONObject obj   = array.getJSONObject(i);

                                        byte[] time_byte = Tools.Base64ToBytes(obj.optString("time_buffer", ""));

                                        alarm.title           = "";
                                        alarm.channelDisplay  = obj.optInt   ("channel", -1);
                                        // The JSON channel is one-based for display and the stored
                                        // channel is zero-based. For example, 3 gives
                                        // channelDisplay 3 and channel 2. A missing channel gives
                                        // -1 and -2, and -2 is clamped to 0 below.
                                        alarm.channel         = alarm.channelDisplay - 1;
                                        alarm.event           = obj.optInt   ("event", -1);
                                        alarm.status          = obj.optInt   ("status", -1);
                                        alarm.eventTime       = new P2PCommand.STimeDay(time_byte);
                                        alarm.eventUTCTime    = obj.optLong  ("utctime", 0);
                                        alarm.eventLocalTime  = obj.optLong  ("localtime", 0);

                                        alarm.timeOffset      = _TimeZoneOffset;
                                        alarm.hadPlayed         = false;                                                //未播放


                                        // Only a result with more than one element sets the
                                        // load-more range, and the last element sets it. This
                                        // happens before the channel filter, so a last event that
                                        // is filtered out still moves _More_StartTime.
                                        if( array.length() != 1 ){
                                            if( i == array.length() - 1 ) {       // Last event one
                                                _this._ShowMore = true;
                                                _More_StartTime = alarm.eventTime.getTimeInMillis(false);
                                                _More_EndTime   = alarm.eventTime.getTimeInMillisAddhour(1, false);
                                            }
                                        }

                                        if( alarm.channel < 0 ) alarm.channel = 0;
                                        // A negative _ChannelIndex accepts every channel. Only
                                        // accepted events get a title, a played state and a place
                                        // in found.
                                        if( _ChannelIndex < 0 || alarm.channel == _ChannelIndex ) {
                                            alarm.title   = alarm.channelDisplay + "/" + (alarm.eventUTCTime / 1000L);
                                            alarm.hadPlayed = CheckEventIsPlayed(alarm);
                                            found.add(alarm);
                                        }
                                    } catch( Exception ex ) {
                                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                                    }
                                }
                            } else {
                                _this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResponse), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch( Exception ex ) {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }

                    @Override
                    public void PostProcessorUI() {
                        _EventList.addAll(found);
                        Tools.Log_2.Print(2, "Get Event List Count : " + OneDayEventContent.this._EventList.size());
                        Tools.CloseWaitingDialog();
                        OneDayEventContent.this.notifyDataSetChanged();
                        // The flag is cleared last, so the next fetch or long press can start only
                        // after the list has been updated.
                        _IsGettingEventList = false;
                    }
                }.start();
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Text sizes are set only when a row is newly inflated; recycled rows keep them.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(_Parent);
                    convertView = inflater.inflate(R.layout.listitem_event_old, parent, false);

                    TextView tvChannel = (TextView) convertView.findViewById(R.id.li_event_time_text);
                    TextView tvTime = (TextView) convertView.findViewById(R.id.li_event_info_text);

                    tvChannel.setTextSize(18.0F);
                    tvTime.setTextSize(16.0F);
                }

                ImageView thumbnailIMG = (ImageView) convertView.findViewById(R.id.imageView4);
                TextView tvChannel = (TextView) convertView.findViewById(R.id.li_event_time_text);
                TextView tvTime = (TextView) convertView.findViewById(R.id.li_event_info_text);

                // Visibility and padding are reset on every call because a recycled view may come
                // from the load-more row, which hides the thumbnail and indents the text.
                thumbnailIMG.setVisibility(View.VISIBLE);
                tvChannel.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                tvChannel.setPadding(0, 0, 0, 0);

                // This is the extra row that getCount adds at the position equal to the list size.
                if( (position) == _EventList.size() ) {
                    if( tvTime != null ) {

                        tvChannel.setText(_this.getString(R.string.txtLoadMore));
                        tvTime.setText("");
                        tvChannel.setPadding(290, 0, 0, 0);
                        tvChannel.setTextColor(Color.BLUE);
                        thumbnailIMG.setVisibility(View.GONE);
                    }
                } else {
                    AlertEvent currentEvent = _EventList.get(position);
                    if( (tvChannel != null) && (tvTime != null) && (currentEvent != null) ) {
                        // Shifts the event time by _LocalTimeOffset so that the fields read from
                        // _LocalCalendar show the intended wall-clock time.
                        _LocalCalendar.setTimeInMillis(currentEvent.eventTime.getTimeInMillis(false) + EventFragmentOld._LocalTimeOffset);

                        // Calendar.MONTH is zero-based, hence the +1, so January prints as 01.
                        String sTxtTime = String.format("%04d/%02d/%02d %02d:%02d:%02d", _LocalCalendar.get(Calendar.YEAR), _LocalCalendar.get(Calendar.MONTH) + 1, _LocalCalendar.get(Calendar.DAY_OF_MONTH),
                                                        _LocalCalendar.get(Calendar.HOUR_OF_DAY), _LocalCalendar.get(Calendar.MINUTE), _LocalCalendar.get(Calendar.SECOND));
                        // For example, channelDisplay 3 prints as CH03.
                        String sTxtChnl = String.format("CH%02d", currentEvent.channelDisplay);
                        tvChannel.setText(sTxtChnl);
                        tvTime.setText(sTxtTime);
                        // Played events are drawn light gray and others black. The color is set on
                        // every call because recycled rows keep their old color.
                        tvChannel.setTextColor((currentEvent.hadPlayed) ? Color.LTGRAY : Color.BLACK);
                        tvTime.setTextColor((currentEvent.hadPlayed) ? Color.LTGRAY : Color.BLACK);
                    }
                }
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Adds one load-more row when the list size is a nonzero multiple of 160. So 160
            // events give 161 rows, 320 give 321, 159 give 159 and none give 0.
            if( _EventList.size() == 0 ) return 0;
            if( (_EventList.size() % 160) == 0 ) return _EventList.size() + 1;
            return _EventList.size();
        }

        @Override
        public Object getItem(int position) {
            return _EventList.get(position);
        }

        /**
         * Empties the list and redraws it at once, before any new fetch fills it.
         */
        public void Clear() {
            try {
                _EventList.clear();
                this.notifyDataSetChanged();

                // Resetting here means only the first refresh after a search shows its times
                // shifted in the header.
                _isFromSearchEvent = false;
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Orders events newest first, since the comparator subtracts t0's time from t1's.
         */
        private void eventListSort() {
            try {
                Collections.sort(_EventList, new Comparator<AlertEvent>() {
                    @Override
                    public int compare(AlertEvent t0, AlertEvent t1) {
                        return (int) (t1.eventTime.getTimeInMillis(true) - t0.eventTime.getTimeInMillis(true));
                    }
                });
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Posted to the UI thread because GetEventList's worker calls it. The dialog's OK button
         * only dismisses it.
         */
        private void showOtherPlaying() {
            try {
                _this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new AlertDialog.Builder(_this.getActivity())
                                    .setTitle(_this.getString(R.string.tips_warning))
                                    .setMessage(_this.getString(R.string.txtOtherPlaying))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        } catch( Exception ex ) {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }
                });
            } catch( Exception ex ) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }
}
