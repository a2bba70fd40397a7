/*
 * Listener for IMU and SNC byte payloads, connection status and battery percentage.
 */
package RenvoRia;

public interface BleCallbacks {
    void handleIMU(byte[] data);
    void handleSNC(byte[] data);

    void onStatusChanged(boolean connected);
    void onBatteryLevelChanged(int batteryPercentage);
}
