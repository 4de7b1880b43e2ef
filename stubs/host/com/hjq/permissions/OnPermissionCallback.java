// Part of the stand-in for the XXPermissions library (not served by any registry here).
package com.hjq.permissions;

import java.util.List;

/**
 * Lacks the library's onDenied method.
 */
public interface OnPermissionCallback {
    /** permissions: those of the request that are granted; all: whether every one of them is. */
    void onGranted(List<String> permissions, boolean all);
}
