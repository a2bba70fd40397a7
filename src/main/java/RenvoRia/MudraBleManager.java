/*
 * Connects to a BLE device through the library's BleManager, finds a data service and a battery
 * service, and forwards their notifications to a BleCallbacks listener. When a connection is set
 * up, initGatt builds a request queue. The queue turns on three notifications and asks for four
 * version numbers through one config characteristic. It also sets the MTU and the connection
 * priority. onCharacteristicRead decodes each version reply into a string field that the getters
 * return, and initGatt builds its requests from the characteristic fields that
 * isRequiredServiceSupported fills. Connection state reaches the listener's onStatusChanged from
 * both callback objects.
 */
package RenvoRia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.Request;

/**
 * Manages BLE communication
 * <p>
 * Gets the SNC and IMU characteristics from the device and provides methods to communicate with the Mudra device,
 * and handles the data from it.
 */
public class MudraBleManager extends BleManager<BleManagerCallbacks> {
    public static final String BLE_MUDRA_ERROR_TAG = "Ble Mudra Error";
    private static final UUID DATA_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID SNC_CHARACT_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID IMU_CHARACT_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_CHARACT_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * Read each time initGatt builds its queue, so a new value takes effect on the next connection
     * setup; it is public and not final.
     */
    public static int DEVICE_REQUESTED_MTU = 247;
    /**
     * Set only in isRequiredServiceSupported; onCharacteristicNotified matches incoming
     * characteristics against these by reference, not by UUID.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristicSNC, mNotifyCharacteristicIMU, mConfigCharacteristic, mNotifyCharacteristicBattery;
    /**
     * Receives status, sensor data and battery level; it is used without a null check.
     */
    private BleCallbacks mBleCallbacks;

