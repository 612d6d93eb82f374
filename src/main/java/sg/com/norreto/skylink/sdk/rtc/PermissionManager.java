package sg.com.norreto.skylink.sdk.rtc;

import java.util.concurrent.ConcurrentHashMap;

import sg.com.norreto.skylink.sdk.adapter.OsAdapter;
import sg.com.norreto.skylink.sdk.listener.OsListener;

/**
 * This is class to manage the OsRequest of Permission required by SkylinkSDK.
 * Each permission request is stored together with the actions to run when
 * the permission is granted or denied, keyed by a request id, and the
 * OsListener is asked for the permission.
 */
class PermissionManager {
    // Log tag
    static final String logTag = PermissionManager.class.getName();

    // Variables
    private SkylinkConnection connection;
    /**
     * The id handed to onPermissionRequired is the key under which the stored request can be
     * found.
     */
    ConcurrentHashMap<Integer, PermissionRequest> pendingRequests;

    public PermissionManager(SkylinkConnection connection) {
        this.connection = connection;

        // Initialise variables
        this.pendingRequests = new ConcurrentHashMap<Integer,
                PermissionRequest>();
    }

    /**
     * To accept the details of the Runnable to be called once given
     * permission request is granted/ denied and an associated id.
     * @param infoCode Code of the permission requested (1000 to 1003).
     */
    final void requestPermission(Runnable runGranted, Runnable runDenied,
                    int infoCode) {
        // The request is stored before the listener is called, so a listener that answers at once
        // can already find it by this id.
        final int requestCode = Utils.generateId();

        // Store data
        this.pendingRequests.put(requestCode, new PermissionRequest(runGranted,
                runDenied, infoCode));

        // For a code outside 1000 to 1003 the permission stays an empty string, and the listener
        // is still called with it.
        String permission = "";
        switch (infoCode) {
            case Info.PERM_AUDIO_MIC:
                permission = "android.permission.RECORD_AUDIO";
                break;
            case Info.PERM_VIDEO_CAM:
                permission = "android.permission.CAMERA";
                break;
            case Info.PERM_STORAGE_READ:
                permission = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case Info.PERM_STORAGE_WRITE:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            default:
                break;
        }

        // Call user
        this.getListener().onPermissionRequired(new String[] { permission },
                requestCode, infoCode);
    }

    /**
     * Convenience method to get listener.
     * @return The connection's OsListener, or a new OsAdapter if there is no
     * connection.
     */
    final OsListener getListener() {
        // Without a connection an OsAdapter is returned, so callers can call the listener without
        // a null check.
        return this.connection == null ? new OsAdapter() :
                this.connection.getOsListener();
    }

    /**
     * Storage object equivalent for Runnable pair.
     */
    final class PermissionRequest {
        private Runnable runGranted;
        private Runnable runDenied;
        private int infoCode;

        /**
         * Holds the two actions and the permission code of one request until an answer arrives for
         * its id.
         */
        PermissionRequest(Runnable runGranted, Runnable runDenied, int infoCode)
        {
            this.runGranted = runGranted;
            this.runDenied = runDenied;
            this.infoCode = infoCode;
        }

        public final Runnable getRunGranted() {
            return this.runGranted;
        }

        public final Runnable getRunDenied() {
            return this.runDenied;
        }

        public final int getInfoCode() {
            return this.infoCode;
        }
    }
}
