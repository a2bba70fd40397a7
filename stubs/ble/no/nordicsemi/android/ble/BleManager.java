/*
 * Requests wait in mRequests and run one at a time. mBusy marks the one in flight until its GATT
 * callback calls onRequestDone, and a request that cannot start is skipped. After a successful
 * discovery with the required service, the initGatt requests are queued, and onDeviceReady fires
 * when that queue first empties. mUserDisconnected, set by disconnect, decides whether a drop is
 * reported as a disconnection or a link loss, and any drop clears the queue.
 */
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Stand-in for the 1.x interface of Nordic's BLE library, which Maven Central does not serve
 * (stubs/, see README). Only the members that MudraBleManager calls or overrides, working on
 * android.bluetooth: it connects, discovers the services, runs the requests of {@code initGatt}
 * and later reads and writes one at a time, and reports the device's state to the callbacks.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final Deque<Request> mRequests = new LinkedList<>();
    private BluetoothDevice mBluetoothDevice;
    private boolean mConnected, mUserDisconnected, mBusy, mInitializing;
    protected BluetoothGatt mBluetoothGatt;
    private E mCallbacks;

    public BleManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    protected boolean shouldAutoConnect() {
        return false;
    }

    public void connect(BluetoothDevice device) {
        mBluetoothDevice = device;
        mUserDisconnected = false;
        mCallbacks.onDeviceConnecting(device);
        mBluetoothGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback(), BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        mUserDisconnected = true;
        if (mConnected) {
            mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnected = mBusy = mInitializing = false;
        mRequests.clear();
    }

    /** Asks the device this manager connects to to bond. */
    public boolean createBond() {
        return mBluetoothDevice != null && mBluetoothDevice.createBond();
    }

    protected void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        mRequests.add(Request.newWriteRequest(characteristic, value));
        nextRequest(false);
    }

    protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        mRequests.add(Request.newReadRequest(characteristic));
        nextRequest(false);
    }

    /**
     * Runs the queued requests from the head, each once the one before has called back.
     * A request that can't be run (its characteristic is missing, say) is passed over.
     */
    private void nextRequest(boolean runningOneDone) {
        if (runningOneDone)
            mBusy = false;
        while (!mBusy) {
            Request request = mRequests.poll();
            if (request == null) {
                if (mInitializing) {
                    mInitializing = false;
                    mCallbacks.onDeviceReady(mBluetoothDevice);
                }
                return;
            }
            mBusy = true;
            if (!execute(request))
                mBusy = false;
        }
    }

    /** Returns whether the request was started and will call back. */
    private boolean execute(Request request) {
        BluetoothGattCharacteristic characteristic = request.characteristic;
        switch (request.type) {
            case CONNECTION_PRIORITY:
                mBluetoothGatt.requestConnectionPriority(request.number);
                return false;
            case MTU:
                return mBluetoothGatt.requestMtu(request.number);
            case WRITE:
                return characteristic != null && characteristic.setValue(request.value)
                        && mBluetoothGatt.writeCharacteristic(characteristic);
            case READ:
                return characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
            default:
                if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, true))
                    return false;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                return descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void onRequestDone(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS)
            mCallbacks.onError(gatt.getDevice(), "GATT request failed", status);
        nextRequest(true);
    }

    /** The GATT callback of the connection, with the hooks that a manager overrides. */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** The requests to run once the services are discovered, taken from the head. */
        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        /** The connection was closed by {@link BleManager#disconnect()}. */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onMtuChanged(int mtu) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            if (status != BluetoothGatt.GATT_SUCCESS)
                mCallbacks.onError(device, "Connection state change failed", status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mCallbacks.onDeviceConnected(device);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnected) {
                mConnected = mBusy = mInitializing = false;
                mRequests.clear();
                if (mUserDisconnected) {
                    mCallbacks.onDeviceDisconnected(device);
                    onDeviceDisconnected();
                } else {
                    mCallbacks.onLinklossOccur(device);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Service discovery failed", status);
            } else if (isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(gatt.getDevice(), false);
                mInitializing = true;
                mRequests.addAll(initGatt(gatt));
                nextRequest(false);
            } else {
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                onCharacteristicRead(gatt, characteristic);
            onRequestDone(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                onCharacteristicWrite(gatt, characteristic);
            onRequestDone(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onRequestDone(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                onMtuChanged(mtu);
            onRequestDone(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicNotified(gatt, characteristic);
        }
    }
}
