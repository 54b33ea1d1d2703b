package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicChannelTest {

    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        dongle = new Dongle("4821").connect();
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    @Test
    public void healthIsAnsweredWithTheAuthenticationFrame() throws Exception {
        dongle.send("[5,2,300,6,FW1,CFG1,x,y,7,AABBCCDDEEFF]");
        assertTrue(dongle.written(), dongle.awaitWritten("[255,1,1,3,4821,AABBCCDDEEFF,4821]"));
    }
}
