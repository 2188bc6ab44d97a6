package com.tormezo.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: start and session. */
public class StartTest extends ShopTest {

    @Test
    public void knownDeviceIsLoggedInWithFiveTabs() {
        start();
        waitForText("marina ID: 1");
        assertEquals(5, main.tabBar.getTabWidget().getTabCount());
        assertTrue(screenText().contains("Выход"));
        assertEquals("Здравствуйте, marina!", toast());
    }
}
