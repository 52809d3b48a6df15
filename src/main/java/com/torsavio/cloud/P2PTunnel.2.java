/*
 * Keeps one connection session to a device and the numbered AV channels over it, and feeds their
 * data to bound video and audio callbacks. Start retries TryToStart, which reserves a session ID,
 * connects by UID in a loop, and opens channel 0. It then opens one more channel per reported
 * stream and may start a keep-alive thread. The shared fields _avSessionID, _AllocatedSessionID,
 * the _avChID slots and the _CreatingSessionLock flag are read and changed from several threads.
 * Release and Stop tear down channels before closing the session. StartStreamThread and
 * StopStreamThread own the video and audio reader threads.
 */
package com.torsavio.cloud;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel{

    /**
     * When false, the next connect attempt turns on TCP relay-only mode once and then sets this
     * back to true.
     */
    private boolean isP2P = true;

    /**
     * Below zero means no live session: -1000 while connecting, -100 after Release, and after a
     * failed start the negative error code that the status mapping reads.
     */
    private int _avSessionID = -1;
    /**
     * A one-element array because avClientStart2 writes the service type into it. It stays -1
     * until a channel opens, which sets every bit, so every IsSupport check returns false.
     */
    private int[] _srvType = {-1};
    /**
     * Also an output slot for avClientStart2. OpenChannel resets it to -1 before each call.
     */
    private int[] _srvResend = { 1 };

    /**
     * Indexed by channel number. A negative value means the channel is not open: -1 after reset,
     * -100 after close, or the error code left by a failed open.
     */
    private int[] _avChID;

    /**
     * Reset passes this minus one to Create. A value of 2 or less makes TryToStart use only one
     * stream.
     */
    private int _MaxChannelCount;

    private boolean _needSendKeepAlive;
    private Thread _KeepAliveThread;

    /**
     * Comes from GetStreamCount after channel 0 opens, is clamped to at least 1, and is set to -1
     * by Release.
     */
    private int _StreamCount;

    private Runnable _KeepAliveTask;

    /**
     * ID reserved with IOTC_Get_SessionID before connecting. Stop and Release set it negative from
     * another thread, which ends the connect loop in TryToStart.
     */
    private int _AllocatedSessionID = -1;
    /**
     * Together with _AudioBits, sets the audio frame size and the format reported through
     * OnProbeAudio.
     */
    private int _AudioSampleRate = 16000;
    private int _AudioBits = 8;

    /**
     * Cached by IsSupportAVMux. When true, StartStreamThread starts no separate audio thread.
     */
    private boolean _isAVMuxTogether;

    private VideoThread _VideoThread;
    private AudioThread _AudioThread;

    private boolean isFromLiveView = false;
    private String _UID = "";
    private String _Account = "";
    private String _Password = "";
    private int _TimeOut = 3000;
    private long _prevIsAliveCheckTime = 0;

    /**
     * A plain flag, not a monitor. It is set inside the synchronized check in TryToStart and
     * cleared on every exit path, so a second TryToStart that overlaps returns false.
     */
    private boolean _CreatingSessionLock = false;

    private boolean _singleMode;
    private AbstractObject.IVideoDataCallback _VideoCallback;
    private AbstractObject.IAudioDataCallback _AudioCallback;
    private boolean _forceRLYMode;
    private JSONObject _TunnelInfo;
    private boolean is16bit;

    public void isP2p(boolean p2p){
        isP2P = p2p;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        _VideoCallback = callback;
        return true;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        _AudioCallback = callback;
        return true;
    }

    /**
     * Returns the raw type captured by the last avClientStart2 call, or -1 before any channel has
     * opened.
     */
    public int GetServiceType() {
        try {
            return _srvType[0];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return -1;
    }

    /**
     * True only when bit 1 of the service type is clear. With the initial -1 it returns false.
     */
    public boolean IsSupportMicrophone() {
        try {
            return (_srvType[0] & 1) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True only when bit 2 of the service type is clear.
     */
    public boolean IsSupportTalkBack() {
        try {
            return (_srvType[0] & 2) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True when bit 0x80000 of the service type is clear.
     */
    public boolean IsSupportPIR() {
        try {
            return (_srvType[0] & 0x80000) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True when bit 0x200000 of the service type is clear.
     */
    public boolean IsSupportFW_Resend() {
        try {
            return (_srvType[0] & 0x200000) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Also stores the answer in _isAVMuxTogether, which StartStreamThread reads. Call it after a
     * channel has opened and before starting the stream threads.
     */
    public boolean IsSupportAVMux() {
        try {
            _isAVMuxTogether = (_srvType[0] & 0x400000) == 0;
            return _isAVMuxTogether;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * When set, TryToStart calls ResetRXFW_Update on the session right after channel 0 opens.
     */
    public void SetAVSingleMode(boolean yes) {
        try {
            _singleMode = yes;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns false and does nothing when the session and channel 0 are up and the UID, account
     * and password all match. Otherwise it stores the new values and returns true at once, before
     * the background reconnect has finished.
     */
    public boolean Reset(String uid, String account, String password) {
        try {
            boolean changed = _avSessionID < 0 || _avChID[0] < 0;
            changed = changed || !_UID.equals(uid);
            changed = changed || !_Account.equals(account);
            changed = changed || !_Password.equals(password);

            if (!changed) {
                return false;
            }

            _UID = uid;
            _Account = account;
            _Password = password;
            // Stop, Create and Start run in this order on a new thread, so the old session is gone
            // before Create runs with the stored timeout and channel count.
            new Tools.SafeThread(Tools.GetFunctionName(new Object() {
            }.getClass())) {
                @Override
                public void Processor() {
                    P2PTunnel.this.Stop();
                    P2PTunnel.this.Create(_UID, _MaxChannelCount - 1, _Account, _Password, _TimeOut);
                    P2PTunnel.this.Start();
                }
            }.start();
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Closes the previous session ID first, then tries up to ten times to get a new one. Because
     * the loop also ends once the ID is non-negative, a reused ID equal to the previous one is
     * returned as well. On failure the last negative value comes back.
     */
    private int NewSessionID(int prevSessionID) {
        int sessionID = -1;

        try {
            if (prevSessionID >= 0) {
                IOTCAPIs.IOTC_Session_Close(prevSessionID);
            }


            for (int i = 0; sessionID < 0 && i < 10; i++) {
                sessionID = IOTCAPIs.IOTC_Get_SessionID();
                if (sessionID >= 0 && sessionID != prevSessionID)
                    break;
            }

            Tools.Log_2.Print(0, _UID + " new session : " + sessionID);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return sessionID;
    }

    /**
     * When turning it off, this waits up to 100 ms for the keep-alive thread, then interrupts it
     * and drops the reference.
     */
    public void EnableKeepAlive(boolean yes) {
        try {
            _needSendKeepAlive = yes;
            if (yes && _KeepAliveThread == null) {
                _KeepAliveThread = new Thread(_KeepAliveTask);
                _KeepAliveThread.start();
            } else {
                if (_KeepAliveThread != null) {
                    _KeepAliveThread.join(100);
                    _KeepAliveThread.interrupt();
                    _KeepAliveThread = null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * The flag is read only when a start succeeds, to decide whether the keep-alive thread is
     * launched.
     */
    public boolean Start(boolean sendKeepAlive) {
        try {
            _needSendKeepAlive = sendKeepAlive;
            return Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public boolean IsCreating() {
        return _CreatingSessionLock;
    }

    /**
     * The sample rate and bit depth set the frame size in StartStreamThread. For example, 16000 Hz
     * at 16 bits gives 16000 bytes per 500 ms frame.
     */
    public void setAudioFomat16bit(boolean is16bit, int sampleRate, int audioBits) {
        this.is16bit = is16bit;
        this._AudioSampleRate = sampleRate;
        this._AudioBits = audioBits;
    }


    /**
     * Makes up to three TryToStart attempts. An exception stops further retries. While another
     * thread is creating the session, all three attempts return false quickly.
     */
    @Override
    public boolean Start() {
        boolean result = false;

        for (int i = 0; i < 3; i++) {
            try {
                result = TryToStart();
                if (result)
                    break;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                break;
            }
        }

        return result;
    }

    /**
     * The check-and-set of the creating flag happens under the monitor. The slow connect and
     * channel opens run outside it, so Release on another thread can interrupt them by changing
     * the session fields.
     */
    private boolean TryToStart() {
        try {
            synchronized (this) {
                if (IsCreating()) {
                    return false;
                }

                // Returns true without touching an already live session, so repeated Start calls
                // are harmless.
                if (IsAlive()) {//reject multi-operation
                    return true;
                }

                _CreatingSessionLock = true;

                {
                    // Exits any channels left from the previous session before the slots are reset
                    // to -1 for the new one.
                    for (int i = 0; i < _avChID.length; i++) {
                        if (_avSessionID >= 0 && _avChID[i] >= 0) {
                            AVAPIs.avClientExit(_avSessionID, i);

                            Tools.Log_2.Print(2, _UID + " try to close prev channel : " + i);
                        }
                    }
                    for (int i = 0; i < _avChID.length; i++) {
                        _avChID[i] = -1;
                    }
                }
                {
                    IOTCAPIs.IOTC_Connect_Stop();
                    Tools.Log_2.Print(2, _UID + " start to connect session");
                    _AllocatedSessionID = NewSessionID(_AllocatedSessionID);
                    // -1000 marks the session as connecting and keeps the loop below running.
                    _avSessionID = -1000;
                }
            }

            System.currentTimeMillis();

            // There is no attempt limit. The loop ends on success, on one of the listed error
            // codes, or when another thread sets _AllocatedSessionID negative.
            while (_AllocatedSessionID >= 0 && _avSessionID < 0) {
                SetConnectStatus(-1, 1);

                // Forced relay mode zeroes the P2P and LAN timeouts before every attempt.
                if (_forceRLYMode) {
                    IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                    IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                }

                if (_AllocatedSessionID >= 0) {
                    if (!isP2P){
                        Log.i("TunnelInfo","!p2p");
                        IOTCAPIs.IOTC_TCPRelayOnly_TurnOn();
                        isP2P = true;
                    }
                    _avSessionID = IOTCAPIs.IOTC_Connect_ByUID_Parallel(_UID, _AllocatedSessionID);
                }

                // On success, continue re-checks the loop condition, which now fails, so the loop
                // exits.
                if (_avSessionID >= 0) {
                    continue;
                }

                Tools.Log_2.Print(2, _UID + " session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(_avSessionID));

                // For -14 a fresh session ID is reserved before the next attempt. Other retryable
                // codes reuse the same ID.
                if (_avSessionID == -14) {
                    _AllocatedSessionID = NewSessionID(_AllocatedSessionID);
                }

                // errors that end the connecting loop
                int result = _avSessionID;
                // The listed codes end the loop. Any other negative code goes round for another
                // attempt.
                if (result == -90 || result == -41 || result == -19 || result == -24 || result == -6 || result == -22
                        || result == -91 || result == -61 || result == -64 || result == -59 || result == -58
                        || result == -57 || result == -52 || result == -48 || result == -45 || result == -10
                        || result == -13 || result == -1) {
                    break;
                }
            }

            _AllocatedSessionID = -1;

            if (_avSessionID >= 0) {
                _TunnelInfo.put("SessionID", _avSessionID);

                Tools.Log_2.Print(2, _UID + " session builded : " + _avSessionID);
                Tools.Log_2.Print(2, _UID + " -------- session init success --------");

                // Starts as the non-negative session ID and is replaced by a channel's error code
                // if an open fails, so a negative value marks the start as failed.
                int result = _avSessionID;
                if (OpenChannel(0)) {
                    if (_singleMode) {
                        ResetRXFW_Update(_avSessionID, 2000);
                    }

                    // The stream count is asked for with a 2000 ms timeout. It is forced to 1 when
                    // the tunnel allows two channels or fewer, or when the reply is not positive.
                    _StreamCount = GetStreamCount(2000);
                    if (_MaxChannelCount <= 2)
                        _StreamCount = 1;

                    if (_StreamCount <= 0) {
                        _StreamCount = 1;
                    }

                    // Opens channels from 1 up to but not including both _StreamCount and the last
                    // slot. For example, with 4 slots and 3 streams it opens channels 1 and 2.
                    for (int i = 1; i < _avChID.length - 1 && i < _StreamCount; i++) {
                        if (!OpenChannel(i)) {
                            result = _avChID[i];
                            break;//start channel fail
                        }
                    }

                    // The creating flag is cleared before GetSessionInfo and the log calls, so
                    // other callers see the session as free once the channels are open.
                    if (result >= 0 && _StreamCount > 0) {
                        if (_needSendKeepAlive) {
                            EnableKeepAlive(true);
                        }

                        _CreatingSessionLock = false;
                        _prevIsAliveCheckTime = System.currentTimeMillis();

                        GetSessionInfo();

                        Tools.Log_2.Print(2, _UID + " Session init OK , channels count : " + _StreamCount);
                        Tools.Log_2.Print(2, _UID + " Session Mode : " + GetConnectionMode());
                        Tools.Log_2.Print(2, _UID + " -------- session start success --------");
                        return true;
                    }
                } else {
                    // Channel 0 failed, so its error code becomes the start result.
                    result = _avChID[0];
                }

                // Release sets _avSessionID to -100 in its finally block. The assignment after it
                // puts the channel error back so the switch below can map it.
                Release(true);

                _avSessionID = result;
            }

            {
                // Maps the final error code to a connect status. -6 also reinitialises the socket,
                // and unlisted codes report status 0.
                switch (_avSessionID) {
                    case -90:
                    case -24:
                    case -12:
                    case -19:
                        SetConnectStatus(-1, -5);
                        break;

                    case -48:
                        SetConnectStatus(-1, -8);
                        break;

                    case -10:
                        SetConnectStatus(-1, -7);
                        break;

                    case -6:
                        IOTCAPIs.IOTC_ReInitSocket(0);
                        SetConnectStatus(-1, -6);
                        break;

                    case -22:
                    case -14:
                    case -1:
                    case -18:
                        SetConnectStatus(-1, -6);
                        break;

                    default:
                        SetConnectStatus(-1, 0);
                        break;
                }
            }

            Tools.Log_2.Print(4, _UID + " --------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(_avSessionID));
        } catch (Exception e) {
            // Clears the flag on an exception so later starts are not blocked for good.
            _CreatingSessionLock = false;

            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        _CreatingSessionLock = false;
        return false;
    }

    @Override
    public boolean Release() {
        try {
            return Release(true);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * A non-forced release waits up to about 100 ms, in 1 ms sleeps, for a start in progress. A
     * forced release tears down at once. The finally block always leaves the session, reserved ID
     * and stream count at negative values.
     */
    private boolean Release(boolean isForceRelease) {
        try {
            // Setting -100 here makes a connect loop running on another thread stop after its
            // current attempt.
            if (_AllocatedSessionID >= 0) {
                _AllocatedSessionID = -100;
            }

            if (!isForceRelease) {
                int iIndex = 0;

                while (iIndex < 100 && _CreatingSessionLock) {
                    Thread.sleep(1);
                    iIndex++;
                }
            }

            _CreatingSessionLock = false;

            if (_avSessionID >= 0) {
                Tools.Log_2.Print(3, _UID + " try to release session : " + _avSessionID);

                // Closes every slot with a 50 ms pause. An exception on one channel is swallowed
                // so the rest still close.
                for (int i = 0; i < _avChID.length; i++ ) {
                    try {
                        CloseChannel(i);
                        _avChID[i] = -1;
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }

                Tools.Log_2.Print(2, _UID + " release all streams : " + _avSessionID);
                SetConnectStatus(-1, 0);

                // Waits up to 100 ms for the keep-alive thread before dropping the reference. It
                // is not interrupted here.
                if (_KeepAliveThread != null) {
                    _KeepAliveThread.join(100);
                    _KeepAliveThread = null;
                }

                Tools.Log_2.Print(2, _UID + " try to stop session : " + _avSessionID);
                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Session_Close(_avSessionID);
                }

                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Connect_Stop_BySID(_avSessionID);
                }

                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Connect_Stop();
                }

                Tools.Log_2.Print(2, _UID + " stop session OK : " + _avSessionID);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());

            return false;
        } finally {
            _CreatingSessionLock = false;
            _StreamCount = -1;

            _avSessionID = -100;
            _AllocatedSessionID = -100;
        }

        return true;
    }

    @Override
    public boolean Stop() {
        try {
            if (_AllocatedSessionID >= 0) {
                _AllocatedSessionID = -1;
            }

            if (_avSessionID >= 0) {
                Release();
            }
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * An already open channel just reports status 2 and returns true. With no session it returns
     * false. An empty account is replaced by "admin" and kept for later calls.
     */
    public boolean OpenChannel(int ch) {
        if (ch < 0) {
            return false;
        }

        try {
            if (ch >= 0 && ch < _MaxChannelCount && _avChID[ch] >= 0) {
                SetConnectStatus( ch, 2);
                return true;
            } else if (_avSessionID < 0) {
                return false;
            } else if (_Account != null && _Account.length() > 0) {
            } else {
                _Account = "admin";
            }

            SetConnectStatus(ch, 1);
            Tools.Log_2.Print(2, _UID + "  -------- try to open channel : " + ch);

            // Up to three avClientStart2 attempts, the first with flag value 8 and later ones with
            // 0. A success or one of the listed codes ends the retries early.
            for (int i = 0; i < 3; i++) {
                if (ch < _avChID.length && _avChID[ch] < 0) {
                    // Resetting the output slots before each call keeps values from an earlier
                    // channel or attempt from being logged or read as this channel's.
                    _srvType[0] = -1;
                    _srvResend[0] = -1;

                    _avChID[ch] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, i == 0 ? 8 : 0, _srvType, ch, _srvResend);
                    if (_avChID[ch] >= 0 ||
                            _avChID[ch] == -20009 ||
                            _avChID[ch] == -20024 ||
                            _avChID[ch] == -20015 ||
                            _avChID[ch] == -20017 ||
                            _avChID[ch] == -20018 ||
                            _avChID[ch] == -20020 ||
                            _avChID[ch] == -20023 ||
                            _avChID[ch] == -20006 ||
                            _avChID[ch] == -20007
                            ) {
                        break;
                    }

                    Tools.Log_2.Print(2, _UID + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(_avChID[ch]));
                } else {
                    break;
                }
            }

            if (_avChID[ch] >= 0) {
                SetConnectStatus( ch, 2);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " had been builded : ID is " + _avChID[ch]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " connection type : " + _srvType[0]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " support resend : " + _srvResend[0]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " support MultiChannel : " + ((_srvType[0] & 0x800) > 0));
                Tools.Log_2.Print(2, _UID + "  -------- open channel success --------");

                return true;
            }

            Tools.Log_2.Print(4, _UID + " channel can't be builded : " + ch + " -> " + Tools.GetAVAPIErrorDescription(_avChID[ch]) + "/" + _avChID[ch] + "/" + _srvType[0]);
            SetConnectStatus(ch, 0);

            // For these two codes the code logs a wrong password, releases the whole session and
            // reports status -4 for the channel.
            if (_avChID[ch] == -20009 || _avChID[ch] == -20024) {
                Release(true);
                SetConnectStatus( ch, -4);
                Tools.Log_2.Print(4, _UID + " used error password : " + _Account);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log_2.Print(4, _UID + "  -------- open channel FAIL --------");
        return false;
    }

    /**
     * The stream is stopped and avClientStop called only for an open channel. avClientExit is
     * always called, and the slot ends at -100.
     */
    public boolean CloseChannel(int ch) {
        try {
            if (ch < 0 || ch >= _avChID.length) {
                return false;
            } else {
                Tools.Log_2.Print(2, _UID + " try to close channel : " + ch);

                if (_avChID[ch] >= 0) {
                    try {
                        StopStream(ch);
                        SetConnectStatus( ch, 0);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                    }
                    AVAPIs.avClientStop(_avChID[ch]);
                }

                AVAPIs.avClientExit(_avSessionID, ch);
                _avChID[ch] = -100;

                Tools.Log_2.Print(2, _UID + " close channel : " + ch);

                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * channel picks the stream to stop and ch picks the _avChID slot to close. It returns true
     * without doing anything when that slot is already closed.
     */
    public boolean ClosePlaybackChannel(int channel, int ch) {
        if (channel < 0) {
            return false;
        }

        try {
            if (channel >= _avChID.length) {
                return false;
            } else if (ch < 0 || ch >= _avChID.length) {
                return false;
            }

            if (_avChID[ch] < 0) {
                return true;
            }

            Tools.Log_2.Print(2, _UID + " ClosePlaybackChannel");
            StopStream(channel);

            Tools.Log_2.Print(2, _UID + " try to close playback channel : " + channel + "/" + ch);

            // Here the channel is exited before it is stopped, the reverse of the order
            // CloseChannel uses.
            AVAPIs.avClientExit(_avSessionID, ch);
            AVAPIs.avClientStop(_avChID[ch]);
            _avChID[ch] = -100;

            Tools.Log_2.Print(2, _UID + " close playback channel : " + channel + "/" + ch);

            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Forwards to the three-argument overload with its second argument set to true.
     */
    public boolean RequestVideoLiveStreamAgain(int _ch, boolean risky) {
        try {
            return RequestVideoLiveStreamAgain(_ch, true, risky);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Frame size is rate × 1 channel × bits / 8 × frameCount / 1000. For example, 16000 × 1 × 8 /
     * 8 × 500 / 1000 gives 8000 bytes per 500 ms frame.
     */
    public boolean StartStreamThread(int vs_ch, int as_ch) {
        try {
            int frameCount = 500;
            int audio_size_per_frame = _AudioSampleRate * 1 * _AudioBits / 8 * frameCount / 1000;
            boolean result = true;

            // A negative video channel falls back to the audio channel.
            if (vs_ch < 0) {
                vs_ch = as_ch;
            }

            // Stops any running reader threads before new ones start, with at most five
            // StopStreamThread calls. Since each call nulls both references, one call normally
            // ends the loop.
            for (int i = 0; true; i++) {
                if (_AudioThread == null && _VideoThread == null) {
                    break;
                } else {
                    StopStreamThread(as_ch);
                }

                if (i > 3) {
                    break;
                }
            }


            // An audio thread starts only when audio is not muxed with video and isFromLiveView is
            // set. Otherwise the result is false until the video branch below.
            if (_AudioThread == null && !_isAVMuxTogether && isFromLiveView) {
                _AudioThread = new AudioThread(this, vs_ch, as_ch, audio_size_per_frame, frameCount);
                _AudioThread.start();
            } else {
                result = false;
            }

            // Starting the video thread sets the result back to true, so a skipped audio thread
            // alone does not make the call fail.
            if (_VideoThread == null) {
                _VideoThread = new VideoThread(this, vs_ch, as_ch);
                _VideoThread.start();

                result = true;
            }

            if (result) {
                if (_AudioCallback != null) {
                    String audioCodec = _AudioBits == 8 ? "pcm_8bits" : "pcm_16bits";
                    // Reports the format to the audio callback as one channel, with the codec name
                    // taken from the bit depth: 8 bits gives "pcm_8bits" and anything else
                    // "pcm_16bits".
                    _AudioCallback.OnProbeAudio(vs_ch, audioCodec, _AudioSampleRate, 1, _AudioBits, audio_size_per_frame);
                }
            }

            return result;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * Setting _avRecvChIndex to -1 tells each reader thread to leave its loop. Each thread gets up
     * to 100 ms to finish before it is interrupted and dropped, and then the buffers for ch are
     * cleared.
     */
    public void StopStreamThread(int ch) {
        try {
            if (_VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null) {
                    _VideoThread._avRecvChIndex = -1;
                    _VideoThread.join(100);
                }

                if (_AudioThread != null) {
                    _AudioThread._avRecvChIndex = -1;
                    _AudioThread.join(100);
                }

                if (_VideoThread != null) {
                    _VideoThread.interrupt();
                }
                if (_AudioThread != null) {
                    _AudioThread.interrupt();
                }

                _VideoThread = null;
                _AudioThread = null;

                ClearAllBuffer(ch);
            } else {
                return;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
}
