// Stand-in for Play in-app billing v3's IabHelper. There is no store here, and it answers unpaid:
// nothing is owned until a purchase is bought through it, and only the purchase screen's answer,
// handed to handleActivityResult in Play billing v3's form, buys one.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_FAILED = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Set<String> m_owned = new HashSet<String>();
    private boolean m_debugLog = false;
    private int m_requestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    /**
     * Both arguments are ignored in this stub. The library's IabHelper keeps the key to verify
     * purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        m_debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0), new Inventory(m_owned));
            }
        });
    }

    /**
     * The stub needs no finished setup and starts a plain activity. The library's version throws
     * if setup is not done and launches the store's pending intent.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow " + sku);
        if (m_owned.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED), null);
            return;
        }
        m_requestCode = requestCode;
        m_purchaseListener = listener;
        Intent intent = new Intent(PURCHASE_ACTION)
            .putExtra("sku", sku)
            .putExtra("developerPayload", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != m_requestCode || m_purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        m_purchaseListener = null;

        int response = data == null ? RESULT_FAILED : data.getIntExtra("RESPONSE_CODE", RESULT_FAILED);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        logDebug("handleActivityResult " + resultCode + " " + response + " " + purchaseData);
        Purchase purchase = null;
        // Here purchase data is accepted with no signature check. The library's IabHelper verifies
        // it against the signing key first.
        if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null) {
            try {
                JSONObject json = new JSONObject(purchaseData);
                purchase = new Purchase(json.getString("productId"), json.optString("developerPayload"));
                m_owned.add(purchase.getSku());
            } catch (JSONException e) {
                logDebug("unreadable purchase data: " + e);
            }
        }
        if (purchase == null && response == 0) response = RESULT_FAILED;
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void dispose() {
        m_handler.removeCallbacksAndMessages(null);
        m_purchaseListener = null;
    }

    private void logDebug(String msg) {
        if (m_debugLog) Log.d("IabHelper", msg);
    }
}
