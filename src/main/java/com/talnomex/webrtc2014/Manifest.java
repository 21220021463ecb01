package com.talnomex.webrtc2014;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Each permission name starts with this app's package, com.talnomex.webrtc2014.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnomex.webrtc2014.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.talnomex.webrtc2014.permission.MAPS_RECEIVE";
    }
}
