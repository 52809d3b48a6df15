package com.torsavio.cloud;

/**
 * Tunnel for a stream server client (MetaClient.CreateStreamServerTunnel). For now it only keeps
 * its settings and the bound callbacks; Start reports failure until the NetServer transport is in.
 */
public class StreamServerTunnel extends AbstractObject.ITunnel {
    private int _ServerPort;
    private boolean _UseB2P = false;
    private int _BufferSize = 0;
    private int _UdpPort0 = -1;
    private int _UdpPort1 = -1;
    private AbstractObject.IVideoDataCallback _VideoCallback = null;
    private AbstractObject.IAudioDataCallback _AudioCallback = null;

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
        Tools.Log_2.Print(3, "StreamServerTunnel : no transport yet (port " + _ServerPort + ")");
        return false;
    }

    @Override
    public boolean Stop() {
        return true;
    }
}
