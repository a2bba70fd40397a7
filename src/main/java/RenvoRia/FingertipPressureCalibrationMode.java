/*
 * Modes whose ordinal Calibration sends to Mudra's proportional calibration mode.
 */
package RenvoRia;

public enum FingertipPressureCalibrationMode {
    None,
    Min,
    Max,
}
