/*
 * Carries the three values that DLConnectionIndication takes.
 */
package com.elsavik.plugins.backgroundservice;

class ResponseConnectionData {
    public int errorcode;
    public int eventid;
    public String[] responseconndata;
}
