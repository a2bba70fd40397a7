/*
 * Keys for the SharedPreferences file from which Calibration reads the proportional scale and bias
 * when it is created.
 */
package RenvoRia;

public class Constants {
    public static final String USER_TABLE_SP = "USER_TABLE_SP";
    /**
     * Not used by the library itself.
     */
    public static final String GESTURE_CALIBRATION_TABLE_KEY = "GESTURE_CALIBRATION_TABLE_KEY";
    public static final String PROPORTIONAL_SCALE_KEY = "PROPORTIONAL_SCALE_KEY";
    public static final String PROPORTIONAL_BIAS_KEY = "PROPORTIONAL_BIAS_KEY";
}
