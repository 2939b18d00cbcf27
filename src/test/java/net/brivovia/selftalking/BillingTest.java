/*
 * Robolectric tests of the ad-removal purchase started from the settings screen.
 * BillingService.payer is a static hook: while it is null the purchase fails, and a Payer
 * returning true makes it succeed. noPayer clears it after each test so it cannot carry into the
 * next one.
 */
package net.brivovia.selftalking;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Removing the ads from the settings through the billing service. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void noPayer() {
        BillingService.payer = null;
    }

    /** Opens BillingActivity from the settings and asks to buy. */
    private BillingActivity buy(SettingsActivity settings) {
        settings.findViewById(R.id.billingButton).performClick();
        // Robolectric records the intent rather than starting the activity, so the test builds
        // BillingActivity from it.
        Intent next = shadowOf(settings).getNextStartedActivity();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, next).setup().get();
        billing.findViewById(R.id.billingBuy).performClick();
        // Runs the main-looper tasks that the buy click posted, so their effects exist before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    @Test
    public void unpaidKeepsTheAds() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        buy(settings);
        assertEquals("購入できませんでした", ShadowToast.getTextOfLatestToast());
        assertTrue(((Globals) settings.getApplication()).adsEnabled);
        // A failed purchase must leave both the in-memory flag and the saved preference as they
        // were; true is also the default when the key is absent.
        assertTrue(settings.getSharedPreferences("user_pref", 0).getBoolean("adsEnabled", true));
    }

    @Test
    public void paidRemovesTheAds() {
        BillingService.payer = new BillingService.Payer() {
            @Override
            public boolean pay(String productId) {
                return true;
            }
        };
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A successful purchase closes BillingActivity.
        assertTrue(buy(settings.get()).isFinishing());
        assertFalse(((Globals) settings.get().getApplication()).adsEnabled);
        assertFalse(settings.get().getSharedPreferences("user_pref", 0).getBoolean("adsEnabled", true));
        // After a pause and resume the settings screen has picked up the setting, and the banner
        // must be GONE.
        settings.pause().resume();
        assertEquals(View.GONE, settings.get().findViewById(R.id.adView).getVisibility());
    }
}
