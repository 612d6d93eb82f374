/*
 * Answers the SDK's runtime permission callbacks without asking the user. A permission request
 * gets a granted result, which is passed back through the shared SkylinkConnection so the SDK's
 * permission flow can go on. A request code that the connection does not recognise is written to
 * the error log, and so is any reported denial.
 */
package sg.com.norreto.skylink.sdk.adapter;

import android.content.pm.PackageManager;
import android.util.Log;

import sg.com.norreto.skylink.sdk.listener.OsListener;
import sg.com.norreto.skylink.sdk.rtc.Info;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConnection;

public class OsAdapter implements OsListener {

    // Log tag.
    private static final String logTag = OsAdapter.class.getName();

    /**
     * Read from the singleton when the adapter is built, so replies go to whichever connection
     * exists at that moment.
     */
    private SkylinkConnection connection = SkylinkConnection.getInstance();

    public OsAdapter() { }

    @Override
    public void onPermissionRequired( String[] permissions, int requestCode, int infoCode) {
        // Only the first permission is named, so an empty array throws here before anything is
        // granted.
        String logMessage = "[OsA][onPermReq] SDK requesting permission for " + permissions[0] + ", which is being granted" +
                " by default as App did not set an OsListener. infoCode:" + infoCode +
                " (" + Info.getInfoString(infoCode) + ")";

        // A one-element result marked as granted, paired with the first permission in the shape of
        // an Android permission result.
        final int[] grantResults = new int[]{PackageManager.PERMISSION_GRANTED} ;

        // This returns false only for an unrecognised requestCode, so a recognised request leaves
        // no log entry.
        if ( !connection.processPermissionsResult( requestCode, permissions, grantResults) ) {
            logMessage += "\r\n[ERROR] The SDK should but does not recognise the permission requestCode:" + requestCode + "!";
            Log.e(logTag, logMessage);
        }
    }

    @Override
    public void onPermissionGranted( String[] permissions,  int requestCode, int infoCode) {
        String logMessage = "[OsA][onPermGrant] Permission has been GRANTED for " + permissions[0] + " by default" +
                " as App did not set an OsListener. infoCode:" + infoCode +
                " (" + Info.getInfoString(infoCode) + ")";
    }

    @Override
    public void onPermissionDenied( String[] permissions,  int requestCode, int infoCode) {
        String logMessage = "[OsA][onPermDenied] Permission has been DENIED for " + permissions[0] + ", which should not be" +
                " as App did not set an OsListener! infoCode:" + infoCode +
                " (" + Info.getInfoString(infoCode) + ")";
        Log.e(logTag, logMessage);
    }
}
