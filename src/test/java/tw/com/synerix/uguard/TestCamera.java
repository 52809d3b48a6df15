package tw.com.synerix.uguard;

import standin.camera.CameraStandIn;

/** The camera stand-in that the tests share: started once per test JVM on a free loopback port. */
public final class TestCamera {
    public static final String UID = "TESTUID0000000000001";
    public static final String PASSWORD = "123456";
    public static final String UID2 = "TESTUID0000000000002";
    public static final String PASSWORD2 = "654321";
    /** A camera with more than a page of events (the event list test fills it). */
    public static final String UID3 = "TESTUID0000000000003";
    public static final String PASSWORD3 = "333333";

    private TestCamera() {
    }

    public static synchronized CameraStandIn start() throws Exception {
        CameraStandIn camera = CameraStandIn.current();
        if (camera == null) {
            camera = CameraStandIn.start(0, UID + ":" + PASSWORD, UID2 + ":" + PASSWORD2, UID3 + ":" + PASSWORD3);
            System.setProperty("iotc.port", String.valueOf(camera.getPort()));
            System.setProperty("iotc.lanport", String.valueOf(camera.getLanPort()));
        }
        return camera;
    }
}
