/*
 * Declares a single permission-name string constant, nested in the permission class, for code
 * references.
 */
package com.tencent.tmgp.qmr1604;

public final class Manifest {
    public static final class permission {
        public static final String qmr1604="getui.permission.GetuiService.com.tencent.tmgp.qmr1604";
    }
}
