/*
 * Holds a byte array together with an int count, with no behavior of its own.
 */
package com.elsavik.plugins.backgroundservice;

class WriteSPPArray {
    byte[] data;
    int count;
}
