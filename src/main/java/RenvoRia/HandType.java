/*
 * Calibration sends the ordinal to Mudra, so Left is 0 and Right is 1.
 */
package RenvoRia;

public enum HandType {
    Left,
    Right
}