    /**
     * A constructor.
     * Set the given BleCallbacks to handle the communication
     *
     * @param context        - the app context
     * @param bleCallbacks   - receives the device status and data
     */
    public MudraBleManager(@NonNull final Context context, final BleCallbacks bleCallbacks) {
        super(context);
        // bleManagerCallbacks has a field initializer, and field initializers run right after
        // super(context) returns, so the field is already set at this call.
        setGattCallbacks(bleManagerCallbacks);
        this.mBleCallbacks = bleCallbacks;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    protected void readFirmware() {
        // This replays the services-discovered step on the current connection, as a successful
        // discovery.
        mGattCallback.onServicesDiscovered(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS);
    }

    public void pairDevice(BluetoothDevice device) {
        // The device argument is used only for this check against the default adapter's bonded
        // set; createBond itself is called with no argument.
        if (!BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(device)) {
            createBond();
        }
    }

    private void readDeviceInfo(BluetoothGattCharacteristic characteristic, byte[] data) {
        // The query byte is written and then the same characteristic is read, so the reply arrives
        // in onCharacteristicRead. That method calls this again when a reply is rejected, so the
        // query repeats until an accepted reply comes back.
        writeCharacteristic(characteristic, data);
        readCharacteristic(characteristic);
    }

    /**
     * The manager's callbacks
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected void onMtuChanged(int mtu) {
            super.onMtuChanged(mtu);
            Log.d("Mtu was changed to", String.valueOf(mtu));
        }

        @Override
        protected Deque<Request> initGatt(BluetoothGatt gatt) {
            // push inserts at the head of the list, so the returned deque runs opposite to the
            // order written here. Taken from the head, the three notification enables come first.
            // Then come Hardware, NordicSdk, SoftDevice and Firmware, each as a write followed by
            // its read. The MTU request and the connection priority come last.
            LinkedList<Request> requests = new LinkedList<>();
            requests.push(Request.newConnectionPriorityRequest(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
            requests.push(Request.newMtuRequest(DEVICE_REQUESTED_MTU));

            // Each version is queried by writing its one-byte id to the config characteristic and
            // then reading the reply from the same characteristic, so each read is pushed before
            // its write.
            requests.push(Request.newReadRequest(mConfigCharacteristic));
            requests.push(Request.newWriteRequest(mConfigCharacteristic, ReadType.Firmware.bytes));
            requests.push(Request.newReadRequest(mConfigCharacteristic));
            requests.push(Request.newWriteRequest(mConfigCharacteristic, ReadType.SoftDevice.bytes));
            requests.push(Request.newReadRequest(mConfigCharacteristic));
            requests.push(Request.newWriteRequest(mConfigCharacteristic, ReadType.NordicSdk.bytes));
            requests.push(Request.newReadRequest(mConfigCharacteristic));
            requests.push(Request.newWriteRequest(mConfigCharacteristic, ReadType.Hardware.bytes));

            // Pushed last, so these sit at the head of the deque and are requested before any
            // version query or MTU change.
            requests.push(Request.newEnableNotificationsRequest(mNotifyCharacteristicBattery));
            requests.push(Request.newEnableNotificationsRequest(mNotifyCharacteristicSNC));
            requests.push(Request.newEnableNotificationsRequest(mNotifyCharacteristicIMU));

            return requests;
        }

        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // The data characteristics are looked up only when this service exists; otherwise the
            // fields keep whatever they held before.
            final BluetoothGattService dataService = gatt.getService(DATA_SERVICE_UUID);
            if (dataService != null) {
                mNotifyCharacteristicSNC = dataService.getCharacteristic(SNC_CHARACT_UUID);
                mNotifyCharacteristicIMU = dataService.getCharacteristic(IMU_CHARACT_UUID);
                mConfigCharacteristic = dataService.getCharacteristic(CONFIG_CHARACT_UUID);
            }
            final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            if (batteryService != null) {
                mNotifyCharacteristicBattery = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
            }
            // Returns true whether or not either service is present, so no device is rejected
            // here.
            return true;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Reports the drop to the listener; bleManagerCallbacks also reports false from
            // onDeviceDisconnected and onLinklossOccur.
            mBleCallbacks.onStatusChanged(false);
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            final byte[] result = characteristic.getValue();

            // The first byte of every config reply names which version it answers, so one
            // characteristic serves four queries. An empty reply names none and is passed over.
            if (result == null || result.length == 0)
                return;
            // result[0] is a signed byte widened to int and compared with the ReadType ids 0, 2, 3
            // and 4; any other first byte is ignored.
            int type = result[0];
            if (type == ReadType.Firmware.id) {
                // A full reply is three bytes: the id, then two version bytes. For example, the
                // firmware reply {0, 7, 1} is accepted and getVersion turns it into "1.7".
                if (result.length == ReadType.BYTES_SIZE) {
                    String firmwareVersion = getVersion(result);
                    // A well-formed firmware reply of {0, 0, 0} gives "0.0", and that is handled
                    // like a short reply. The query is written and read again, and
                    // mFirmwareVersion stays unchanged. Only firmware has this check.
                    if (firmwareVersion.equals("0.0"))
                        readDeviceInfo(characteristic, ReadType.Firmware.bytes);
                    else
                        mFirmwareVersion = firmwareVersion;
                } else
                    readDeviceInfo(characteristic, ReadType.Firmware.bytes);
            } else if (type == ReadType.SoftDevice.id) {
                // The other types keep any three-byte reply, "0.0" included; only a wrong length
                // sends the query again.
                if (result.length == ReadType.BYTES_SIZE)
                    mSoftDeviceVersion = getVersion(result);
                else
                    readDeviceInfo(characteristic, ReadType.SoftDevice.bytes);

            } else if (type == ReadType.NordicSdk.id) {
                if (result.length == ReadType.BYTES_SIZE)
                    mNordicSdkVersion = getVersion(result);
                else
                    readDeviceInfo(characteristic, ReadType.NordicSdk.bytes);

            } else if (type == ReadType.Hardware.id) {
                if (result.length == ReadType.BYTES_SIZE)
                    mHardwareVersion = getVersion(result);
                else
                    readDeviceInfo(characteristic, ReadType.Hardware.bytes);

            }

        }

        // Write completions need no handling here; the answer to each query is taken from the read
        // that follows it.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
            // The arrays are passed to the listener unchanged, and a null value is dropped.
            if (characteristic == mNotifyCharacteristicIMU) {
                final byte[] result = characteristic.getValue();
                if (result != null) {
                    mBleCallbacks.handleIMU(result);
                }

            } else if (characteristic == mNotifyCharacteristicSNC) {
                final byte[] result = characteristic.getValue();
                if (result != null) {
                    mBleCallbacks.handleSNC(result);
                }
            } else if (characteristic == mNotifyCharacteristicBattery) {
                final byte[] result = characteristic.getValue();
                if (result != null) {
                    // Only the first byte is passed on as the battery level.
                    mBleCallbacks.onBatteryLevelChanged(result[0]);
                }
            }
        }

    };

    /**
     * Receives the library's lifecycle events. Most of these only log the device address.
     * onDeviceConnected, onDeviceDisconnected and onLinklossOccur also update the listener's
     * status.
     */
    BleManagerCallbacks bleManagerCallbacks = new BleManagerCallbacks() {

        @Override
        public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
            // Returning false keeps the library from enabling its own battery notifications;
            // initGatt enables the battery characteristic instead, and its values arrive through
            // onCharacteristicNotified.
            return false;
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            Log.d("MudraBleManager - onDeviceConnecting ", "device: " + device.getAddress());
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.d("MudraBleManager - onDeviceConnected ", "device: " + device.getAddress());
            // The only place that reports true to the listener.
            mBleCallbacks.onStatusChanged(true);
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
            Log.d("MudraBleManager - onDeviceDisconnecting ", "device: " + device.getAddress());
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            Log.d("MudraBleManager - onDeviceDisconnected ", "device: " + device.getAddress());
            mBleCallbacks.onStatusChanged(false);
        }

        @Override
        public void onLinklossOccur(BluetoothDevice device) {
            Log.d("MudraBleManager - onLinklossOccur ", "device: " + device.getAddress());
            mBleCallbacks.onStatusChanged(false);
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
            Log.d("MudraBleManager - onServicesDiscovered - optionalServicesFound: " +
                    optionalServicesFound, "device: " + device.getAddress());
        }

        @Override
        public void onDeviceReady(BluetoothDevice device) {
            Log.d("MudraBleManager -  ", "onDeviceReady: " + device.getAddress());
        }

        @Override
        public void onBatteryValueReceived(BluetoothDevice device, int value) {
            Log.d("MudraBleManager - onBatteryValueReceived ", "value: " + value);
        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {
            Log.d("MudraBleManager - onBondingRequired ", "Bonding Required for: " + device.getAddress());
        }

        @Override
        public void onBonded(BluetoothDevice device) {
            Log.d("MudraBleManager - onBonded ", "Bonded: " + device.getAddress());
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            Log.d("MudraBleManager - onError - error code: " + errorCode + " - ", device.getAddress() + " - message : " + message);
        }

        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {
            Log.d("MudraBleManager - onDeviceNotSupported ", "device: " + device.getAddress());
        }
    };

    /**
     * Each constant pairs the first byte expected in a config reply (id) with the one-byte query
     * written to ask for it; id 1 is not used. Both fields are public and not final.
     */
    enum ReadType {
        Firmware(0, new byte[]{0}), SoftDevice(2, new byte[]{2}), NordicSdk(3, new byte[]{3}), Hardware(4, new byte[]{4});
        public int id;
        public byte[] bytes;
        /**
         * Length of a full version reply, checked in onCharacteristicRead before a version is
         * stored.
         */
        public static final int BYTES_SIZE = 3;

        ReadType(int id, byte[] bytes) {
            this.id = id;
            this.bytes = bytes;
        }
    }

    private String getVersion(byte[] bytes) {
        // The third byte goes before the dot and the second after it, so {2, 4, 3} gives "3.4";
        // byte 0 is the type id and is left out.
        return bytes[2] + "." + bytes[1];
    }


    /**
     * Stays empty until a three-byte firmware reply other than "0.0" arrives; the other version
     * fields stay empty until any three-byte reply of their own type arrives.
     */
    private String mFirmwareVersion = "";

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    private String mSoftDeviceVersion = "";

    public String getSoftDeviceVersion() {
        return mSoftDeviceVersion;
    }

    private String mNordicSdkVersion = "";

    public String getmNordicSdkVersion() {
        return mNordicSdkVersion;
    }

    private String mHardwareVersion = "";

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    @Override
    protected boolean shouldAutoConnect() {
        // Returning true asks the library to connect with auto-connect rather than a direct
        // connection.
        return true;
    }
}
