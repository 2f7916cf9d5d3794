/*
 * Runs BillingManager and CommonUtility's remove-ads dialog under Robolectric. setUp() builds a
 * real activity and a listener that records what the manager reports into fields, which the tests
 * then check. The tests click the dialog's buttons or call onPurchasesUpdated() directly, and idle
 * the main looper after each step so that posted work has run; they also check the tokens the
 * billing client records as acknowledged.
 */
package com.elnoro.smarttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.elnoro.smarttools.utils.CommonUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private AppCompatActivity activity;
    private BillingManager manager;
    private List<SkuDetails> items;
    /**
     * Null until onPurchaseSucceed reports a purchase.
     */
    private Purchase bought;
    private boolean restored;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = new BillingManager(activity, new BillingManager.BillingManagerListener() {
            @Override
            public void onPurchaseSucceed(Purchase purchase) {
                bought = purchase;
            }

            @Override
            public void onPurchaseRestored() {
                restored = true;
            }

            @Override
            public void onItemsAvailable(List<SkuDetails> skuDetailsList) {
                items = skuDetailsList;
            }
        });
        // Runs what was posted to the main thread during connection, so items is filled before a
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult result(int responseCode) {
        // Only the response code is set, because the tests need nothing else from a result.
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private AlertDialog removeAdsDialog(SkuDetails skuDetails) {
        CommonUtility.showRemoveAdsDialog(activity, manager, skuDetails, "Remove the ads?");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // showRemoveAdsDialog is expected to show its dialog at once.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A click's work can post to the main thread; idling runs that work before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsAndOffersTheNoAdsItem() {
        // Exactly one item, the no-ads one, is offered.
        assertEquals(1, items.size());
        assertEquals("com.elnoro.smarttools.noads", items.get(0).getSku());
    }

    @Test
    public void okStartsThePurchaseWhichEndsUnpaid() {
        AlertDialog dialog = removeAdsDialog(items.get(0));
        // Here the negative button starts the purchase; the purchase ends unpaid, so a toast shows
        // and no purchase is reported.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertNull(bought);
    }

    @Test
    public void cancelDismisses() {
        AlertDialog dialog = removeAdsDialog(items.get(0));
        // The positive button only closes the dialog: no toast is shown and no purchase starts.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void okWithoutItemAsksToTryLater() {
        // With no item the purchase cannot start, so the user is asked to try again later.
        click(removeAdsDialog(null), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Pleas try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedPurchaseIsAcknowledgedAndReported() throws Exception {
        // A purchase built from its JSON, with a token the test can look for among the
        // acknowledged ones.
        Purchase purchase = new Purchase("{\"purchaseToken\":\"noads-token\",\"purchaseState\":0}", "");
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        assertSame(purchase, bought);
        assertTrue(BillingClient.acknowledgedTokensForTest().contains("noads-token"));
    }

    @Test
    public void alreadyOwnedIsReportedAsRestored() {
        // No list is passed; the response code alone makes the manager report a restore.
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(restored);
    }
}
