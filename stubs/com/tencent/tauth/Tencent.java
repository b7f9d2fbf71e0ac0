// Stand-in for the QQ SDK, which no registry here serves: only what UmengShare calls.
package com.tencent.tauth;

public class Tencent {
    /** The stand-in asks for no permissions of its own, so there is nothing to allow. */
    public static void setIsPermissionGranted(boolean granted) {
    }
}
