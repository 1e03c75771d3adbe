/*
 * Holds the custom permission name string constant for this package.
 */
package com.welvorix.cloudlife;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.welvorix.cloudlife.permission.JPUSH_MESSAGE";
    }
}
