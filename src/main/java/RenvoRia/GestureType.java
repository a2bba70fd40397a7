/*
 * Ordinals go to Mudra and index values() for incoming gesture codes; the order matters.
 */
package RenvoRia;

public enum GestureType {
    None,
    Thumb,
    Index,
    Tap,
    DoubleTap,
}
