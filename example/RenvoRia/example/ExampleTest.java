/*
 * Runs the example activity from start to finish against a MudraBand. The band is given its
 * versions and starts advertising before the activity starts, then the main looper is idled so the
 * activity's scan reports the band and the connection completes. Samples are sent next, and a
 * second idle lets the activity's delayed version read run. Finally the lines logged under the
 * activity's tag are printed and compared, in order, with the expected list.
 */
package RenvoRia.example;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import RenvoRia.MudraBand;
import RenvoRia.SharedStorage;

/**
 * Runs the example: Robolectric hosts the activity and the band stand-in plays the band;
 * prints what the activity logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
    @Test
    public void theExampleFindsConnectsAndLogsTheBand() {
        SharedStorage.use();
        MudraBand band = new MudraBand("C4:7F:51:0A:3B:2E");
        // The ids of the firmware, soft device, Nordic SDK and hardware queries.
        band.setVersion(0, 2, 1);
        band.setVersion(2, 7, 0);
        band.setVersion(3, 15, 2);
        band.setVersion(4, 1, 3);
        // This must come before the activity is built, because advertise only feeds scans started
        // after it, and the activity scans in onCreate.
        band.advertise(true);

        Robolectric.buildActivity(MudraExampleActivity.class).setup();
        // One second lets the scan report its first batch and runs the posted connection, so the
        // band is found and connected before any samples are sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The band drops a send unless notifications are already switched on, so these calls only
        // work after the first idle has finished connecting.
        band.sendBattery(87);
        band.sendSnc((byte) 12, (byte) -3, (byte) 40);
        band.sendImu((byte) 1, (byte) 0, (byte) -1);
        // The activity asks for the versions 1000 ms after connecting, so this second idle is what
        // produces the last expected line.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MudraExampleActivity.TAG)) {
            System.out.println(item.msg);
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList(
                "found band Mudra Band",
                "right-hand calibration of example-user saved and loaded: true (scale 1.0, bias 0.0)",
                "connected to 3B:2E",
                "battery 87%",
                "SNC [12.0, -3.0, 40.0]",
                "IMU acceleration [1.0, 0.0, -1.0]",
                "IMU quaternion [1.0, 0.0, -1.0]",
                "firmware 2.1, soft device 7.0, Nordic SDK 15.2, hardware 1.3"), logged);
    }
}
