/*
 * Plain holder for one message's text, bytes, field count, channel, command and ReqRes value.
 */
package com.elsavik.plugins.backgroundservice;

class StateMessage
{
    public String messageData;
    public int totalfield;
    public byte[] messagebytes;
    public int channel;
    public int command;
    public int ReqRes;

}
