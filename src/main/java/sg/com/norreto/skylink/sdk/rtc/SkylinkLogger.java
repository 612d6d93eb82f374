/*
 * Sends SDK log lines to Android's Log, gated by two switches: an advanced option, read once and
 * cached in a static field, and the enableLogs flag of the connection's config. With the advanced
 * option on, every level goes through logWithLevel. Otherwise info, warning and error go to the
 * matching Log call only when config logs are enabled, and verbose and debug are dropped.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.util.Log;

final class SkylinkLogger {

    // Boolean to avoid reading 'Advanced' option too much.
    private static Boolean advancedLogEnabled = null;

    /**
     * If no connection instance exists yet, the cache is set to false and stays false until
     * resetAdvancedOptionCache clears it, even after a connection appears.
     */
    static boolean isAdvancedLogEnabled() {
        if (advancedLogEnabled == null) {
            if (SkylinkConnection.hasInstance()) {
                advancedLogEnabled = Utils
                        .getBooleanOption(null, "SdkAdvancedOption)!");
            }
            // Default to false if the option could not be read.
            if (advancedLogEnabled == null) {
                advancedLogEnabled = new Boolean(false);
            }
        }
        return advancedLogEnabled;
    }

    /**
     * Ignores both switches, so user-level lines are always written.
     */
    static void logUser(String tag, String message) {
        logWithLevel(tag, message, "U");
    }

    static void logVerbose(String tag, String message) {
        if (isAdvancedLogEnabled()) {
            logWithLevel(tag, message, "V");
        } else {
            // ignore.
        }
    }

    static void logDebug(String tag, String message) {
        if (isAdvancedLogEnabled()) {
            logWithLevel(tag, message, "D");
        } else {
            // ignore.
        }
    }

    static void logInfo(String tag, String message) {
        if (isAdvancedLogEnabled()) {
            logWithLevel(tag, message, "I");
        } else if (isConfigLogsEnabled()) {
            Log.i(tag, message);
        } else {
            // ignore.
        }
    }

    static void logWarning(String tag, String message) {
        if (isAdvancedLogEnabled()) {
            logWithLevel(tag, message, "W");
        } else if (isConfigLogsEnabled()) {
            Log.w(tag, message);
        } else {
            // ignore.
        }
    }

    static void logError(String tag, String message) {
        if (isAdvancedLogEnabled()) {
            logWithLevel(tag, message, "E");
        } else if (isConfigLogsEnabled()) {
            Log.e(tag, message);
        } else {
            // ignore.
        }
    }

    private static void logWithLevel(String tag, String message, String level) {
        // Always logged at info level, with the actual level in the tag.
        // For example, level "D" and message "hi" give "<SKYLINK><D/>hi</SKYLINK>".
        Log.i(tag, "<SKYLINK><" + level + "/>" + message + "</SKYLINK>");
    }

    /**
     * Returns false when there is no connection instance or its config lookup, made with a null
     * peer, gives null.
     */
    private static boolean isConfigLogsEnabled() {
        if (SkylinkConnection.hasInstance()) {
            SkylinkConnection skylinkConnection = SkylinkConnection
                    .getInstance();
            if (skylinkConnection != null) {
                SkylinkConfig config = skylinkConnection.getConfigForPeer(null);
                if (config != null) {
                    return config.isEnableLogs();
                }
            }
        }
        return false;
    }

    /**
     * Clearing the cache makes the next log call read the advanced option again.
     */
    static void resetAdvancedOptionCache() {
        advancedLogEnabled = null;
    }
}
