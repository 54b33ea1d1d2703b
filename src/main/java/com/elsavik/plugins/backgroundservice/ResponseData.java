/*
 * Carries an event, an error code and string fields for a response callback.
 */
package com.elsavik.plugins.backgroundservice;

class ResponseData{
    public int errorcode;
    public int event;
    public String[] responsedata;
}
