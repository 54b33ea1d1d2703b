/*
 * A serializable pair of phone number and text, stored in the SMS data file.
 */
package com.elsavik.plugins.backgroundservice;

import java.io.Serializable;

class SMSdetail implements Serializable {
    String phoneno;
    String SMSdata;
}
