/*
 * Runs NetServer's TCP and UDP servers on loopback port 0, so the system picks a free port that
 * each test reads back through GetServerSocket. Each test drives its server with plain java.net
 * client sockets and checks the replies and the server's connection or keep-alive counts. Both
 * listeners set _IsKeepAlive on every sender before replying, and the UDP tests count on this to
 * get hosts registered. The counts change on server threads, so they are polled with waitFor
 * rather than asserted once. Each test calls ShutDown as its last step.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetServer's TCP and UDP servers on loopback, with a listener that answers each message. */
@RunWith(RobolectricTestRunner.class)
public class NetServerTest {

    /**
     * Listener for the TCP test and the first UDP test: it marks each sender as keep-alive and
     * echoes with a "re:" prefix. _Left starts at 1, so await returns true after the first
     * disconnect and stays open after that.
     */
    private static class Answer extends NetServer.SocketListener {
        final CountDownLatch _Left = new CountDownLatch(1);

        @Override
        public void OnSocketData(NetServer.RemoteHost remote, byte[] data, int dataLength) {
            remote._IsKeepAlive = true;
            // For "hello" this sends "re:hello", eight bytes, which is why the TCP test reads into
            // an 8-byte buffer.
            remote.SendData("re:" + new String(data, 0, dataLength, StandardCharsets.UTF_8));
        }

        @Override
        public void OnSocketDisconnect(NetServer.RemoteHost remote) {
            _Left.countDown();
        }
    }

    private static void waitFor(java.util.function.IntSupplier count, int expected) throws InterruptedException {
        // Checks up to 40 times, 50 ms apart, about two seconds in all, then asserts once, so a
        // count that never arrives fails with its last value instead of hanging.
        for (int i = 0; i < 40 && count.getAsInt() != expected; i++) Thread.sleep(50);
        assertEquals(expected, count.getAsInt());
    }

    @Test
    public void tcpServerAnswersAClientAndNoticesWhenItLeaves() throws Exception {
        Answer listener = new Answer();
        NetServer.TCPServer server = NetServer.CreateTCPServer(0, 0, listener);
        server.start();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.GetServerSocket().getLocalPort())) {
            client.setSoTimeout(2000);
            client.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            byte[] reply = new byte[8];
            InputStream in = client.getInputStream();
            // The value returned by in.read bounds the decoded text, so only the bytes actually
            // received are compared.
            assertEquals("re:hello", new String(reply, 0, in.read(reply), StandardCharsets.UTF_8));
            // Checked while the client is still open; leaving the try block closes the socket, and
            // only then should the count fall to 0.
            assertEquals(1, server.GetConnectionCount());
        }
        // no data time-out is set: only the end of the stream ends the connection
        assertTrue(listener._Left.await(2, TimeUnit.SECONDS));
        // Polled rather than asserted because the disconnect callback can fire before the server
        // thread lowers the count.
        waitFor(server::GetConnectionCount, 0);
        server.ShutDown();
    }

    @Test
    public void udpServerAnswersOnceAndKeepsKeepAliveHosts() throws Exception {
        NetServer.UDPServer server = NetServer.CreateUDPServer(0, new Answer(), true);
        server.start();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);
            int port = server.GetServerSocket().getLocalPort();
            client.send(new DatagramPacket(new byte[] {'h', 'i'}, 2, InetAddress.getLoopbackAddress(), port));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            client.receive(reply);
            assertEquals("re:hi", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
            // The reply can arrive before the host is registered, so the count is polled.
            waitFor(server::GetKeepAliveCount, 1);

            // a one-byte keep-alive from a registered host gets one zero byte back, and nothing else
            client.send(new DatagramPacket(new byte[] {1}, 1, InetAddress.getLoopbackAddress(), port));
            client.receive(reply);
            assertEquals(1, reply.getLength());
            assertEquals(0, reply.getData()[0]);
            // With the shorter timeout, a receive that times out shows the listener did not also
            // echo the keep-alive packet with a "re:" reply.
            client.setSoTimeout(300);
            try {
                client.receive(reply);
                throw new AssertionError("a second answer came");
            } catch (java.net.SocketTimeoutException expected) {
            }
        }
        server.ShutDown();
    }

    @Test
    public void udpServerKeepsHostsByPortAndDropsTheOneWhoseThreadEnds() throws Exception {
        // answers without the first byte, and keeps its host as a keep-alive one
        NetServer.SocketListener listener = new NetServer.SocketListener() {
            @Override
            public void OnSocketData(NetServer.RemoteHost remote, byte[] data, int dataLength) {
                remote._IsKeepAlive = true;
                func_PostProcess.OnCalled(remote);
                // Offset 1 and length dataLength - 1 drop the first byte, so "xhi" is answered
                // with "hi"; a one-byte payload would produce an empty send.
                remote.SendData(data, 1, dataLength - 1);
            }
        };
        NetServer.UDPServer server = NetServer.CreateUDPServer(0, listener, true);
        server.start();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = server.GetServerSocket().getLocalPort();
        // All three clients share the loopback address but have their own ports, so a count of 2
        // after two senders shows the server keeps hosts by port.
        try (DatagramSocket first = new DatagramSocket(0, loopback);
                DatagramSocket second = new DatagramSocket(0, loopback);
                DatagramSocket third = new DatagramSocket(0, loopback)) {
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            for (DatagramSocket client : new DatagramSocket[] {first, second}) {
                client.setSoTimeout(2000);
                client.send(new DatagramPacket(new byte[] {'x', 'h', 'i'}, 3, loopback, port));
                client.receive(reply);
                assertEquals("hi", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
            }
            waitFor(server::GetKeepAliveCount, 2);

            // a socket thread's host from the same address is kept while it runs and dropped when it ends
            NetServer.SocketThread thread = NetServer.CreateTCPThread(listener, 0);
            thread._Host._UDPServer = server;
            thread._Host._UDPSocket = new NetServer.UDPSocket(loopback, third.getLocalPort(), new byte[] {'x', 'h', 'i'});
            thread.start();
            thread.join(2000);
            // Still 2 after join: the thread's host on third's port is no longer counted, while
            // first and second, which share its address, remain.
            assertEquals(2, server.GetKeepAliveCount());
            // the first host is still kept: its keep-alive is answered
            first.send(new DatagramPacket(new byte[] {1}, 1, loopback, port));
            first.receive(reply);
            assertEquals(1, reply.getLength());
        }
        server.ShutDown();
    }
}
