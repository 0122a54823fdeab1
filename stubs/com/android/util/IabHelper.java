// Replacement for the in-app billing helper's IabHelper (outside code, not served), with a
// stand-in store behind it (the billing service is not rebuilt): the store has no catalogue and
// never pays. A purchase is paid only by a buy-screen result whose purchase JSON is signed for the
// public key given to the constructor; what is owned is kept for the life of the process.
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imitates the in-app billing helper against a store kept inside the process: a purchase succeeds
 * only when the buy screen returns purchase JSON that verifies against the constructor's RSA key
 * and names the requested SKU. Owned purchases sit in one static map shared by every instance
 * until consumed. Unlike the public helper, setup, inventory queries and consumes answer
 * synchronously on the caller's thread, and no method checks that setup has run first.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String TAG = "IabHelper";

    /** The stand-in store's owned purchases, by SKU. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private int mRequestCode;
    private String mPurchasingSku;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup.");
        // Setup always succeeds here without binding any service, whereas the public helper binds
        // the billing service and can report that billing is unavailable.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        logDebug("Disposing.");
        mPurchaseListener = null;
    }

    /** Starts the store's buy screen for result; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        mPurchaseListener = listener;
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        Intent buyIntent = new Intent(ACTION_BUY);
        buyIntent.putExtra("ITEM_ID", sku);
        buyIntent.putExtra("DEVELOPER_PAYLOAD", extraData);
        // The public helper asks the billing service for a buy intent and starts it with
        // startIntentSenderForResult; this stub starts a plain action intent instead.
        act.startActivityForResult(buyIntent, requestCode);
    }

    /** False when no purchase waits on requestCode; otherwise ends the waiting purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        Purchase purchase = null;
        try {
            if (verifyPurchase(purchaseData, signature)) {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase data: " + e.getMessage());
        }
        if (purchase == null || !purchase.getSku().equals(mPurchasingSku)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + mPurchasingSku), null);
            return true;
        }
        synchronized (sOwned) {
            sOwned.put(purchase.getSku(), purchase);
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        synchronized (sOwned) {
            for (Purchase purchase : sOwned.values()) {
                inv.addPurchase(purchase);
            }
        }
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        if (querySkuDetails) {
            try {
                querySkuDetails(ITEM_TYPE_INAPP, inv, null);
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
            }
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    /** Adds details for the owned SKUs of itemType and for moreSkus. */
    public void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        List<String> skus = new ArrayList<String>();
        synchronized (sOwned) {
            for (Purchase purchase : sOwned.values()) {
                if (purchase.getItemType().equals(itemType)) {
                    skus.add(purchase.getSku());
                }
            }
        }
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        for (String sku : skus) {
            inv.addSkuDetails(new SkuDetails(new JSONObject().put("productId", sku).put("type", itemType).toString()));
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result;
        synchronized (sOwned) {
            Purchase owned = sOwned.get(purchase.getSku());
            if (owned != null && owned.getOriginalJson().equals(purchase.getOriginalJson())) {
                sOwned.remove(purchase.getSku());
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
        listener.onConsumeFinished(purchase, result);
    }

    private boolean verifyPurchase(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(mSignatureBase64)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(java.util.Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
