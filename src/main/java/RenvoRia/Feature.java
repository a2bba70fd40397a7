/*
 * Three named feature options: raw data, TensorFlow data and double tap.
 */
package RenvoRia;

public enum Feature {
    RawData,
    TensorFlowData,
    DoubleTap,
}
