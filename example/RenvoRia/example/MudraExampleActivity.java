package RenvoRia.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

import RenvoRia.Calibration;
import RenvoRia.Mudra;

/**
 * The library's example: an activity that finds the first band, connects to it, logs what the
 * band reports, and saves and loads back this user's calibration for the right hand.
 */
public class MudraExampleActivity extends Activity {
    static final String TAG = "MudraExample";
    private static final String USER = "example-user";
    private Mudra mMudra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan starts without waiting for the answer to this request.
        Mudra.requestAccessLocationPermissions(this);
        Mudra.scan(results -> {
            // The scan is never stopped and keeps reporting batches. mMudra guards against
            // connecting twice, and empty batches are passed over.
            if (mMudra == null && !results.isEmpty()) {
                Log.i(TAG, "found band " + results.get(0).getDevice().getName());
                // Making a Mudra starts the connection; its status arrives later on the main
                // looper.
                connect(new Mudra(this, results.get(0).getDevice()));
            }
        });
    }

    private void connect(Mudra mudra) {
        // Set before anything is posted, since logVersions reads it.
        mMudra = mudra;
        mudra.setOnDeviceStatusChanged(connected -> {
            Log.i(TAG, (connected ? "connected to " : "disconnected from ") + mudra.getName());
            // The band answers the version queries right after connecting; ask for the firmware
            // version once it has.
            if (connected)
                new Handler(Looper.getMainLooper()).postDelayed(this::logVersions, 1000);
        });
        mudra.setOnBatteryLevelChanged(level -> Log.i(TAG, "battery " + level + "%"));
        mudra.setOnSncReady(samples -> Log.i(TAG, "SNC " + Arrays.toString(samples)));
        mudra.setOnImuAccNormReady(samples -> Log.i(TAG, "IMU acceleration " + Arrays.toString(samples)));
        mudra.setOnImuQuaternionReady(samples -> Log.i(TAG, "IMU quaternion " + Arrays.toString(samples)));

        // Runs before the band has connected. It saves the calibration the new Mudra started with
        // and loads it back; in ExampleTest that is scale 1.0 and bias 0.0.
        Calibration calibration = mudra.getCalibration();
        calibration.saveCalibration(USER, "right");
        boolean loaded = calibration.loadCalibration(USER, "right");
        Log.i(TAG, "right-hand calibration of " + USER + " saved and loaded: " + loaded
                + " (scale " + calibration.getScale() + ", bias " + calibration.getBias() + ")");
    }

    private void logVersions() {
        mMudra.readFirmware();
        Log.i(TAG, "firmware " + mMudra.getFirmwareVersion() + ", soft device " + mMudra.getSoftDeviceVersion()
                + ", Nordic SDK " + mMudra.getmNordicSdkVersion() + ", hardware " + mMudra.getHardwareVersion());
    }
}
