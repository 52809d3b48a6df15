/*
 * Keeps a process-wide list of P2P camera clients, each found by the uid its tunnel reports, and
 * wraps the P2P library's start-up and shutdown around that list. Initial sets the channel count
 * used by CreateCamera and waits for the library; without it, new clients get one channel.
 * CreateCamera adds a client for an unknown uid and connects it on a background thread. Remove,
 * Clear and Finish close clients and drop them from the list. Every list access except
 * GetClientSize locks on the list itself; the nested locks taken through GetMetaClientIndex work
 * because Java monitors are reentrant.
 */
package com.torsavio.partial;

import android.app.Activity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSet {
    /**
     * Connect timeout passed to every client that CreateCamera creates.
     */
    private static final int _DefaultConnectTimeOut = 10000;
    public static final int _DefaultMaxChannelCount = 4;
    private static final CameraSet _Instance = new CameraSet();
    /**
     * Channel count for new clients; starts at 1 and is replaced by Initial.
     */
    private static int _MaxChannelCount = 1;
    private static ArrayList<MetaClient.Client> _Clients = new ArrayList<>();

    private CameraSet() {

    }

    /**
     * 初始化数据
     */
    public static void Initial() {
        try {
            // Defaults are mode 0, one channel, and 2000 as the ready wait time.
            Initial(0, 1, 2000);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static void Initial(int _ALIGNMode, int _MaxChCount, int _ReadyWaitTime) {
        try {
            _MaxChannelCount = _MaxChCount;
            P2PTunnel.WaitForP2PLibReady(_ReadyWaitTime, _ALIGNMode);
            P2PTunnel.StopAllConnection();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * 销毁初始化数据
     */
    public static void DeInitial() {
        try {
            // Connections are stopped before the library is de-initialised.
            P2PTunnel.StopAllConnection();
            P2PTunnel.DeInit();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * 清除所有摄像头并销毁初始化数据
     */
    public static void Finish() {
        try {
            // Holds the list lock across both steps, so no client can be added between closing the
            // clients and shutting down the library.
            synchronized (_Clients) {
                try {
                    Clear();
                    DeInitial();
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * 清除资源
     */
    public static void Clear() {
        try {
            synchronized (_Clients) {
                try {
                    // Each client is closed before the list is emptied; an exception from one
                    // Close skips the rest of the loop and leaves the list uncleared.
                    for (int i = 0; i < _Clients.size(); i++) {
                        _Clients.get(i).Close();
                    }
                    _Clients.clear();
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * 根据指定设备标识移除相关摄像头
     * @param uid 设备标识
     */
    public static void Remove(String uid, int chn) {
        // The chn argument is not used: the first client whose tunnel reports this uid is removed
        // from the list and then closed.
        try {
            synchronized (_Clients) {
                int iClient = GetMetaClientIndex(uid);
                if (iClient >= 0) {
                    MetaClient.Client client = _Clients.remove(iClient);
                    client.Close();
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * 获取客户缓存区的大小
     */
    public static int GetClientSize() {
        try {
            // Read without the list lock, so the size can be stale while another thread adds or
            // removes a client.
            return _Clients.size();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
            return 0;
        }
    }

    /**
     * 根据指定局域网络
     * @param _WaitTime 等待协助查询工具的时间
     * @return 设备标识集
     */
    public static JSONArray SearchByLan(int _WaitTime) {
        try {
            // Delegates directly; null comes back only when the search throws.
            return P2PTunnel.SearchByLan(_WaitTime);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    private static int GetMetaClientIndex(String uid) {
        try {
            if (uid.length() < 0) {
                return -1;
            }
            // Linear scan that matches on the uid field of each tunnel's information object. A
            // null uid, a tunnel that is not a P2PTunnel, or a failing GetInformation throws, and
            // the catch ends the whole search with -1.
            synchronized (_Clients) {
                for (int i = 0; i < _Clients.size(); i++) {
                    MetaClient.Client client = _Clients.get(i);
                    if (client != null) {
                        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
                        if (tunnel != null) {
                            JSONObject info = tunnel.GetInformation();
                            if (info.optString("uid", "").equals(uid)) {
                                return i;
                            }
                        }
                    }
                }

                // A miss is logged only for a non-empty uid checked against a non-empty list.
                if (uid.length() > 0 && _Clients.size() > 0) {
                    Tools.Log_2.Print(3, "Found camera FAIL : " + uid);
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return -1;
    }

    /**
     * 根据指定客户获取的方式获取客户
     * @param _ClientIndex
     * @return 客户对象
     */
    public static MetaClient.Client GetMetaClient(int _ClientIndex) {
        try {
            synchronized (_Clients) {
                // Out-of-range indexes, including negative ones, give null.
                if (_ClientIndex >= 0 && _ClientIndex < _Clients.size()) {
                    return _Clients.get(_ClientIndex);
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    /**
     * 根据指定设备标识获取客户
     * @param uid 设备标识
     * @return 客户端对象
     */
    public static MetaClient.Client GetMetaClient(String uid) {
        try {
            synchronized (_Clients) {
                // The index lookup and the get happen under one lock, so the index cannot go stale
                // between them.
                int iClient = GetMetaClientIndex(uid);
                if (iClient >= 0) {
                    return _Clients.get(iClient);
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    /**
     * 根据指定客户获取的方式获取管理界口
     * @param _ClientIndex
     * @return 管理接口
     */
    public static P2PTunnel GetTunnel(int _ClientIndex) {
        try {
            MetaClient.Client client = GetMetaClient(_ClientIndex);
            if (client != null) {
                return (P2PTunnel) client.GetTunnel();
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    /**
     * 根据指定客户端对象获取管理接口
     * @param _Client 客户端对象
     * @return 管理接口
     */
    public static P2PTunnel GetTunnel(MetaClient.Client _Client) {
        // A null client gives null without taking the lock.
        if (_Client != null) {
            try {
                P2PTunnel tunnel;
                synchronized (_Clients) {
                    tunnel = (P2PTunnel) _Client.GetTunnel();
                }
                return tunnel;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
        return null;
    }

    /**
     * 根据指定设备标识获取管理接口
     * @param uid 设备标识
     * @return 管理接口
     */
    public static P2PTunnel GetTunnel(String uid) {
        try {
            MetaClient.Client client = GetMetaClient(uid);
            // A uid not in the list gives a null client, which GetTunnel(Client) turns into null.
            return GetTunnel(client);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    /**
     * 根据给出的远程设备标识创建相关信息回调再重新建立远程连接链接
     * @param _p 上下文
     * @param _uid 设备标识
     * @param _ch 第几通道
     * @param account 服务器账号
     * @param password 服务器密码
     */
    public static boolean CreateCamera(final Activity _p, final String _uid, final int _ch, String account, String password) {

        try {
            // An existing client for the uid is reused, so repeated calls with the same uid still
            // trigger the reconnect attempt below.
            MetaClient.Client client = GetMetaClient(_uid);

            if (client == null) {
                client = MetaClient.CreateP2PClient(_p,//上下文获取
                        _uid, _MaxChannelCount,//设备标识ID, 支持最大通道数量
                        account, password,//服务器账号, 服务器密码
                        _DefaultConnectTimeOut, null);//连接超时时间, 通道绑定的回调
                // A failed creation is not added, and the method then returns false.
                if (client != null) {
                    synchronized (_Clients) {
                        _Clients.add(client);
                    }
                }
            }

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Tools.Log_2.Print(2, "ResetCamera ---------> " + _uid);
                        // Looks the client up again by uid instead of capturing it, so a client
                        // removed in the meantime is not started. An already alive client is left
                        // alone and its channel is not opened here; after Start, the channel opens
                        // only if the client became alive and _ch is not 0.
                        MetaClient.Client client = GetMetaClient(_uid);
                        Tools.Log_2.Print(2, "ResetCamera --------->" + (client != null && client.IsAlive()));
                        if (client != null && !client.IsAlive()) {
                            Tools.Log_2.Print(2, "ResetCamera --------->");
                            client.Start();
                            if (client.IsAlive()) {
                                P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
                                if (_ch != 0) {
                                    tunnel.OpenChannel(_ch);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            })).start();

            // True means the client exists, not that it connected; the connection attempt may
            // still be running on the thread above.
            if (client != null) {
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }
}
