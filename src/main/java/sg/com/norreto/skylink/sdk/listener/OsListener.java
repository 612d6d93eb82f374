package sg.com.norreto.skylink.sdk.listener;

/**
 * This class allows communication between the application and OS features which the SDK uses.
 */
public interface OsListener {

    /**
     * Callback to request a permission from the user, for a feature used by the application.
     */
    public void onPermissionRequired(String[] permissions, int requestCode, int infoCode);

    /** Callback to report a permission has been granted by the user, for a feature used by the application.
     */
    public void onPermissionGranted(String permissions[], int requestCode, int infoCode);

    /** Callback to report a permission has been denied by the user, for a feature used by the application.
     */
    public void onPermissionDenied(String[] permissions, int requestCode, int infoCode);
}
