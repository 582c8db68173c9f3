package com.ralrilio.userinterface.util;

/**
 * Results of a runtime permission check or request. Each callback gets the permission and the
 * request code it was checked or requested with.
 */
public interface PermissionListener {

    /** The check found the permission granted already. */
    void onPermissionAlreadyGranted(String permission, int requestCode);

    /** The check found the permission not granted and no rationale is to be shown. */
    void onPermissionAlreadyDenied(String permission, int requestCode);

    /** The check found the permission not granted and the user should be told why it is needed. */
    void onPermissionShowRationale(String permission, int requestCode);

    /** The user granted the requested permission. */
    void onPermissionGranted(String permission, int requestCode);

    /** The user denied the requested permission. */
    void onPermissionDenied(String permission, int requestCode);

    /** The user denied the requested permission and chose not to be asked again. */
    void onPermissionDeniedWithNeverAskAgain(String permission, int requestCode);
}
