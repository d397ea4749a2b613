package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no vibrator
 * here: the request is printed.
 */
public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
