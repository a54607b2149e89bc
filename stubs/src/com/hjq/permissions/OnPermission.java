/*
 * Stand-in for XXPermissions' OnPermission callback. Not the library's code; written for this project from the SDK's calls.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
