/*
 * Runs a timed Wi-Fi provisioning session through JDConfig and listens for a UDP reply that
 * reports success. Start stops any earlier session, stores the key, SSID and password, then starts
 * two threads. One drives the JDConfig session loop and reports progress; the other waits for
 * packets on UDP port 8208. The threads share static flags: the listener sets _isConnected and
 * clears _isRunning, which ends the driver loop, and a thread that exits while still owning the
 * current session or socket calls Stop.
 */
package com.torsavio.cloud;

import android.content.Context;

import com.jd.smart.jdlink.JDConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import static com.torsavio.cloud.Tools.ExceptionMsgPrintOut;

public class JoyLink {

    private static JoyLink _Instance = new JoyLink();
    private static Context _Context = null;
    private static ProgressCallback _Callback = null;
    private static long _JoyLinkSession = 0L;
    /**
     * Session length in milliseconds; the driver thread reads it on every pass, so SetTimeOut
     * during a run moves the cutoff.
     */
    private static int _TimeOut = 30000;
    private static DatagramSocket _UDPServer = null;
    private static String _SecertKey = "";
    private static String _SSID = "";
    private static String _Password = "";
    /**
     * Cleared by Stop or by the listener on success; both worker loops exit once it is false.
     */
    private  static boolean _isRunning = false;
    /**
     * Reset to false at each start and set to true only by the listener.
     */
    private static boolean _isConnected = false;

    private JoyLink(){
    }

    /**
     * Stores the context and the callback that the worker threads report to, and logs the JDConfig
     * version.
     */
    public static void Init(Context context, ProgressCallback callback) {
        try {
            do {
                _Context = context;
                _Callback = callback;
                Tools.Log_2.Print(2, "Joy Link Init : " + JDConfig.getInstance().getVersion());
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public static void SetTimeOut(int msTimoOut) {
        try {
            do {
                _TimeOut = msTimoOut;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public static void Start(String secertKey, String ssid, String Pwd) {
        try {
            do {
                Stop();
                _SecertKey = secertKey;
                // Spaces are sent as %20, and the lengths passed on are of the encoded string; "My
                // Net" becomes "My%20Net", 8 characters.
                _SSID = ssid.replace(" ", "%20");
                _Password = Pwd;
                // The listener starts after SendbroadCast, which has already set _isRunning, so
                // its loop does not exit at once.
                SendbroadCast();
                ReceiveUDPBroadCast();
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * The 100 ms sleep comes before clearing the flag. Each worker thread calls Stop when it exits
     * while its own session is still the current one, so a later session is never stopped by an
     * earlier one's worker; calls run one at a time, and the session is released only while the
     * id is positive. The result stays readable through IsConnected.
     */
    public static synchronized void Stop() {
        try {
            Thread.sleep(100);
            _isRunning = false;
            if(_JoyLinkSession > 0L) JDConfig.getInstance().release(_JoyLinkSession);
            if(_UDPServer != null) {
                // Closing the socket ends the listener's loop through its isClosed check.
                _UDPServer.disconnect();
                _UDPServer.close();
            }
            _JoyLinkSession = 0L;
            _UDPServer = null;
            Tools.Log_2.Print(2, "Joy Link Stop !!");
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void SendbroadCast(){
        try {
            do {
                Tools.Log_2.Print(2, "Joy Link Start");
                byte[] retCode = new byte[1024];
                _isConnected = false;
                _isRunning = true;
                // The session id returned here is captured as session below, so the driver can
                // tell when a later Start has replaced it.
                _JoyLinkSession = JDConfig.getInstance().init(0, _TimeOut);
                JDConfig.getInstance().startWifiConfig(_JoyLinkSession, _SSID, _SSID.length(), _Password, _Password.length(), _SecertKey, _SecertKey.length(), retCode);
                final long session = _JoyLinkSession;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long startTime = System.currentTimeMillis();
                            while (true) {
                                long elapsed = System.currentTimeMillis() - startTime;
                                // The loop ends on timeout, when the UDP listener clears
                                // _isRunning or when a new session has replaced this one. The
                                // finally block always reports OnFinish with the connection result.
                                if (elapsed >= _TimeOut || !_isRunning || _JoyLinkSession != session) break;
                                JDConfig.getInstance().loop(session);
                                // The loop pauses 3 ms between calls; with the default 30000 ms
                                // timeout, OnProgress receives elapsed values climbing toward
                                // 30000.
                                Thread.sleep(3);
                                if(_Callback != null) _Callback.OnProgress((int) elapsed, _TimeOut);
                            }
                        } catch (Exception e) {
                            ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        } finally {
                            try {
                                if (_Callback != null) _Callback.OnFinish(_isConnected);
                                synchronized (JoyLink.class) {
                                    // Stop also locks JoyLink.class, so the check and the Stop
                                    // call happen as one step; the lock is reentrant.
                                    if (_JoyLinkSession == session) Stop();
                                }
                            } catch (Exception e) {
                                ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    }
                }).start();
                Tools.Log_2.Print(2, "Sending JoyLink broadCast");
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void ReceiveUDPBroadCast(){
        try {
            do {
                // At most one listener socket exists; while one is open, no second is created.
                if (_UDPServer != null) break;
                final DatagramSocket server = _UDPServer = new DatagramSocket(8208);
                // The 1000 ms receive timeout lets the loop recheck _isRunning at least once a
                // second, since the timeout exception is swallowed inside the loop.
                server.setSoTimeout(1000);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[128];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            while (!server.isClosed()) {
                                if(!_isRunning) break;
                                try {
                                    server.receive(packet);
                                    String json = new String(packet.getData());
                                    // Any packet whose text contains "ok", in any letter case,
                                    // counts as success.
                                    if (json.toLowerCase().contains("ok")) {
                                        _isConnected = true;
                                        _isRunning = false;
                                        break;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {
                            ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        } finally {
                            synchronized (JoyLink.class) {
                                // Stops only if no newer socket has replaced this one.
                                if (_UDPServer == server) Stop();
                            }
                        }
                    }
                }).start();
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Reports the listener's result for the latest session; it stays true after Stop until the
     * next Start.
     */
    public static boolean IsConnected(){
        try {
            do {
                return _isConnected;
            } while (false);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Both methods are invoked from the driver thread, not the caller's. OnFinish fires once when
     * the driver exits, even after an error.
     */
    public abstract static class ProgressCallback {
        public abstract void OnProgress(int elapsedTime, int timeout);
        public abstract void OnFinish(boolean connected);
    }
}
