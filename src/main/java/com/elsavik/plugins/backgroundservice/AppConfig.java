/*
 * App-wide settings as mutable static fields: fixed app identifiers, the device model, maker and
 * OS release read from Build when the class loads, and the UDP server host and port.
 */
package com.elsavik.plugins.backgroundservice;

import android.os.Build;

public class AppConfig
{
    //Public constant define
    public static String MOBILE_OS = "android";
    public static String APP_VERSION = "3.0.0";
    public static String APP_ENV_IDENTIFIER = "1";
    public static String APP_BRANDING_ID = "1004";
    public static String MOBILE_MODEL = Build.MODEL;
    public static String MOBILE_MANUFRACTURER = Build.MANUFACTURER;
    public static String OS_VERSION = Build.VERSION.RELEASE;
    public static String UDPServerIP = "udp-monitor.example";
    public static int UDPServerPortS = 8800;
}
