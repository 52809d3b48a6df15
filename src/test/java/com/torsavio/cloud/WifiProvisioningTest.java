/*
 * Drives SmartLink and JoyLink provisioning end to end against ProvisioningDevice on the loopback
 * interface, then checks what the device received or how the progress callback finished. SmartLink
 * tests set the smartlink.address property before SmartLink.Start, clear it in finally, and poll
 * SmartLink.IsConnected with waitFor. JoyLink tests register a Progress with JoyLink.Init, set a
 * timeout and start a session, and ProvisioningDevice.acknowledge plays the device's reply. Each
 * test calls waitForPortsFree before it returns, so the next one can bind UDP 8208 and TCP 8209
 * again.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.wifi.ProvisioningDevice;

/**
 * Wi-Fi provisioning with the device stand-in: SmartLink's packets (broadcast address set to
 * 127.0.0.1) decoded and answered on UDP 8208 or TCP 8209; JoyLink through the JDConfig stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {

    /**
     * Records JoyLink's callbacks so the test thread can inspect them: the number of progress
     * calls, the last finish result, and a latch released on finish. The fields are atomic and the
     * latch is one-shot because the callbacks can arrive on a thread other than the test's. A
     * second OnFinish overwrites _Connected but cannot reopen the latch.
     */
    private static class Progress extends JoyLink.ProgressCallback {
        final AtomicInteger _Steps = new AtomicInteger();
        final AtomicBoolean _Connected = new AtomicBoolean();
        final CountDownLatch _Finished = new CountDownLatch(1);

        @Override
        public void OnProgress(int elapsedTime, int timeout) {
            // Only the count matters; the elapsed and timeout values are ignored, and any count
            // above zero shows the session reported at least once.
            _Steps.incrementAndGet();
        }

        @Override
        public void OnFinish(boolean connected) {
            // Set before the countdown, so a thread released by await reads the final value.
            _Connected.set(connected);
            _Finished.countDown();
        }
    }

    /**
     * Polls every 50 ms until the condition holds or ms milliseconds pass, then asserts it once
     * more. A condition that turns true right at the deadline still passes, and one that never
     * holds fails the test. With ms of 0 only the final check runs.
     */
    private static void waitFor(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** The listeners (UDP 8208, TCP 8209) close within a second or so of a stop. */
    private static void waitForPortsFree() throws InterruptedException {
        waitFor(3000, () -> {
            // Binding both ports on loopback and closing them at once proves they are free. Any
            // bind failure, such as a port still held, counts as not yet free and is retried until
            // the 3 s budget runs out.
            try (ServerSocket tcp = new ServerSocket(8209, 1, InetAddress.getLoopbackAddress());
                 DatagramSocket udp = new DatagramSocket(8208, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void smartLinkSendsWhatTheDeviceDecodesAndAnswersOverUdp() throws Exception {
        // Set before Start and cleared in finally, so no later test inherits it.
        System.setProperty("smartlink.address", "127.0.0.1");
        try {
            // The two flags pick the reply path: the test names tie start(false, true) to a UDP
            // answer and start(true, false) to a TCP one.
            ProvisioningDevice device = ProvisioningDevice.start(false, true);
            // The last argument is the IP the device should receive; the assertions below expect
            // it back unchanged, and the other tests pass 0.
            SmartLink.Start("HomeNet", "pa55word", 0x0A01A8C0);
            // one round: 600 test packets, then the three commands, 10 ms apart
            waitFor(20000, SmartLink::IsConnected);
            assertEquals("HomeNet", device.getSsid());
            assertEquals("pa55word", device.getPassword());
            assertEquals(0x0A01A8C0, device.getIp());
        } finally {
            SmartLink.Stop();
            System.clearProperty("smartlink.address");
        }
        // It sits outside the finally, so it runs only when the body passed, and always after
        // Stop.
        waitForPortsFree();
    }

    @Test
    public void smartLinkSendsANameAndPasswordBeyondAscii() throws Exception {
        System.setProperty("smartlink.address", "127.0.0.1");
        // The device is started outside the try here, so it is in scope for the finally that stops
        // it.
        ProvisioningDevice device = ProvisioningDevice.start(false, true);
        try {
            // The non-ASCII name and password check that the text survives being sent and decoded;
            // the IP is 0 because it is not under test.
            SmartLink.Start("Café Ωmega", "pässwörd", 0);
            waitFor(20000, SmartLink::IsConnected);
            assertEquals("Café Ωmega", device.getSsid());
            assertEquals("pässwörd", device.getPassword());
        } finally {
            device.stop();
            SmartLink.Stop();
            System.clearProperty("smartlink.address");
        }
        waitForPortsFree();
    }

    @Test
    public void smartLinkTakesAnAnswerOverTcpAndFreesItsPorts() throws Exception {
        System.setProperty("smartlink.address", "127.0.0.1");
        try {
            ProvisioningDevice device = ProvisioningDevice.start(true, false);
            SmartLink.Start("HomeNet", "pa55word", 0);
            // the device answers at once, long before the first round ends
            waitFor(3000, SmartLink::IsConnected);
            // the device's thread takes in the reply just after the phone has closed
            waitFor(1000, () -> "ok".equals(device.getPhoneReply()));
        } finally {
            SmartLink.Stop();
            System.clearProperty("smartlink.address");
        }
        waitForPortsFree();
    }

    @Test
    public void joyLinkFinishesConnectedWhenTheDeviceAnswers() throws Exception {
        Progress progress = new Progress();
        // Registers progress as the callback before the session starts.
        JoyLink.Init(ApplicationProvider.getApplicationContext(), progress);
        // 10 s is far longer than the 300 ms before the reply, so this session should end on the
        // acknowledgement rather than on time.
        JoyLink.SetTimeOut(10000);
        JoyLink.Start("token", "Home Net", "secret");
        // The pause lets the session start before the reply goes out.
        Thread.sleep(300);
        ProvisioningDevice.acknowledge(InetAddress.getLoopbackAddress(), false, "ok");
        // The latch opens only on OnFinish; 3 s bounds the wait.
        assertTrue(progress._Finished.await(3, TimeUnit.SECONDS));
        assertTrue(progress._Connected.get());
        // At least one progress report arrived in the time before the reply.
        assertTrue(progress._Steps.get() > 0);
        waitForPortsFree(); // both workers have stopped the session
        // Read once the session has fully stopped, and it must still report the connection.
        assertTrue(JoyLink.IsConnected());
    }

    @Test
    public void joyLinkStartedAgainWhenOneEndsRunsOn() throws Exception {
        // Callback for the second session; the first session uses the anonymous callback below,
        // which starts the second session from inside its own OnFinish.
        Progress second = new Progress();
        JoyLink.Init(ApplicationProvider.getApplicationContext(), new JoyLink.ProgressCallback() {
            @Override
            public void OnProgress(int elapsedTime, int timeout) {
            }

            @Override
            public void OnFinish(boolean connected) {
                // the first session gave up: try again at once
                JoyLink.Init(null, second);
                JoyLink.SetTimeOut(10000);
                JoyLink.Start("token", "Home Net", "secret");
            }
        });
        // 300 ms makes the first session time out quickly, which triggers the restart in its
        // OnFinish.
        JoyLink.SetTimeOut(300);
        JoyLink.Start("token", "Home Net", "secret");
        // Progress reported on second proves the restarted session is running and was not cut off
        // by the first one's shutdown.
        waitFor(3000, () -> second._Steps.get() > 0);
        Thread.sleep(300);
        ProvisioningDevice.acknowledge(InetAddress.getLoopbackAddress(), false, "ok");
        assertTrue(second._Finished.await(3, TimeUnit.SECONDS));
        assertTrue(second._Connected.get());
        waitForPortsFree();
    }

    @Test
    public void joyLinkGivesUpAfterItsTimeOut() throws Exception {
        Progress progress = new Progress();
        JoyLink.Init(ApplicationProvider.getApplicationContext(), progress);
        // No reply is ever sent, so the 300 ms timeout ends the session and OnFinish reports
        // false.
        JoyLink.SetTimeOut(300);
        JoyLink.Start("token", "Home Net", "secret");
        assertTrue(progress._Finished.await(3, TimeUnit.SECONDS));
        assertFalse(progress._Connected.get());
        waitForPortsFree();
        assertFalse(JoyLink.IsConnected());
    }
}
