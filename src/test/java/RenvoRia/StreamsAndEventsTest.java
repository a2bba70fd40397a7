/*
 * Connects in @Before, then either sends notifications through the band or calls Mudra's engine
 * callbacks directly. Everything received goes into one list, so the tests check both what arrives
 * and in what order.
 */
package RenvoRia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Sample streams, battery, engine events and licences, through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamsAndEventsTest {
    private final MudraBand band = new MudraBand("AA:BB:CC:DD:EE:FF");
    private final List<Object> received = new ArrayList<>();
    private Mudra mudra;

    @Before
    public void connect() {
        SharedStorage.use();
        mudra = new Mudra(RuntimeEnvironment.getApplication(), band.device);
        // Idling completes the connection and switches notifications on; the band drops any send
        // made before that.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void samplesReachTheirListenersUntilTheListenerIsCleared() {
        mudra.setOnSncReady(received::add);
        // Only the SNC listener is set at this point. Each signed byte arrives as a float with its
        // sign kept, so -2 becomes -2.0.
        band.sendSnc((byte) 1, (byte) -2, (byte) 3);
        mudra.setOnImuAccNormReady(received::add);
        mudra.setOnImuQuaternionReady(received::add);
        // One IMU notification reaches both the acceleration and the quaternion listener with the
        // same values, so it adds two entries.
        band.sendImu((byte) 4, (byte) 5);
        assertEquals(3, received.size());
        assertArrayEquals(new float[]{1, -2, 3}, (float[]) received.get(0), 0);
        assertArrayEquals(new float[]{4, 5}, (float[]) received.get(1), 0);
        assertArrayEquals(new float[]{4, 5}, (float[]) received.get(2), 0);

        // Passing null clears each listener, so the sends that follow add nothing and the count
        // stays at 3.
        mudra.setOnSncReady(null);
        mudra.setOnImuAccNormReady(null);
        mudra.setOnImuQuaternionReady(null);
        band.sendSnc((byte) 6);
        band.sendImu((byte) 7);
        assertEquals(3, received.size());
    }

    @Test
    public void batteryLevelReachesItsListener() {
        mudra.setOnBatteryLevelChanged(received::add);
        band.sendBattery(87);
        assertEquals(87, mudra.getBatteryLevel());
        assertEquals(87, received.get(0));
    }

    @Test
    public void engineEventsReachTheirListenersAsTheirTypes() {
        mudra.setOnGestureReady(received::add);
        mudra.setOnFingertipPressureReady(received::add);
        mudra.setOnAirMousePositionChanged(received::add);
        mudra.setOnTensorFlowDataReady(received::add);
        mudra.setAirMouseScreenSize(1920, 1080);
        float[] position = {0.25f, 0.75f};
        float[] tensorFlowData = {1, 2, 3};
        mudra.onGestureReady(GestureType.Tap.ordinal());
        // The proportional value reaches the fingertip pressure listener as a Float.
        mudra.onProportionalReady(0.5f);
        mudra.onAirMousePositionChanged(position);
        mudra.onTensorFlowDataReady(tensorFlowData);
        assertEquals(GestureType.Tap, received.get(0));
        assertEquals(0.5f, received.get(1));
        // assertEquals on arrays compares identity, so the listener must receive the very array
        // passed in, not a copy or a scaled one.
        assertEquals(position, received.get(2));
        assertEquals(tensorFlowData, received.get(3));
    }

    @Test
    public void noLicenceIsGranted() {
        // Any licence text leaves the feature unlicensed.
        mudra.setLicense(Feature.RawData, "any licence text");
        assertFalse(mudra.hasLicense(Feature.RawData));
    }
}
