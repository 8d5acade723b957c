package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for RxPermissions' result (see RxPermissions): whether a permission is granted, and
 * whether the app should show why it needs it.
 */
public class Permission {
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
