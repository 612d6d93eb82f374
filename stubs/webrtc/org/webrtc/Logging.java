// Plain stand-in for the Android org.webrtc.Logging class; logging setup is a no-op here.
package org.webrtc;

public class Logging {
    public enum Severity {
        LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    public static void enableLogToDebugOutput(Severity severity) {
    }
}
