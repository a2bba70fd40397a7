/*
 * Exercises Mudra's static calls against bands made and advertised by MudraBand and the shadowed
 * default adapter. A scan keeps only the advertisements of connectable bands named "Mudra Band"
 * and delivers them in one-second batches. Paired devices are filtered the same way, and
 * autoConnectPaired connects the first match or returns null when there is none. Permissions are
 * requested with request code 1.
 */
package RenvoRia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** Finding bands, paired bands and permissions, through Mudra's static calls. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final MudraBand band = new MudraBand("AA:BB:CC:DD:EE:01");

    @Before
    public void useSharedStorage() {
        SharedStorage.use();
    }

    @Test
    public void aScanReportsOnlyConnectableMudraBandsInOneSecondBatches() {
        band.advertise(true);
        // Of the three advertisers, only the first is expected in the batch: the second has
        // another name, and the third is not connectable.
        new MudraBand("AA:BB:CC:DD:EE:02", "Headphones", true).advertise(true);
        new MudraBand("AA:BB:CC:DD:EE:03", "mudra", true).advertise(false);
        List<List<ScanResult>> batches = new ArrayList<>();
        Mudra.scan(results -> batches.add(new ArrayList<>(results)));
        // The first batch only arrives after a full second of looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(band.device, batches.get(0).get(0).getDevice());
        assertEquals(1, batches.get(0).size());

        Mudra.scan(results -> { });
        // After two scans and one stopScan, no scan callback is left registered with the scanner.
        Mudra.stopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pairedBandsAreListedAndTheFirstIsConnected() {
        // No devices are bonded yet, so there is nothing to connect.
        assertNull(Mudra.autoConnectPaired(context));

        MudraBand headphones = new MudraBand("AA:BB:CC:DD:EE:02", "Headphones", true);
        // LinkedHashSet keeps the headphones first, so getting only the band back shows a filter
        // on the name, not the first bonded device.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headphones.device, band.device)));
        assertEquals(Collections.singletonList(band.device), Mudra.getPairedDevices(context));
        Mudra mudra = Mudra.autoConnectPaired(context);
        // The returned Mudra is only connected once the looper runs the posted connection.
        shadowOf(getMainLooper()).idle();
        assertEquals(band.device, mudra.getBluetoothDevice());
        assertTrue(mudra.isConnected());
    }

    @Test
    public void locationAndStoragePermissionsAreAskedForWithCodeOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Mudra.requestAccessLocationPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // All four permissions must be asked for, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }
}
