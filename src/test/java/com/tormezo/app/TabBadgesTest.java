package com.tormezo.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 11: tab badges. */
public class TabBadgesTest extends ShopTest {

    /** Job 11: tab badges. */
    @Test
    public void countsShowOnTheTabsAndHideAtZero() {
        start();
        // the seed gives marina 3 new private messages, 4 new calendar events and 2 unread organiser comments
        waitFor("the badges", () -> "3".equals(badge(R.id.priv_badge_ll)));
        assertEquals("4", badge(R.id.cal_badge_ll));
        assertEquals("2", badge(R.id.basket_badge_ll));
        // opening the inbox marks its messages old: the server counts 0 and the badge goes
        main.tabBar.getTabWidget().getChildAt(1).performClick();
        waitFor("the messages badge hidden", () -> badge(R.id.priv_badge_ll) == null);
        assertEquals("4", badge(R.id.cal_badge_ll));
        assertEquals("2", badge(R.id.basket_badge_ll));
    }
}
