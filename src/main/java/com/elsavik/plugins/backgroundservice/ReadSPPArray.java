/*
 * Holds received data both as raw bytes and as a string.
 */
package com.elsavik.plugins.backgroundservice;

class ReadSPPArray {
    byte[] data;
    String stringdata;
}
