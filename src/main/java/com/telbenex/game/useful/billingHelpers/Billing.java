/*
 * In-app purchases through the billing client. The constructor connects once and keeps good up to
 * date. queryForItem and queryInventory each run one asynchronous query and post their answer to
 * the main thread. buyThing records a single purchase in progress in mBuyingSku, mBuyingConsumable
 * and mBought; the client's onPurchasesUpdated picks it up, and finishPurchase consumes or
 * acknowledges it. endPurchase clears that state before answering.
 */
package com.telbenex.game.useful.billingHelpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.easy.adri.JavaHelpers.CallBackWithArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app purchases through Google Play billing. While the billing service is not connected
 * (good is false), every question is answered unpaid at once. Answers come on the main thread.
 */
public class Billing implements PurchasesUpdatedListener {
    /** True once the billing service is connected. */
    public boolean good = false;

    private final Activity mActivity;
    private final BillingClient mClient;
    /**
     * Every answer goes through this handler, so callbacks run on the main thread whatever thread
     * the client answers on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The purchase in progress, answered by onPurchasesUpdated. */
    private String mBuyingSku;
    /**
     * Chooses in finishPurchase between consuming the purchase and acknowledging it.
     */
    private boolean mBuyingConsumable;
    /**
     * Null when no purchase is in progress; onPurchasesUpdated then ignores what it receives.
     */
    private CallBackWithArg<Boolean> mBought;

    public Billing(Activity activity) {
        mActivity = activity;
        // Passing this as the listener is how purchase results reach onPurchasesUpdated.
        mClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only an OK setup counts. Nothing here calls startConnection again, so after a
                // disconnect good stays false for the life of this object.
                good = result.getResponseCode() == BillingResponseCode.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                good = false;
            }
        });
    }

    /**
     * Answers whether the player owns sku (a purchased, not consumed item).
     */
    public void queryForItem(final String sku, final CallBackWithArg<Boolean> owned) {
        if (!good) {
            // This early answer runs at once on the caller's thread, unlike the posted answers
            // below.
            owned.call(false);
            return;
        }
        mClient.queryPurchasesAsync(SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                boolean found = false;
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // A purchase in any other state, such as pending, does not count as owned.
                        if (purchase.getSkus().contains(sku)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            found = true;
                    }
                }
                // A failed query is answered false, the same as not owned.
                answer(owned, found);
            }
        });
    }

    /**
     * Answers the store's details of skus, or null when they can't be had.
     */
    public void queryInventory(ArrayList<String> skus, final CallBackWithArg<Inventory> cb) {
        if (!good) {
            cb.call(null);
            return;
        }
        querySkuDetails(skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                Inventory inventory = null;
                // A failed query gives null. A sku the store does not return is simply missing
                // from the inventory.
                if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
                    inventory = new Inventory();
                    for (SkuDetails details : list)
                        inventory.addSkuDetails(details);
                }
                answer(cb, inventory);
            }
        });
    }

    /**
     * Starts the purchase of sku and answers true once it is paid and consumed (consumable) or
     * acknowledged (otherwise), false when it fails or is cancelled.
     */
    public void buyThing(final String sku, boolean consumable, final CallBackWithArg<Boolean> bought) {
        if (!good) {
            bought.call(false);
            return;
        }
        // Only one purchase is tracked at a time; a new call replaces the sku and callback of the
        // one before it.
        mBuyingSku = sku;
        mBuyingConsumable = consumable;
        mBought = bought;
        querySkuDetails(Collections.singletonList(sku), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult result, final List<SkuDetails> list) {
                // The billing flow opens a screen over mActivity, so it is launched from the main
                // thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getResponseCode() != BillingResponseCode.OK || list == null || list.isEmpty()) {
                            endPurchase(false);
                            return;
                        }
                        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                        // A failed launch ends the purchase at once; a successful one waits for
                        // onPurchasesUpdated.
                        if (mClient.launchBillingFlow(mActivity, params).getResponseCode() != BillingResponseCode.OK)
                            endPurchase(false);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Updates that arrive while no purchase is in progress are ignored.
        if (mBought == null)
            return;
        // A cancelled or failed purchase has a non-OK code, and a pending one is not PURCHASED;
        // both fall through and answer false.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(mBuyingSku)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    finishPurchase(purchase);
                    return;
                }
            }
        }
        endPurchase(false);
    }

    /** Consumes or acknowledges the paid purchase, then answers. */
    private void finishPurchase(Purchase purchase) {
        // Consuming lets the same item be bought again. Other items are acknowledged once and then
        // stay owned.
        if (mBuyingConsumable) {
            mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            endPurchase(result.getResponseCode() == BillingResponseCode.OK);
                        }
                    });
        } else if (purchase.isAcknowledged()) {
            // A purchase that is already acknowledged needs no further call.
            endPurchase(true);
        } else {
            mClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            endPurchase(result.getResponseCode() == BillingResponseCode.OK);
                        }
                    });
        }
    }

    private void endPurchase(boolean paid) {
        // The callback is cleared before answering, so it runs at most once per purchase; a later
        // update for the same purchase finds mBought null.
        CallBackWithArg<Boolean> bought = mBought;
        mBought = null;
        mBuyingSku = null;
        if (bought != null)
            answer(bought, paid);
    }

    private void querySkuDetails(List<String> skus, SkuDetailsResponseListener listener) {
        // Only in-app items are queried, never subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(skus)).setType(SkuType.INAPP).build();
        mClient.querySkuDetailsAsync(params, listener);
    }

    /** Hands value to cb on the main thread. */
    private <T> void answer(final CallBackWithArg<T> cb, final T value) {
        // Posting even from the main thread means the callback runs after the current call has
        // returned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.call(value);
            }
        });
    }
}
