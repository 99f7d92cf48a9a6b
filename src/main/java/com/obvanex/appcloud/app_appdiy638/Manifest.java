/*
 * Declares one custom permission name string, built from this app's package name.
 */
package com.obvanex.appcloud.app_appdiy638;

public final class Manifest {
    public static final class permission {
        public static final String app_appdiy638="getui.permission.GetuiService.com.obvanex.appcloud.app_appdiy638";
    }
}
