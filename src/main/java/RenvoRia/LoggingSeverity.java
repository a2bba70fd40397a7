/*
 * Six logging severity levels, in order from ExtraDebug through Fatal.
 */
package RenvoRia;

public enum LoggingSeverity {
    ExtraDebug,
    Debug,
    Info,
    Warning,
    Error,
    Fatal
}
