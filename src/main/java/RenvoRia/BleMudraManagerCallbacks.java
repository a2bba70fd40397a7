/*
 * Extends the Nordic BLE library's BleManagerCallbacks without adding any methods.
 */
package RenvoRia;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface BleMudraManagerCallbacks extends BleManagerCallbacks {
}
