/*
 * Receives media that a device pushes to this phone, hands it to the bound callbacks, and sends
 * commands back. Start opens the TCP server and, for each UDP port that is not negative, a UDP
 * server. All of these servers share one listener, which tells audio from video only by the server
 * a packet came in on. The listener reads the callbacks again at each packet and drops the data
 * while one is null. IsAlive follows the TCP socket alone, and Stop shuts every server and clears
 * the fields so that Start can open them again.
 */
package com.torsavio.cloud;

import java.util.Arrays;

/**
 * Tunnel of a stream server client (MetaClient.CreateStreamServerClient): the device connects to
 * this side. Over NetServer, a TCP server on the server (start) port takes the device's
 * connection, and the form with two UDP ports adds a UDP server on each. What a device sends on
 * the TCP port or the first UDP port is raw video of channel 0, on the second UDP port raw audio;
 * SendCommand writes to the connected TCP devices. The B2P flag and buffer size are kept as given.
 */
public class StreamServerTunnel extends AbstractObject.ITunnel {
    private int _ServerPort;
    private boolean _UseB2P = false;
    private int _BufferSize = 0;
    /**
     * -1 means no UDP server for this port. Only the three-port constructor sets a value here.
     */
    private int _UdpPort0 = -1;
    private int _UdpPort1 = -1;
    private AbstractObject.IVideoDataCallback _VideoCallback = null;
    private AbstractObject.IAudioDataCallback _AudioCallback = null;
    /**
     * Null until Start and after Stop; while it is set, Start opens nothing new.
     */
    private NetServer.TCPServer _TCPServer = null;
    private NetServer.UDPServer _VideoServer = null;
    private NetServer.UDPServer _AudioServer = null;

    private NetServer.SocketListener _Listener = new NetServer.SocketListener() {
        @Override
        public void OnSocketData(NetServer.RemoteHost remote, byte[] data, int dataLength) {
            try {
                // NetServer reuses its TCP buffer
                byte[] rawData = Arrays.copyOf(data, dataLength);
                // Without the null test, a remote with a null _UDPServer would match a null
                // _AudioServer and its data would go to the audio callback.
                if (remote._UDPServer != null && remote._UDPServer == _AudioServer) {
                    if (_AudioCallback != null) _AudioCallback.OnRawData(0, 0x80, rawData, dataLength, System.currentTimeMillis());
                } else if (_VideoCallback != null) {
                    // Reached by TCP data, by first-port UDP data and by anything else not from
                    // the audio server; the timestamp is the arrival time in milliseconds.
                    _VideoCallback.OnRawData(0, 0, rawData, dataLength, System.currentTimeMillis());
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }
    };

    /**
     * Leaves both UDP ports at -1, so Start opens only the TCP server.
     */
    public StreamServerTunnel(int startPort, boolean useB2P, int bufferSize) {
        _ServerPort = startPort;
        _UseB2P = useB2P;
        _BufferSize = bufferSize;
    }

    public StreamServerTunnel(int serverPort, int udpPort0, int udpPort1) {
        _ServerPort = serverPort;
        _UdpPort0 = udpPort0;
        _UdpPort1 = udpPort1;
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

    @Override
    public boolean Start() {
        try {
            if (_TCPServer == null) {
                _TCPServer = NetServer.CreateTCPServer(_ServerPort, 0, _Listener);
                _TCPServer.start();
                if (_UdpPort0 >= 0) {
                    _VideoServer = NetServer.CreateUDPServer(_UdpPort0, _Listener, false);
                    _VideoServer.start();
                }
                if (_UdpPort1 >= 0) {
                    _AudioServer = NetServer.CreateUDPServer(_UdpPort1, _Listener, false);
                    _AudioServer.start();
                }
                Tools.Log_2.Print(2, "StreamServerTunnel started at port : " + _ServerPort);
            }
            // Reports the TCP socket's state rather than a plain true, so a server whose socket
            // did not open gives false; a repeated call while running just reports again.
            return IsAlive();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    @Override
    public boolean Stop() {
        try {
            if (_TCPServer != null) _TCPServer.ShutDown();
            if (_VideoServer != null) _VideoServer.ShutDown();
            if (_AudioServer != null) _AudioServer.ShutDown();
            _TCPServer = null;
            _VideoServer = null;
            _AudioServer = null;
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    @Override
    public boolean IsAlive() {
        try {
            return _TCPServer != null && _TCPServer.GetServerSocket() != null && !_TCPServer.GetServerSocket().isClosed();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    @Override
    public boolean SendCommand(int cmdID, String cmdStr) {
        try {
            // The text is sent as its UTF-8 bytes; a null string throws inside the try and gives
            // false.
            return SendCommand(cmdID, cmdStr.getBytes("UTF-8"));
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    @Override
    public boolean SendCommand(int cmdID, byte[] cmdData) {
        boolean sent = false;
        try {
            // Writes the same bytes to each connected host in turn. The result is true if at least
            // one send reported true, and false when there is no server or no connection.
            for (int i = 0; _TCPServer != null && i < _TCPServer.GetConnectionCount(); i++) {
                sent |= _TCPServer.Get(i)._Host.SendData(cmdData);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return sent;
    }
}
