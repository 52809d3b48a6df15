package tw.com.synerix.uguard;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

/**
 * Host activity for the event list. It chooses the old or new fragment and gives it the device,
 * client and tunnel through statics before attaching it.
 */
public class EventListActivity extends AppCompatActivity {
    private static final int CONTENT_VIEW_ID = 10101010;

    public static boolean _OldStyle = true;
    public static Activity _this = null;

    private EventFragment mEventFragment = null;

    private EventFragmentOld mEventFragmentOld = null;


    private String mDevUID = null;
    private int mSelectedChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.event_view);

            _this = this;

            Bundle bundleFromActivity = getIntent().getExtras();
            // The caller must pass "dev_uid" and "camera_channel" in the extras.
            mDevUID = bundleFromActivity.getString("dev_uid");
            mSelectedChannel = bundleFromActivity.getInt("camera_channel");
            FrameLayout fl = new FrameLayout(this);
            fl.setId(CONTENT_VIEW_ID);
            setContentView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Started again by the system after the process was gone: the device list did not
            // load the devices nor connect them, so this is done here as it does it. A fetch that
            // comes before the camera is connected again finds nothing.
            if (DatabaseManager.Get(mDevUID, mSelectedChannel) == null) {
                MainActivity.FastInitial(getApplicationContext(), "");
                MainActivity.ResetAllCamera();
            }
            // After recreation the fragment manager restores the fragment, so it is not added a
            // second time. The statics it reads are set either way.
            Tools.Log_2.Print(2, "List event from : " + mDevUID);
            if(_OldStyle) {
                mEventFragmentOld = new EventFragmentOld();
                EventFragmentOld.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                // The client and tunnel are set before commit, because the fragment's onResume
                // starts a fetch that uses _Tunnel.
                EventFragmentOld._Client = CameraSet.GetMetaClient(EventFragmentOld.mDevice.UID);
                EventFragmentOld._Tunnel = (P2PTunnel) EventFragmentOld._Client.GetTunnel();
                if (savedInstanceState == null) getFragmentManager().beginTransaction()
                        .add(fl.getId(), mEventFragmentOld).commit();
            }else{
                mEventFragment = new EventFragment();
                EventFragment.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                EventFragment._Client = CameraSet.GetMetaClient(EventFragment.mDevice.UID);
                EventFragment._Tunnel = (P2PTunnel) EventFragment._Client.GetTunnel();
                if (savedInstanceState == null) getFragmentManager().beginTransaction()
                        .add(fl.getId(), mEventFragment).commit();
            }

            setContentView(fl);
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch( Exception ex ) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

}
