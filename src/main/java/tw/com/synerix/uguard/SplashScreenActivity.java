/*
 * Shows a full-screen splash with the app version, records any push-notification login values from
 * the launching intent, and then moves on to MainActivity. onCreate copies those values into
 * instance fields and only then calls enterAPP. enterAPP's delayed runnable reads the fields,
 * initializes CameraSet, hands push data to MainActivity's static fields, starts MainActivity and
 * finishes this screen. The other lifecycle overrides only forward to super and log any exception
 * through Tools.ExceptionMsgPrintOut.
 */
package tw.com.synerix.uguard;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class SplashScreenActivity extends AppCompatActivity {
	
	private static boolean isFirstLaunch = true;
    public static boolean IsCheckedooted = false;
    private Splash splash;
    /**
     * The three final_PushMsg fields carry the push values from onCreate to the runnable posted by
     * enterAPP, which runs about 500 ms later.
     */
    private int final_PushMsg_Login;
    private int final_PushMsg_Channel;
    private String final_PushMsg_UID = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of the layout inflation.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.splash);
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

            splash = (Splash) findViewById(R.id.splash);
            // The Splash view is looked up by id and may be absent, so the version label is set
            // only when it exists.
            if (splash != null) {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                splash.setVersion(pinfo.versionName);
                splash.setVisibility(View.VISIBLE);
            }

            // These defaults apply when there are no extras or PushMsg_Login is not 1: login 0
            // makes enterAPP skip copying push values into MainActivity.
            String _PushMsg_UID = "";
            int     _PushMsg_Login = 0;
            int     _PushMsg_Channel = 255;
            long    _PushMsg_Time = 0;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                // Bundle.getInt returns 0 for a missing key, so only an explicit PushMsg_Login of
                // 1 counts as a push launch.
                if (bundle.getInt("PushMsg_Login") == 1)
                {
                    int msg_id;
                    msg_id = bundle.getInt("PushMsg_MsgID");
                    _PushMsg_UID = bundle.getString("PushMsg_UID");
                    _PushMsg_Login = 1;
                    _PushMsg_Channel = bundle.getInt("PushMsg_Channel");
                    _PushMsg_Time = bundle.getLong("PushMsg_Time");
                    Tools.Log_2.Print(2, "Splash Page -> PushMsg_MsgID : " + msg_id + "; _PushMsg_Login : " + _PushMsg_Login + "; _PushMsg_Channel : " + _PushMsg_Channel + "; _PushMsg_UID : " + _PushMsg_UID + "; _PushMsg_Time : " + _PushMsg_Time);
                }
            }

            final_PushMsg_Login = _PushMsg_Login;
            final_PushMsg_Channel = _PushMsg_Channel;
            // Bundle.getString returns null when PushMsg_UID is missing, so it is normalized to ""
            // before reaching MainActivity.FastInitial.
            final_PushMsg_UID = (_PushMsg_UID != null) ? _PushMsg_UID : "";

            Toast.makeText(SplashScreenActivity.this, "initializing...", Toast.LENGTH_SHORT).show();

            enterAPP();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    
    @Override
    protected void onStop()
    {
        try {
            super.onStop();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public void enterAPP()
    {
        try
        {
            // The Handler binds to the calling thread's looper (the main thread when called from
            // onCreate), so the runnable runs there after 500 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run()
                {
                    try
                    {
                        // The camera layer is initialized before MainActivity.FastInitial receives
                        // the push UID, which is "" for a normal launch.
                        CameraSet.Initial(0, 4, 3000);
                        MainActivity.FastInitial(getApplicationContext(), final_PushMsg_UID);

                        // Push values are copied only for a push launch, so a normal launch leaves
                        // MainActivity's static push fields as they were.
                        if (final_PushMsg_Login == 1) {
                            MainActivity._PushMsg_Login = final_PushMsg_Login;
                            MainActivity._PushMsg_UID = final_PushMsg_UID;
                            MainActivity._PushMsg_Channel = final_PushMsg_Channel;
                        }

                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);

                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                    catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            }, 500);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    
}
