package RenvoRia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the band itself, for the tests and the example (stubs/, see README): a device,
 * not rebuilt, played with Robolectric's Bluetooth shadows. It advertises, connects when asked,
 * offers the data service (SNC and IMU notify, config read/write) and the battery service,
 * answers each one-byte version query written to config with {id, minor, major}, and sends the
 * notifications it is given once they are switched on.
 */
public class MudraBand {
    private static final UUID DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID SNC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID IMU = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
    private final Map<Integer, byte[]> versions = new HashMap<>();
    private final Map<Integer, byte[]> heldReplies = new HashMap<>();
    private final BluetoothGattCharacteristic snc, imu, battery;
    private final BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(CONFIG,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
        @Override
        public boolean setValue(byte[] value) {
            // A one-byte write is a query: config then holds the answer, version 1.0 unless set,
            // or a reply held for that query.
            if (value.length == 1) {
                byte[] version = versions.getOrDefault((int) value[0], new byte[]{1, 0});
                byte[] held = heldReplies.remove((int) value[0]);
                value = held != null ? held : new byte[]{value[0], version[1], version[0]};
            }
            return super.setValue(value);
        }
    };
    private BluetoothGatt gatt;

    /** A band named "Mudra Band" with both services. */
    public MudraBand(String address) {
        this(address, "Mudra Band", true);
    }

    public MudraBand(String address, String name, boolean hasDataService) {
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setCreatedBond(true);
        snc = notifyingCharacteristic(SNC);
        imu = notifyingCharacteristic(IMU);
        battery = notifyingCharacteristic(BATTERY_LEVEL);
        // The answer to no query (id 1 names no version): a band's config is never empty.
        config.setValue(new byte[]{1, 0, 0});
        if (hasDataService)
            services.add(service(DATA_SERVICE, snc, imu, config));
        services.add(service(BATTERY_SERVICE, battery));
        shadowDevice.setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services)
                shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : notifying)
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    private BluetoothGattCharacteristic notifyingCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifying.add(characteristic);
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    /** Advertises, for the scans that start from now on. */
    public void advertise(boolean connectable) {
        ScanResult result = new ScanResult(device, connectable ? 0x11 : 0x10, 1, 0, ScanResult.SID_NOT_PRESENT,
                ScanResult.TX_POWER_NOT_PRESENT, -50, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, null,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** The version that the query with this id is answered with. */
    public void setVersion(int id, int major, int minor) {
        versions.put(id, new byte[]{(byte) major, (byte) minor});
    }

    /** The next query with this id is answered with this reply, as a band not yet ready would. */
    public void holdConfigReply(int id, byte... reply) {
        heldReplies.put(id, reply);
    }

    public void sendSnc(byte... samples) {
        send(snc, samples);
    }

    public void sendImu(byte... samples) {
        send(imu, samples);
    }

    public void sendBattery(int level) {
        send(battery, new byte[]{(byte) level});
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] switchedOn = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
        if (gatt == null || !Arrays.equals(switchedOn, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            return;
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The band goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
