/*
 * Walks the user through a device firmware update in one dialog with three panels chosen by
 * _StatusIndex: 0 asks for confirmation, 1 shows download progress, and 2 shows the outcome.
 * Confirming sends the update command on its own thread and advances to panel 1. RefreshUI for
 * panel 1 then starts a thread that posts rising percentages to Download_Handler every 6 seconds.
 * When the handler receives 100 it advances to panel 2, which reads _FWUpdate_Resp as set by the
 * command thread. On success the finish button leaves through MainActivity.ExitThisPage; otherwise
 * it just dismisses the dialog.
 */
package tw.com.synerix.uguard;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class FWUpdateDialog extends AlertDialog implements android.view.View.OnClickListener {
    private Context mContext = null;
    private String UID = null;

    private LinearLayout confirm_Layout = null;
    private LinearLayout download_Layout = null;
    private LinearLayout response_Layout = null;

    private TextView txtFWUpdate_Confirm_Title = null;
    private Button btn_Confirm = null;
    private Button btn_Cancel = null;
    private TextView txtFWUpdate_Download_Title = null;
    private TextView txtFWUpdate_Download_Status = null;
    private ProgressBar progressBar_Download = null;
    private TextView txtFWUpdate_Response_Title = null;
    private TextView txtFWUpdate_Response_Msg = null;
    private Button btn_Finish = null;

    /**
     * Selects the panel that RefreshUI shows; it is advanced on the UI thread, from onClick and
     * Download_Handler.
     */
    private int _StatusIndex = 0;
    /**
     * 1 when the device replied with result 1, else 0; written by the command thread and read on
     * the UI thread, hence volatile.
     */
    private volatile int _FWUpdate_Resp = 0;

    public FWUpdateDialog(Context context, String _UID) {
        super(context);
        try {
            mContext = context;
            UID = _UID;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater no view is set and none of the fields below are assigned.
            if (inflater == null) return;

            View dialogView = inflater.inflate(R.layout.fwupdate_dialog, null);
            setView(dialogView);

            confirm_Layout = (LinearLayout) dialogView.findViewById(R.id.FWUpdate_Confirm_layout);
            txtFWUpdate_Confirm_Title = (TextView) dialogView.findViewById(R.id.textView_Confirm_Title);
            btn_Confirm = (Button) dialogView.findViewById(R.id.btn_FWUpdate_Confirm);
            btn_Cancel = (Button) dialogView.findViewById(R.id.btn_FWUpdate_Cancel);
            btn_Confirm.setOnClickListener(this);
            btn_Cancel.setOnClickListener(this);

            download_Layout = (LinearLayout) dialogView.findViewById(R.id.FWUpdate_Download_layout);
            txtFWUpdate_Download_Title = (TextView) dialogView.findViewById(R.id.textView_Download_Title);
            txtFWUpdate_Download_Status = (TextView) dialogView.findViewById(R.id.textView_Download_Status);
            progressBar_Download = (ProgressBar) dialogView.findViewById(R.id.progressBar_FWUpdate_Download);

            response_Layout = (LinearLayout) dialogView.findViewById(R.id.FWUpdate_Response_layout);
            txtFWUpdate_Response_Title = (TextView) dialogView.findViewById(R.id.textView_Response_Title);
            txtFWUpdate_Response_Msg = (TextView) dialogView.findViewById(R.id.textView_Response_Msg);
            btn_Finish = (Button) dialogView.findViewById(R.id.btn_Response_finish);
            btn_Finish.setOnClickListener(this);

            // All panels start hidden; RefreshUI then reveals the one for the current status,
            // which here is 0, the confirm panel.
            confirm_Layout.setVisibility(View.GONE);
            download_Layout.setVisibility(View.GONE);
            response_Layout.setVisibility(View.GONE);

            RefreshUI();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void RefreshUI() {
        try {
            switch (_StatusIndex) {
                case 0:
                    confirm_Layout.setVisibility(View.VISIBLE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Confirm_Title.setText(mContext.getResources().getString(R.string.FW_Update_Title));
                    btn_Confirm.setText(mContext.getResources().getString(R.string.FW_Update_GoUpdate));
                    btn_Cancel.setText(mContext.getResources().getString(R.string.cancel));
                    break;
                case 1:
                    confirm_Layout.setVisibility(View.GONE);
                    download_Layout.setVisibility(View.VISIBLE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Download_Title.setText(mContext.getResources().getString(R.string.FW_Update_Setting));
                    // Each entry into panel 1 starts a new progress thread, so calling RefreshUI
                    // again while the index is 1 would start another one.
                    StartDownloadFWProgress();
                    break;
                case 2:
                    confirm_Layout.setVisibility(View.GONE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.VISIBLE);
                    // Only 0 or 1 is ever stored, so this check and the == 1 test in onClick
                    // agree.
                    if(_FWUpdate_Resp > 0) {
                        txtFWUpdate_Response_Title.setText(mContext.getResources().getString(R.string.FW_Update_Success_Title));
                        txtFWUpdate_Response_Msg.setText(mContext.getResources().getString(R.string.FW_Update_Success_Msg));
                        btn_Finish.setText(mContext.getResources().getString(R.string.btn_FWUpdate_Finish));
                    }
                    else {
                        txtFWUpdate_Response_Title.setText(mContext.getResources().getString(R.string.FW_Update_Fail_Title));
                        txtFWUpdate_Response_Msg.setText(mContext.getResources().getString(R.string.FW_Update_Fail_Msg));
                        btn_Finish.setText(mContext.getResources().getString(R.string.ok));
                    }
                    break;
                // Any other index falls back to the confirm panel with only its title set; the
                // button labels keep whatever text they had.
                default:
                    confirm_Layout.setVisibility(View.VISIBLE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Confirm_Title.setText(mContext.getResources().getString(R.string.FW_Update_Title));
                    break;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Blocks up to 6000 ms waiting for the reply, so onClick runs it on a thread of its own.
     */
    private void SendFWUpdateCommand() {
        try {
            // With no tunnel for UID nothing is sent and _FWUpdate_Resp stays 0, so panel 2
            // reports failure.
            P2PTunnel tunnel = CameraSet.GetTunnel(UID);
            if (tunnel != null) {
                // Sends the firmware update request with a 16-byte zero payload on channel 0.
                byte[] bResult = tunnel.SendCommandAndWaitResp(0, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FWUPDATE_REQ, new byte[16], 6000);
                // Parsing the reply fills the result field that is read through the class on the
                // next line; if sending or parsing throws, the catch leaves _FWUpdate_Resp
                // unchanged.
                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpdateResp(bResult);
                if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpdateResp.result == 1)
                    _FWUpdate_Resp = 1;
                else _FWUpdate_Resp = 0;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void StartDownloadFWProgress(){
        try {
            new Thread(new Runnable(){
                public void run(){
                    boolean _running = true;
                    int _progress = 0;
                    while(_running) {
                        // A value under 10 is replaced by a draw from 0 to 9; since 9 is added
                        // after each send, a draw of 0 comes back here as 9 and is drawn again.
                        if(_progress < 10)
                            _progress = (int)(10 * Math.random());
                        else {
                            // A value from 11 to 19 is redrawn in 11 to 20, from 21 to 29 in 21 to
                            // 30, and so on, and adding 9 after the send moves it up a band. E.g.
                            // 4 is sent and becomes 13, which is redrawn to, say, 17 and sent,
                            // then becomes 26, and so on. Exact multiples of ten match no branch
                            // and are sent unchanged.
                            if (_progress > 10 && _progress < 20)
                                _progress = (int) (10.0 * Math.random() + 11);
                            else if (_progress > 20 && _progress < 30)
                                _progress = (int) (10.0 * Math.random() + 21);
                            else if (_progress > 30 && _progress < 40)
                                _progress = (int) (10.0 * Math.random() + 31);
                            else if (_progress > 40 && _progress < 50)
                                _progress = (int) (10.0 * Math.random() + 41);
                            else if (_progress > 50 && _progress < 60)
                                _progress = (int) (10.0 * Math.random() + 51);
                            else if (_progress > 60 && _progress < 70)
                                _progress = (int) (10.0 * Math.random() + 61);
                            else if (_progress > 70 && _progress < 80)
                                _progress = (int) (10.0 * Math.random() + 71);
                            else if (_progress > 80 && _progress < 90)
                                _progress = (int) (10.0 * Math.random() + 81);
                            else if (_progress > 90 && _progress < 100)
                                _progress = (int) (10.0 * Math.random() + 91);
                        }

                        // A value from 91 to 99 is redrawn in 91 to 100, and adding 9 then
                        // guarantees 100 or more on the next pass; here that value is clamped to
                        // 100 and sent as the last message.
                        if (_progress >= 100) {
                            _running = false;
                            _progress = 100;
                        }
                        // Download_Handler belongs to the thread that built the dialog, so the
                        // percentage is applied to the views there rather than on this worker.
                        Download_Handler.sendEmptyMessage(_progress);
                        _progress = _progress + 9;
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Receives percentages as msg.what. The value 100 ends the download panel by advancing
     * _StatusIndex from 1 to 2; any other value updates the bar and its label.
     */
    private Handler Download_Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                int _CurrStatus = msg.what;
                if(_CurrStatus == 100) {
                    _StatusIndex++;
                    RefreshUI();
                }
                else {
                    progressBar_Download.setProgress(_CurrStatus);
                    txtFWUpdate_Download_Status.setText(_CurrStatus + "%");
                }
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    @Override public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_FWUpdate_Confirm:
                    // The update command waits for its reply off the UI thread. The simulated
                    // progress takes far longer than that wait, so the result is known by the
                    // time the progress ends.
                    new Thread(new Runnable() {
                        public void run() {
                            SendFWUpdateCommand();
                        }
                    }).start();
                    // The index moves to 1 at once, without waiting for the command thread.
                    _StatusIndex++;
                    RefreshUI();
                    break;
                case R.id.btn_FWUpdate_Cancel:
                    dismiss();
                    break;
                case R.id.btn_Response_finish:
                    // On success the whole page is left through MainActivity.ExitThisPage instead
                    // of only this dialog being closed.
                    if(_FWUpdate_Resp == 1) {
                        MainActivity.ExitThisPage();
                    }
                    else {
                        dismiss();
                    }
                    break;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
