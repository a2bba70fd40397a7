/*
 * Callback kinds; Calibration passes the OnCalibrationReady ordinal to Mudra, so the order
 * matters.
 */
package RenvoRia;

public enum FunctionType {
    OnSNCReady,
    OnImuAccNormDataReady,
    OnImuQuaternionDataReady,
    OnGestureReady,
    OnProportionalReady,
    OnCalibrationReady,
    OnAirMousePositionChanged,
    OnTensorFlowDataReady,
}
