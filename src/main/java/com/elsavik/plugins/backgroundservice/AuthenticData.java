/*
 * Serializable holder for a device name, MAC address and password.
 */
package com.elsavik.plugins.backgroundservice;

import java.io.Serializable;

class AuthenticData  implements Serializable
{
    public String devname;
    public String macAddr;
    public String Password;
}
