/*
 * Connects an app to one BLE wearable whose advertised name contains "mudra", and relays its
 * sensor data between the Bluetooth layer and a native processing library. Static methods scan for
 * such devices or list bonded ones; the scan state is static and shared by all instances. The
 * constructor stops any scan, initialises the native library with the app's assets, then connects
 * and pairs through MudraBleManager. Raw IMU and SNC packets reach the BleCallbacks methods, go to
 * native code, and come back through the on...Ready methods to whichever listener the app
 * registered. Each setOn... method stores a listener and tells native code, keyed by the
 * FunctionType ordinal, whether that stream is wanted.
 */
package RenvoRia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class Mudra implements BleCallbacks {

    /**
     * Holds one batch of filtered scan results. It is cleared at the start of each batch and the
     * same list object is handed to the listener every time, so a listener that keeps the
     * reference sees its contents replaced.
     */
    private static ArrayList<ScanResult> resultsArray = new ArrayList<>();
    private static OnDeviceDiscovered mOnDeviceDiscoveredCallback;
    private static final String LOG_TAG = "MudraSDK";
    private static final String MUDRA_DEVICE_NAME = "mudra";
    /**
     * Kept so stopScan can pass the very instance that startScan received; it is null until scan
     * has run once.
     */
    private static ScanCallback scanCallback;

    private OnImuAccNormReady mOnImuAccNormCallback;
    private OnImuQuaternionReady mOnImuQuaternionCallback;
    private OnSncReady mOnSncCallback;
    private OnGestureReady mOnGestureCallback;
    private OnTensorFlowDataReady mOnTensorFlowCallback;
    private OnFingertipPressureReady mOnFingertipPressureCallback;
    private OnAirMousePositionChanged mOnAirMousePositionChangedCallback;
    private OnDeviceStatusChanged mOnDeviceStatusChanged;
    private OnBatteryLevelChanged mOnBatteryLevelChanged;
    private MudraBleManager mudraBleManager;

    private Context mContext;
    private BluetoothDevice bluetoothDevice;
    private boolean mIsConnected = false;
    private String mName;
    /**
     * Stays 0 until the BLE manager reports a level through onBatteryLevelChanged.
     */
    private int mBatteryLevel = 0;
    private Calibration mCalibration;

    static {
        // Runs when the class loads, so the library is present before any native method below can
        // be called.
        System.loadLibrary("MudraAndroid");
    }

    public Mudra(Context context, BluetoothDevice bluetoothDevice) {

        // Any running scan is stopped before connecting; when no scan has ever run, stopScan
        // catches the resulting exception.
        Mudra.stopScan();

        mContext = context;
        this.bluetoothDevice = bluetoothDevice;

        // The native side is initialised before MudraBleManager is created, so no samples from
        // this manager can reach handleImu or handleSnc earlier.
        initLib(mContext.getAssets(), mContext);

        mudraBleManager = new MudraBleManager(context, this);
        mudraBleManager.connect(bluetoothDevice);
        mudraBleManager.pairDevice(bluetoothDevice);
        // Keeps the last five characters of the MAC address, e.g. "AA:BB:CC:DD:EE:FF" has length
        // 17, substring(12) gives "EE:FF".
        mName = bluetoothDevice.getAddress().substring(bluetoothDevice.getAddress().length() - 5);


        // Calibration gets this instance; calibration results from native code reach it through
        // onCalibrationReady.
        mCalibration = new Calibration(mContext, this);
    }


    @Override
    public void handleIMU(byte[] samples) {
        // Raw bytes go straight to native code; any processed output returns through the
        // on...Ready methods that have been enabled with setCallBack.
        handleImu(samples);
    }

    @Override
    public void handleSNC(byte[] samples) {
        handleSnc(samples);
    }

    @Override
    public void onBatteryLevelChanged(int batteryLevel) {
        // Cached first so getBatteryLevel reflects the report even when no listener is set.
        mBatteryLevel = batteryLevel;
        if (mOnBatteryLevelChanged != null)
            mOnBatteryLevelChanged.run(batteryLevel);
    }

    @Override
    public void onStatusChanged(boolean isConnected) {
        // Cached for isConnected before the optional listener is notified.
        mIsConnected = isConnected;
        if (mOnDeviceStatusChanged != null)
            mOnDeviceStatusChanged.run(isConnected);
    }

    // Event when Snc data is ready on C++ side
    public void onSncDataReady(float[] rawData) {
        if (mOnSncCallback != null)
            mOnSncCallback.run(rawData);
    }

    // Event when IMU Data ready on C++ side
    public void onImuAccNormDataReady(float[] processInfAccelerationL) {
        if (mOnImuAccNormCallback != null)
            mOnImuAccNormCallback.run(processInfAccelerationL);
    }

    // Event when IMU Data ready on C++ side
    public void onImuQuaternionDataReady(float[] processInfQuaternionL) {
        if (mOnImuQuaternionCallback != null)
            mOnImuQuaternionCallback.run(processInfQuaternionL);
    }

    // Event when TF Data ready on C++ side
    public void onTensorFlowDataReady(float[] tensorFlowData) {
        if (mOnTensorFlowCallback != null)
            mOnTensorFlowCallback.run(tensorFlowData);
    }

    // Event when Gesture ready on C++ side
    public void onGestureReady(int gestureState) {
        // gestureState is used as an index into GestureType.values(), so native numbering must
        // follow the enum's declaration order; a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        if (mOnGestureCallback != null)
            mOnGestureCallback.run(GestureType.values()[gestureState]);
    }


    // Event when proportional ready on C++ side
    void onProportionalReady(float value) {
        // Feeds the fingertip-pressure listener, which setOnFingertipPressureReady registers with
        // native code under the OnProportionalReady id.
        if (mOnFingertipPressureCallback != null)
            mOnFingertipPressureCallback.run(value);
    }


    // Event when airMousePosition ready on C++ side
    public void onAirMousePositionChanged(float[] data) {
        if (mOnAirMousePositionChangedCallback != null)
            mOnAirMousePositionChangedCallback.run(data);
    }


    public void onCalibrationReady(int gestureType, float[] calibrationData, int dataSize, float[] embeddedData) {
        // gestureType is converted to the enum for the embedding step but passed as the raw int
        // for the calibration data; the embedding is configured first.
        mCalibration.onEmbeddingReadyConfigure(GestureType.values()[gestureType], embeddedData);
        mCalibration.onCalibrationReadyConfigure(gestureType, calibrationData, dataSize);
    }


    public void setLicense(Feature feature, String licenseText){
        // The enum ordinal is the id the native side sees, so reordering Feature changes which
        // feature a license applies to.
        setLicense(feature.ordinal(), licenseText);
    }

    public boolean hasLicense(Feature feature) {
        return hasLicense(feature.ordinal());
    }

    public void setOnSncReady(OnSncReady onSncCallback) {
        mOnSncCallback = onSncCallback;
        // Passing null both clears the listener and tells native code to stop producing this
        // stream; a non-null listener enables it.
        setCallBack(FunctionType.OnSNCReady.ordinal(), onSncCallback != null);
    }

    public void setOnTensorFlowDataReady(OnTensorFlowDataReady onTensorFlowDataReady) {
        mOnTensorFlowCallback = onTensorFlowDataReady;
        setCallBack(FunctionType.OnTensorFlowDataReady.ordinal(), onTensorFlowDataReady != null);
    }

    public OnTensorFlowDataReady getOnTensorFlowDataReady() {
        return mOnTensorFlowCallback;
    }

    public OnSncReady getOnSncCallback() {
        return mOnSncCallback;
    }

    public void setOnImuAccNormReady(OnImuAccNormReady onImuAccNormCallback) {
        mOnImuAccNormCallback = onImuAccNormCallback;
        setCallBack(FunctionType.OnImuAccNormDataReady.ordinal(), onImuAccNormCallback != null);
    }

    public void setOnAirMousePositionChanged(OnAirMousePositionChanged onAirMousePositionChanged) {
        mOnAirMousePositionChangedCallback = onAirMousePositionChanged;
        setCallBack(FunctionType.OnAirMousePositionChanged.ordinal(), onAirMousePositionChanged != null);
    }

    public void setOnImuQuaternionReady(OnImuQuaternionReady onImuQuaternionCallback) {
        mOnImuQuaternionCallback = onImuQuaternionCallback;
        setCallBack(FunctionType.OnImuQuaternionDataReady.ordinal(), onImuQuaternionCallback != null);
    }

    public OnImuQuaternionReady getOnImuQuaternionCallback() {
        return mOnImuQuaternionCallback;
    }

    public void setOnGestureReady(OnGestureReady onGestureCallback) {
        mOnGestureCallback = onGestureCallback;
        setCallBack(FunctionType.OnGestureReady.ordinal(), onGestureCallback != null);
    }

    public OnGestureReady getOnGestureCallback() {
        return mOnGestureCallback;
    }

    public void setOnFingertipPressureReady(OnFingertipPressureReady onFingertipPressureCallback) {
        mOnFingertipPressureCallback = onFingertipPressureCallback;
        // Fingertip pressure uses the OnProportionalReady id, matching the native
        // onProportionalReady event.
        setCallBack(FunctionType.OnProportionalReady.ordinal(), onFingertipPressureCallback != null);
    }

    public OnFingertipPressureReady getOnfingertipPressureCallback() {
        return mOnFingertipPressureCallback;
    }

    public void setOnDeviceStatusChanged(OnDeviceStatusChanged onDeviceStatusChanged) {
        // Status and battery events come from MudraBleManager, not native code, so no setCallBack
        // flag is needed here.
        mOnDeviceStatusChanged = onDeviceStatusChanged;
    }

    public void setOnBatteryLevelChanged(OnBatteryLevelChanged onBatteryLevelChanged) {
        mOnBatteryLevelChanged = onBatteryLevelChanged;
    }

    public static void onDeviceDiscovered(ArrayList<ScanResult> scanResults) {
        // Uses the listener installed by the most recent scan; it must have been set before this
        // is called.
        mOnDeviceDiscoveredCallback.run(scanResults);
    }


    /**
     * Start scanning for Mudra devices. Found devices are reported in batches to the given callback.
     *
     */
    public static void scan(OnDeviceDiscovered onDeviceDiscoveredCallback) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no default adapter the method returns without starting a scan or calling the
        // listener.
        if (bluetoothAdapter == null) {
            Log.d(LOG_TAG, "Turn on bluetooth on your device.");
            return;
        }
        // A scan still running is stopped, and results from a previous scan are discarded, before
        // the new callback is installed.
        if (scanCallback != null)
            stopScan();
        resultsArray.clear();
        mOnDeviceDiscoveredCallback = onDeviceDiscoveredCallback;

        scanCallback = new ScanCallback() {
            public void onBatchScanResults(List<ScanResult> results) {
                // Each batch replaces the previous contents, so the listener sees only the devices
                // reported in the latest period.
                resultsArray.clear();

                if (results.size() > 0) {
                    for (ScanResult result : results) {
                        // Keeps only connectable devices whose name matches isMudraDevice; other
                        // advertisers are dropped here, not by the scan filter.
                        if (isMudraDevice(result.getDevice()) && result.isConnectable()) {
                            resultsArray.add(result);
                        }
                    }
                }

                // Called once per batch even when nothing matched, giving the listener an empty
                // list.
                mOnDeviceDiscoveredCallback.run(resultsArray);
            }

            // With a report delay set, results arrive through onBatchScanResults; single results
            // and scan failures are ignored here.
            public void onScanResult(int callbackType, ScanResult result) {
            }

            public void onScanFailed(int errorCode) {
            }
        };

        // A 1000 ms report delay batches results roughly once per second; hardware batching is
        // turned off and non-legacy scanning is allowed so extended advertisements can also be
        // reported.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000L)
                .setUseHardwareBatchingIfSupported(false).build();
        List<ScanFilter> filters = new ArrayList<>();
        // A single empty filter matches every device; name filtering happens in the callback.
        filters.add(new ScanFilter.Builder().build());
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
    }

    public static void stopScan() {
        // Before any scan, scanCallback is null and the scanner throws; the exception is caught
        // and only a message is printed.
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        } catch (Exception e) {
            System.out.println("You must start scanning before stopping");
        }
    }

    public void disconnect() {
        mudraBleManager.disconnect();
    }

    public void close() {
        mudraBleManager.close();
    }

    public void readFirmware() {
        mudraBleManager.readFirmware();
    }

    public static ArrayList<BluetoothDevice> getPairedDevices(Context context) {
        // Returns an empty list when the Bluetooth service is absent or any exception occurs while
        // reading bonded devices.
        ArrayList<BluetoothDevice> results = new ArrayList<>();

        try {
            BluetoothManager bluetoothService = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothService != null) {
                BluetoothAdapter btAdapter = bluetoothService.getAdapter();
                for (BluetoothDevice bt : btAdapter.getBondedDevices()) {
                    // String.valueOf turns a null device name into the text "null" instead of
                    // throwing.
                    Log.d("Bluetooth device paired", String.valueOf(bt.getName()));

                    if (isMudraDevice(bt)) {
                        results.add(bt);
                    }
                }
            }
        } catch (Exception e) {

        }

        return results;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    private static boolean isMudraDevice(BluetoothDevice bluetoothDevice) {
        // Case-insensitive substring match, e.g. "MUDRA-01" and "my mudra" both match; a device
        // with no name never matches.
        return bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase().contains(MUDRA_DEVICE_NAME);
    }

    public static void requestAccessLocationPermissions(Context context) {
        // The context must be an Activity or this cast throws ClassCastException; the request is
        // posted to the UI thread with request code 1.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public static Mudra autoConnectPaired(Context context) {
        ArrayList<BluetoothDevice>  pairedBluetoothDevices = getPairedDevices(context);

        if (pairedBluetoothDevices.size() > 0){
            // Picks the first matching device in the bonded set's iteration order and connects to
            // it immediately through the constructor; returns null when none is bonded.
            return new Mudra(context, pairedBluetoothDevices.get(0));
        }else{
            Log.i(LOG_TAG, "Could not connect. No paired devices.");
        }

        return null;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // Overrides the address-derived name set in the constructor.
        this.mName = name;
    }

    public Calibration getCalibration() {
        return mCalibration;
    }

    /**
     * The enum ordinal is the level the native side receives.
     */
    public void setLoggingSeverity(LoggingSeverity severity) { setLoggingSeverity(severity.ordinal());}
    public String getFirmwareVersion() {
        return mudraBleManager.getFirmwareVersion();
    }

    public String getSoftDeviceVersion() {
        return mudraBleManager.getSoftDeviceVersion();
    }

    public String getmNordicSdkVersion() {
        return mudraBleManager.getmNordicSdkVersion();
    }

    public String getHardwareVersion() {
        return mudraBleManager.getHardwareVersion();
    }

    public interface OnGestureReady {
        void run(GestureType gestureType);
    }

    public interface OnTensorFlowDataReady {
        void run(float[] tensorFlowData);
    }

    public interface OnSncReady {
        void run(float[] rawData);
    }

    public interface OnImuAccNormReady {
        void run(float[] processInfAccelerationL);
    }

    public interface OnImuQuaternionReady {
        void run(float[] processInfQuaternionL);
    }


    public interface OnFingertipPressureReady {
        void run(float value);
    }

    public interface OnAirMousePositionChanged {
        void run(float[] position);
    }

    public interface OnDeviceDiscovered {
        void run(ArrayList<ScanResult> scanResults);
    }

    public interface OnDeviceStatusChanged {
        void run(boolean status);
    }


    public interface OnBatteryLevelChanged {
        void run(int batteryLevel);
    }


    /**
     * Implemented in the MudraAndroid library; the private int-based methods are reached through
     * the enum-based public wrappers above.
     */
    private native void initLib(AssetManager assetManager, Context context);
    private native void setLicense(int feature, String text);
    private native boolean hasLicense(int feature);
    private native void handleImu(byte[] samples);
    private native void handleSnc(byte[] samples);

    /**
     * callBackID is a FunctionType ordinal; the flag switches that native output stream on or off.
     */
    public native void setCallBack(int callBackID, boolean isCallBackActive);
    public native void setHand(int isRightHand);
    public native float[] getProportionalCalibration();
    public native float setCalibration(int proportionalCalibrationMode, float[] calibrationSetting);
    public native void setProportionalCalibration(float minAngle, float maxAngle);
    public native void setProportionalCalibrationMode(int calibrationID);

    public native void setIsCalibrationReady(boolean isCalibrationReady);
    public native void calibrateGesture(int gestureType);
    public native void setAirMouseScreenSize(int width, int height);

    private native void setLoggingSeverity(int loggingLevel);
}
