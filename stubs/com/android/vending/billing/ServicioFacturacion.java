// Stand-in for the Play Store's billing service: always answers "unpaid" (no purchases, the buy
// intent refused with 3 = BILLING_UNAVAILABLE, consume answers 8 = ITEM_NOT_OWNED).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Fixed bundles and codes come back whatever the arguments, unlike the Play Store service, which
 * answers from the account's real purchases.
 */
public class ServicioFacturacion extends IInAppBillingService.Stub {

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 3);
        return b;
    }
}
