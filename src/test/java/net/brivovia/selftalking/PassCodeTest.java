/*
 * Tests of the passcode lock: the settings switch starts InitPassCodeActivity, a code typed twice
 * the same way is stored through PrefUtil as "isLocked" and "password", and a restart of an app
 * activity then starts ConfirmPassCodeActivity. The lock only follows from the stored flag, so
 * switching off right after registering clears it, and a mismatched second entry stores nothing.
 * PrefUtil's static preferences are cleared before and after each test so one test's flag cannot
 * reach the next.
 */
package net.brivovia.selftalking;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import net.brivovia.selftalking.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passcode switch registers a code, and a new launch asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    public void forgetPrefs() {
        // PrefUtil keeps the preferences in statics, which outlive each test's application.
        PrefUtil.shPref = null;
        PrefUtil.editor = null;
    }

    private static void type(android.app.Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.passCodeEdit)).setText(code);
        activity.findViewById(R.id.passCodeOk).performClick();
    }

    private ActivityController<InitPassCodeActivity> switchOn(SettingsActivity settings) {
        ((Switch) settings.findViewById(R.id.passcodeEnabled)).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(InitPassCodeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InitPassCodeActivity.class, next).setup();
    }

    @Test
    public void lockedAppAsksTheCodeOnTheNextLaunch() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<InitPassCodeActivity> init = switchOn(settings.get());
        type(init.get(), "1234");
        // The second entry confirms the first; a match finishes the registration screen.
        type(init.get(), "1234");
        assertTrue(init.get().isFinishing());
        assertTrue(PrefUtil.getBool(settings.get(), "isLocked"));
        // The code is stored as an int, so "1234" is kept as 1234.
        assertEquals(1234, PrefUtil.getInt(settings.get(), "password"));

        // To the background and back: Globals puts the passcode screen over the app.
        init.pause().stop().destroy();
        // Restarting after a stop is what makes the confirmation screen start over the app.
        settings.pause().stop().restart();
        Intent lock = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ConfirmPassCodeActivity.class.getName(), lock.getComponent().getClassName());
        ConfirmPassCodeActivity confirm = Robolectric.buildActivity(ConfirmPassCodeActivity.class, lock).setup().get();
        type(confirm, "9999");
        // A wrong code keeps the screen open and shows a toast.
        assertEquals("パスコードが違います", ShadowToast.getTextOfLatestToast());
        confirm.onBackPressed();
        // Back does not finish the confirmation screen.
        assertFalse(confirm.isFinishing());
        type(confirm, "1234");
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void switchedOffRightAfterRegisteringUnlocks() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<InitPassCodeActivity> init = switchOn(settings.get());
        type(init.get(), "1234");
        type(init.get(), "1234");
        init.pause().stop().destroy();
        settings.pause().resume();
        Switch sw = settings.get().findViewById(R.id.passcodeEnabled);
        assertTrue(sw.isChecked());
        sw.performClick();
        // Switching off clears isLocked right away.
        assertFalse(PrefUtil.getBool(settings.get(), "isLocked"));

        settings.pause().stop().restart();
        // With the flag cleared, a restart starts no confirmation screen.
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void unconfirmedCodeStoresNothing() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<InitPassCodeActivity> init = switchOn(settings.get());
        type(init.get(), "1234");
        type(init.get(), "5678");
        // A second entry that differs shows a toast and finishes nothing.
        assertEquals("パスコードが一致しません", ShadowToast.getTextOfLatestToast());
        init.get().finish();
        init.pause().stop().destroy();
        settings.pause().resume();
        assertFalse(PrefUtil.getBool(settings.get(), "isLocked"));
        // After the registration screen is closed without a match, the switch is shown off again
        // on resume.
        assertFalse(((Switch) settings.get().findViewById(R.id.passcodeEnabled)).isChecked());
    }
}
