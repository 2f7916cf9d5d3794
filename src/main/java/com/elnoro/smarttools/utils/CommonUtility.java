/*
 * Shows a dialog that cannot be cancelled and starts an in-app purchase through the given
 * BillingManager when the user accepts. Any exception thrown while the dialog is built or shown
 * goes to Crashlytics instead of propagating.
 */
package com.elnoro.smarttools.utils;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.elnoro.smarttools.BillingManager;
import com.elnoro.smarttools.NVApplication;

public class CommonUtility {

    public static void showRemoveAdsDialog(Activity activity, BillingManager billingManager, SkuDetails skuDetails, String message) {
        try {
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("REMOVE ADS");
            dialog.setMessage(message);
            dialog.setCancelable(false);
            // The button labelled "Ok" sits in the negative slot. It buys only when skuDetails is
            // non-null; otherwise it shows a retry toast.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialogInterface, i) -> {
                if (skuDetails != null) {
                    billingManager.purchaseItem(skuDetails);
                } else {
                    Toast.makeText(activity, "Pleas try again later", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", (dialogInterface, i) -> dialog.dismiss());
            dialog.show();
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
}
