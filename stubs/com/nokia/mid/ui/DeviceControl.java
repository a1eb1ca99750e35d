/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no package registry
 * serves. The vibrator is a device, so this only prints what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
