/*
 * Drives MetaClient's other client types against local peers. These are a TCP stream it connects
 * to, a stream server the device connects or sends UDP to, and a Bluetooth RFCOMM socket fed
 * through Robolectric's shadow. File playback and the hardware decoder with a render Surface are
 * tested too. Each test registers a Frames callback and waits for a picture of the 320x240 clip,
 * then closes the client. Frames counts Bitmaps and releases a latch on the first one; waitFor
 * polls a condition for about five seconds.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.test.core.app.ApplicationProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.stream.AnnexBStreamer;

/**
 * MetaClient's other client types (TCP stream, stream server, Bluetooth), file playback, and the
 * hardware decoder with a render surface, each until a picture of the stand-ins' clip arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaClientTunnelsTest {

    private static class Frames extends AbstractObject.IVideoDataCallback {
        /**
         * Released by the first picture; assertClipPicture waits up to 5 s on it.
         */
        final CountDownLatch _Decoded = new CountDownLatch(1);
        final AtomicInteger _Pictures = new AtomicInteger();
        volatile Bitmap _Last;

        @Override
        protected boolean OnDecodedData(int channelId, int dataType, Object decodeData, int decodeDataLength, long pts) {
            if (decodeData instanceof Bitmap) {
                _Last = (Bitmap) decodeData;
                _Pictures.incrementAndGet();
                _Decoded.countDown();
            }
            return true;
        }

        /** A picture of the clip: 320x240, blue-grey (0x2060A0). */
        void assertClipPicture() throws InterruptedException {
            assertTrue("no picture", _Decoded.await(5, TimeUnit.SECONDS));
            assertEquals(320, _Last.getWidth());
            assertEquals(240, _Last.getHeight());
            int c = _Last.getPixel(160, 120);
            // A loose colour check allows for lossy coding: blue above 140 and red below 60,
            // against 0xA0 = 160 and 0x20 = 32 in the clip. The hex value is the failure message.
            assertTrue(Integer.toHexString(c), Color.blue(c) > 140 && Color.red(c) < 60);
        }
    }

    private static Activity activity() {
        // An activity set up through resume serves as the Context for the clients.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system choose a free port. The socket is closed on
        // return, and only the number is used.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 s, then one final check that fails the test if the
        // condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void zeroBufClientShowsTheTcpStreamAndEndsWithIt() throws Exception {
        Activity activity = activity();
        // A local peer on a system-chosen port that sends 12 units and then closes.
        AnnexBStreamer peer = AnnexBStreamer.serve(0, 12);
        // With a null surface the callback receives Bitmaps; the hardware test below passes a
        // Surface instead.
        MetaClient.Client client = MetaClient.CreateStreamZeroBufClient(activity, "127.0.0.1", peer.getPort(), null);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        client.Start();
        frames.assertClipPicture();
        // the peer closes after its 12 units; the tunnel's reader ends with the stream
        waitFor(() -> !client.IsAlive());
        client.Close();
    }

    @Test
    public void hardwareDecoderRendersToTheGivenSurface() throws Exception {
        AtomicReference<Surface> configured = new AtomicReference<Surface>();
        AtomicInteger decoded = new AtomicInteger();
        // Registers a fake AVC decoder with 64 KiB input and output buffers. It counts each buffer
        // it processes and records the Surface it is configured with.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.incrementAndGet();
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.set(surface);
                    }
                }));
        Surface surface = new Surface(new SurfaceTexture(0));
        Activity activity = activity();
        AnnexBStreamer peer = AnnexBStreamer.serve(0, 12);
        MetaClient.Client client = MetaClient.CreateStreamZeroBufClient(activity, "127.0.0.1", peer.getPort(), surface);
        client.Start();
        waitFor(() -> decoded.get() >= 3);
        // The codec must be configured with the very Surface that was passed in.
        assertSame(surface, configured.get());
        client.Close();
        // frames larger than the codec's input buffers are refused, and the buffers come back
        HWVideoDecoder decoder = new HWVideoDecoder(activity, surface, 0, 3, 320, 240);
        byte[] large = new byte[128 * 1024];
        // Twenty 128 KiB frames, each larger than the 64 KiB input buffers, must each be refused.
        // The small frame after them must still be accepted and processed, which shows that
        // refusals give their input buffers back.
        for (int i = 0; i < 20; i++) assertFalse(decoder.PutFrameData(0, large, large.length, 0, true));
        int before = decoded.get();
        assertTrue(decoder.PutFrameData(0, new byte[100], 100, 0, true));
        waitFor(() -> decoded.get() > before);
        decoder.Close();
        // Removes the fake codec so later tests do not get it.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void streamServerClientShowsAPushedStreamAndSendsCommands() throws Exception {
        int port = freePort();
        MetaClient.Client client = MetaClient.CreateStreamServerClient(activity(), port, false, 0, null);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        client.Start();
        // The server is up right after Start, before any device connects.
        assertTrue(client.IsAlive());
        // push blocks, so it runs on its own thread; its failure once the server closes is
        // ignored.
        new Thread(() -> {
            try {
                AnnexBStreamer.push("127.0.0.1", port, 12);
            } catch (Exception e) {
                // the phone stopped its server
            }
        }).start();
        frames.assertClipPicture();

        try (Socket device = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // the pusher may still be connected: send until the device's socket has been taken in
            device.setSoTimeout(100);
            byte[] got = new byte[4];
            int read = -1;
            for (int i = 0; i < 50 && read < 0; i++) {
                client.SendCommand(1, "ping");
                try {
                    read = device.getInputStream().read(got);
                } catch (SocketTimeoutException e) {
                    // not yet
                }
            }
            // The first four bytes the device reads must be the ASCII text ping.
            assertEquals(4, read);
            assertEquals("ping", new String(got, StandardCharsets.US_ASCII));
        }
        client.Close();
        // After Close, the client no longer reports itself alive.
        assertFalse(client.IsAlive());
    }

    @Test
    public void streamServerClientTakesVideoAndAudioOverUdp() throws Exception {
        int videoPort = freePort();
        int audioPort = freePort();
        // The first port is free but unused here; video and audio arrive as UDP on their own
        // ports.
        MetaClient.Client client = MetaClient.CreateStreamServerClient(activity(), freePort(), videoPort, audioPort, null);
        Frames frames = new Frames();
        CountDownLatch audio = new CountDownLatch(1);
        client.AddVideoCallback(frames);
        client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
            @Override
            protected boolean OnRawData(int channelId, int dataType, Object rawData, int rawDataLength, long pts) {
                // Only a 320-byte packet of type 0x80 counts as the audio sent below.
                if (dataType == 0x80 && rawDataLength == 320) audio.countDown();
                return true;
            }
        });
        client.Start();
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetAddress phone = InetAddress.getLoopbackAddress();
            // One 320-byte datagram of zeros goes to the audio port. Then the first 12 units go to
            // the video port, one datagram each, 20 ms apart.
            device.send(new DatagramPacket(new byte[320], 320, phone, audioPort));
            for (byte[] unit : AnnexBStreamer.units().subList(0, 12)) {
                device.send(new DatagramPacket(unit, unit.length, phone, videoPort));
                Thread.sleep(20);
            }
        }
        frames.assertClipPicture();
        assertTrue(audio.await(1, TimeUnit.SECONDS));
        client.Close();
    }

    /** The device's end of the RFCOMM socket the tunnel connects to mac (Robolectric keeps one a test). */
    private static BluetoothSocket bluetoothSocket(String mac) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The permission is granted before the adapter is used for the remote device and socket.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
    }

    /** The clip's first picture (JPEG). */
    private static byte[] firstJpeg() throws Exception {
        byte[] mjpeg = Files.readAllBytes(Paths.get("stubs/media/clip.mjpeg"));
        // Starts at 2 to skip the first picture's own FF D8 start marker, then scans for the next
        // one; every byte before it belongs to the first JPEG.
        int second = 2;
        while (!(mjpeg[second] == (byte) 0xFF && mjpeg[second + 1] == (byte) 0xD8)) second++;
        return Arrays.copyOf(mjpeg, second);
    }

    @Test
    public void bluetoothClientShowsEachJpegBeforeEnd() throws Exception {
        String mac = "00:11:22:33:44:55";
        MetaClient.Client client = MetaClient.CreateBluetoothTunnel(activity(), mac);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        client.Start();
        BluetoothSocket socket = bluetoothSocket(mac);
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        // The picture followed by End, the marker the tunnel splits pictures at.
        device.write(firstJpeg());
        device.write("End".getBytes(StandardCharsets.US_ASCII));
        device.flush();
        frames.assertClipPicture();
        client.Close();
        device.close();
    }

    @Test
    public void bluetoothClientSplitsAtEveryEndAndTakesLargePictures() throws Exception {
        String mac = "00:11:22:33:44:56";
        MetaClient.Client client = MetaClient.CreateBluetoothTunnel(activity(), mac);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        client.Start();
        BluetoothSocket socket = bluetoothSocket(mac);
        byte[] jpeg = firstJpeg();
        byte[] end = "End".getBytes(StandardCharsets.US_ASCII);
        // each part is one read of the tunnel: one ends two pictures, one ends inside a marker
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(jpeg, 400, jpeg.length - 400);
        two.write(end);
        two.write(jpeg);
        two.write(end);
        ByteArrayOutputStream split = new ByteArrayOutputStream();
        split.write(jpeg);
        split.write(end, 0, 2);
        // The tunnel's side of the socket. Each part is written only after the previous one has
        // been fully read, so each part arrives as one read.
        InputStream read = socket.getInputStream();
        // Four reads. First come 400 bytes of a picture. Next come the rest of that picture with
        // End, then a whole picture with End. The third read is a whole picture with only "En",
        // and the final 'd' completes that marker. That makes three pictures.
        for (byte[] part : new byte[][] {Arrays.copyOf(jpeg, 400), two.toByteArray(), split.toByteArray(), {'d'}}) {
            shadowOf(socket).getInputStreamFeeder().write(part);
            while (read.available() > 0) Thread.sleep(5);
        }
        // Three End markers, three pictures.
        waitFor(() -> frames._Pictures.get() == 3);

        // a later picture of more than 2 MB
        int[] pixels = new Random(1).ints(1250 * 1250).map(c -> c | 0xFF000000).toArray();
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        // Random pixels at full quality keep the 1250x1250 JPEG over 2 MB; End is appended after
        // it.
        Bitmap.createBitmap(pixels, 1250, 1250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, large);
        large.write(end);
        shadowOf(socket).getInputStreamFeeder().write(large.toByteArray());
        // Up to 300 polls of 50 ms, 15 s in all, for the large picture to decode.
        for (int i = 0; i < 300 && frames._Pictures.get() < 4; i++) Thread.sleep(50);
        assertEquals(4, frames._Pictures.get());
        // The fourth picture must be the large one, at full width.
        assertEquals(1250, frames._Last.getWidth());
        client.Close();
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void bluetoothClientEndsWhenAReadFails() throws Exception {
        String mac = "00:11:22:33:44:57";
        MetaClient.Client client = MetaClient.CreateBluetoothTunnel(activity(), mac);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        client.Start();
        BluetoothSocket socket = bluetoothSocket(mac);
        // the device's writer ends after one picture: the next read fails, and the tunnel closes
        Thread device = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(firstJpeg());
                shadowOf(socket).getInputStreamFeeder().write("End".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        device.start();
        // Joining ensures both writes are done before the picture is awaited.
        device.join();
        frames.assertClipPicture();
        // Once the writer is gone, the next read fails, and the tunnel must close the socket.
        waitFor(() -> !socket.isConnected());
        client.Close();
    }

    @Test
    public void bluetoothClientStoppedDuringTheConnectReadsNothing() throws Exception {
        String mac = "00:11:22:33:44:58";
        BluetoothSocket socket = bluetoothSocket(mac);
        // The socket's connect blocks until it is unblocked, so Close runs while the tunnel is
        // still connecting.
        shadowOf(socket).blockConnect();
        MetaClient.Client client = MetaClient.CreateBluetoothTunnel(activity(), mac);
        client.Start();
        waitFor(socket::isConnected);
        client.Close();
        // the connect ends after the stop: no read loop runs, and the socket is closed
        shadowOf(socket).unblockConnect();
        // When the connect returns after the stop, the socket must end up closed without a read
        // loop.
        waitFor(() -> !socket.isConnected());
    }

    @Test
    public void fileIsPlayedBackOnAChannel() throws Exception {
        // The client is never started; only file playback feeds it.
        MetaClient.Client client = MetaClient.CreateStreamZeroBufClient(activity(), "127.0.0.1", freePort(), null);
        Frames frames = new Frames();
        client.AddVideoCallback(frames);
        // Playback of the file must return a non-null result, and a picture of the clip must
        // follow.
        assertNotNull(client.StartPlayback(0, "stubs/media/clip.h264"));
        frames.assertClipPicture();
        // 2200 frames at 30000/1001 fps, each larger than 1920x1080, shown whole
        Frames large = new Frames();
        // 2200 frames at 30000/1001 fps last 2200 × 1001 / 30 = 73406.7 ms, which is reported as
        // 73406.
        assertEquals(73406, client.StartPlayback(0, "stubs/media/long.mp4").getInt("duration"));
        // Added after the second start, so this callback receives pictures only from long.mp4.
        client.AddVideoCallback(large);
        assertTrue(large._Decoded.await(5, TimeUnit.SECONDS));
        // 2048x1152 is larger than 1920x1080, and the picture must reach the callback at that full
        // size.
        assertEquals(2048, large._Last.getWidth());
        assertEquals(1152, large._Last.getHeight());
        client.Close();
    }
}
