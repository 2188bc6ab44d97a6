package com.tormezo.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AdapterView;
import android.view.WindowManagerGlobal;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.readystatesoftware.viewbadger.BadgeView;
import com.tormezo.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: a fresh shop server replacement per test, `main` started against it, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    protected ShopServer server;
    protected main activity;

    /** Every activity the test created: finished at its end, so that Ion drops their replies that arrive later. */
    private final List<Activity> created = new ArrayList<>();

    @Before
    public void startServer() {
        server = ShopServer.start(0);
        System.setProperty("tormezo.server", server.base());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Ends the test's activities first: a reply still under way then reaches no screen of the next test. */
    @After
    public void stopServer() {
        for (Activity activity : created) activity.finish();
        server.stop();
    }

    /** Launches `main` as the launcher does and waits until the start-up replies are handled. */
    protected main start() {
        activity = Robolectric.buildActivity(main.class).setup().get();
        idle(1500);
        return activity;
    }

    /** Launches `main` with nobody logged in: the server first forgets every user's devices (the seed knows this one). */
    protected main startLoggedOut() {
        for (JsonElement user : server.data().getAsJsonArray("users")) user.getAsJsonObject().add("devices", new JsonArray());
        return start();
    }

    /** Runs the main looper until the condition holds (Ion's replies arrive there), failing after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("timed out waiting for " + what + "; screen: " + screenText());
    }

    protected void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> screenText().contains(text));
    }

    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every shown TextView of the activity, one a line. */
    protected String screenText() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The shown view whose text is exactly this, or null. */
    protected View viewWithText(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void tap(String text) {
        waitFor("a view \"" + text + "\"", () -> viewWithText(text) != null);
        viewWithText(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the text as a finger does: the click goes to the first clickable view from the text up (a button's layout). */
    protected void press(String text) {
        waitFor("a view \"" + text + "\"", () -> viewWithText(text) != null);
        View view = viewWithText(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this id (all its parents shown too), or null. */
    protected View viewWithId(int id) {
        return findId(activity.getWindow().getDecorView(), id);
    }

    private static View findId(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findId(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The count of the shown badge over this view of the tab bar (R.id.priv_badge_ll, cal_badge_ll, basket_badge_ll), or null. */
    protected String badge(int targetId) {
        ViewGroup frame = (ViewGroup) main.tabBar.findViewById(targetId).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) return ((BadgeView) child).getText().toString();
        }
        return null;
    }

    /** Logs the started app out with the main tab's "Выход" and waits until the tabs are rebuilt. */
    protected void logOut() {
        waitForText("Выход");
        tap("Выход");
        waitFor("the log-out", () -> main.globals_.user_id.isEmpty());
    }

    /** Taps the tab's indicator: a tab change, or on the current tab the app's re-tap (its touch listener). */
    protected void tapTab(int index) {
        View indicator = main.tabBar.getTabWidget().getChildAt(index);
        if (main.tabBar.getCurrentTab() == index) {
            long now = SystemClock.uptimeMillis();
            indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
            indicator.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nearest enclosing view of this class around the shown view with this text (a list row, say). */
    protected <T extends View> T around(String text, Class<T> type) {
        waitFor("a view \"" + text + "\"", () -> viewWithText(text) != null);
        View view = viewWithText(text);
        while (!type.isInstance(view)) view = (View) view.getParent();
        return type.cast(view);
    }

    /** Taps the shown list item with this text as a user does: an item click of its list. */
    protected void tapItem(String text) {
        waitFor("an item \"" + text + "\"", () -> viewWithText(text) != null);
        click(viewWithText(text));
    }

    /** Taps the view with this text in the newest other window (a dialog, a popup menu), a list item as one. */
    protected void tapInWindow(String text) {
        waitFor("a window with \"" + text + "\"", () -> inWindow(text) != null);
        click(inWindow(text));
    }

    private static void click(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View inWindow(String text) {
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = WindowManagerGlobal.getInstance().getRootView(roots[i]);
            if (root == activity.getWindow().getDecorView()) continue;
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether the newest dialog the app opened (a loading dialog, say) is still on screen. */
    protected boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String text) {
        waitFor("the toast \"" + text + "\"", () -> text.equals(toast()));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
