/*
 * Each test makes a Mudra on a MudraBand device and records every status change in order. Idling
 * the main looper runs the band's posted connection, so discovery and the version reads at connect
 * time finish before anything is asserted. The tests cover the name, bonding, a user disconnect
 * against a link loss, version reads, retries on replies that are not ready, and a band without
 * the data service.
 */
package RenvoRia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connecting and device info, through a Mudra made for the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MudraBand band = new MudraBand("AA:BB:CC:DD:EE:FF");
    private final List<Boolean> statuses = new ArrayList<>();

    @Before
    public void useSharedStorage() {
        SharedStorage.use();
    }

    private Mudra connect(MudraBand band) {
        Mudra mudra = new Mudra(context, band.device);
        mudra.setOnDeviceStatusChanged(statuses::add);
        // Without this idle the connection posted by the band never runs, and isConnected would be
        // false.
        shadowOf(getMainLooper()).idle();
        return mudra;
    }

    @Test
    public void connectsBondsAndDisconnects() {
        Mudra mudra = connect(band);
        // The name is the last two bytes of the address.
        assertEquals("EE:FF", mudra.getName());
        assertEquals(BluetoothDevice.BOND_BONDED, band.device.getBondState());
        assertTrue(mudra.isConnected());

        mudra.disconnect();
        assertFalse(mudra.isConnected());
        // A user disconnect reports false twice, whereas the link loss in the next test reports it
        // once.
        assertEquals(Arrays.asList(true, false, false), statuses);
        mudra.close();
        // close reaches the one GATT made by connectGatt, and the shadow shows that GATT as
        // closed.
        assertTrue(shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void linkLossReportsTheDrop() {
        Mudra mudra = connect(band);
        band.dropLink();
        assertFalse(mudra.isConnected());
        assertEquals(Arrays.asList(true, false), statuses);
    }

    @Test
    public void readsTheVersionsAndFirmwareOnRequest() {
        // The versions must be set before connecting, because they are read during connection.
        band.setVersion(MudraBleManager.ReadType.Firmware.id, 2, 1);
        band.setVersion(MudraBleManager.ReadType.SoftDevice.id, 7, 0);
        band.setVersion(MudraBleManager.ReadType.NordicSdk.id, 15, 2);
        band.setVersion(MudraBleManager.ReadType.Hardware.id, 1, 3);
        Mudra mudra = connect(band);
        assertEquals("2.1", mudra.getFirmwareVersion());
        assertEquals("7.0", mudra.getSoftDeviceVersion());
        assertEquals("15.2", mudra.getmNordicSdkVersion());
        assertEquals("1.3", mudra.getHardwareVersion());

        band.setVersion(MudraBleManager.ReadType.Firmware.id, 2, 2);
        // The new value is asserted without idling, so readFirmware's reply is in place as soon as
        // the call returns.
        mudra.readFirmware();
        assertEquals("2.2", mudra.getFirmwareVersion());
    }

    @Test
    public void asksAgainForAMalformedOrUnreadyFirmwareReplyAndPassesOverAnEmptyOne() {
        band.setVersion(MudraBleManager.ReadType.Firmware.id, 2, 1);
        // The first firmware query gets a two-byte reply; Mudra still ends up with 2.1, so it
        // asked again.
        band.holdConfigReply(MudraBleManager.ReadType.Firmware.id, (byte) 0, (byte) 5);
        Mudra mudra = connect(band);
        assertEquals("2.1", mudra.getFirmwareVersion());

        band.setVersion(MudraBleManager.ReadType.Firmware.id, 3, 0);
        band.holdConfigReply(MudraBleManager.ReadType.Firmware.id, (byte) 0, (byte) 0, (byte) 0);
        // The hardware reply is empty. Hardware still reads 1.0, the value read at connection,
        // since the band answers with 1.0 when no version is set.
        band.holdConfigReply(MudraBleManager.ReadType.Hardware.id);
        mudra.readFirmware();
        assertEquals("3.0", mudra.getFirmwareVersion());
        assertEquals("1.0", mudra.getHardwareVersion());
    }

    @Test
    public void aBandWithoutTheDataServiceStillConnectsAndReportsBattery() {
        MudraBand band = new MudraBand("AA:BB:CC:DD:EE:01", "Mudra Band", false);
        Mudra mudra = connect(band);
        assertTrue(mudra.isConnected());
        // With no data service the version queries never run, so the hardware version stays the
        // empty string, while battery notifications still arrive.
        assertEquals("", mudra.getHardwareVersion());
        band.sendBattery(80);
        assertEquals(80, mudra.getBatteryLevel());
    }
}
