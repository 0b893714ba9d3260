/*
 * Holds one custom permission name as a string constant.
 */
package com.ixnonia.app;

public final class Manifest {
    public static final class permission {
        public static final String app = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.miai.app";
    }
}
