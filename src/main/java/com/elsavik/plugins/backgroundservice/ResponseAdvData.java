/*
 * Carries the four values that DLAdvanceChannelResponse takes.
 */
package com.elsavik.plugins.backgroundservice;

class ResponseAdvData{
    public int errorcode;
    public int event;
    public String[] responsedata;
    public byte[] databytes;

}
