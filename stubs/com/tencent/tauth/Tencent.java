// Stand-in for the QQ SDK, which no registry here serves: only what UmengShare calls.
package com.tencent.tauth;

public class Tencent {
    private static boolean permissionGranted;

    /** Records that the user allowed the QQ SDK's permissions. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }
}
