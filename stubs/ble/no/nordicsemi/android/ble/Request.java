/*
 * Each factory fills only the fields its Type uses and leaves the others null or zero: number
 * carries the connection priority or MTU, while characteristic and value carry the target and
 * written bytes.
 */
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Stand-in for the 1.x interface of Nordic's BLE library (stubs/, see README): one GATT
 * operation, run by {@link BleManager} after the one before it has called back.
 */
public final class Request {
    enum Type {CONNECTION_PRIORITY, MTU, WRITE, READ, ENABLE_NOTIFICATIONS}

    final Type type;
    final BluetoothGattCharacteristic characteristic;
    final byte[] value;
    final int number;

    private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value, int number) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = value;
        this.number = number;
    }

    public static Request newConnectionPriorityRequest(int priority) {
        return new Request(Type.CONNECTION_PRIORITY, null, null, priority);
    }

    public static Request newMtuRequest(int mtu) {
        return new Request(Type.MTU, null, null, mtu);
    }

    public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
        return new Request(Type.WRITE, characteristic, value, 0);
    }

    public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(Type.READ, characteristic, null, 0);
    }

    public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null, 0);
    }
}
