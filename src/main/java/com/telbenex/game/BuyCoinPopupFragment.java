/*
 * Shows a popup store of coin products parsed from the activity's config. onCreateView parses the
 * products and wires the close actions. When billing is usable it queries the inventory to fill in
 * each product's price; otherwise it marks every product unavailable. In both paths it then hides
 * the loading indicator and shows the list. The adapter also gets a callback that plays a rewarded
 * video and rewards the user. The static isStoreOpen flag is set when the view is built and
 * cleared when it is destroyed.
 */
package com.telbenex.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.easy.adri.JavaHelpers;
import com.easy.adri.Promise;
import com.google.android.material.snackbar.Snackbar;
import com.telbenex.game.adapter.ProductsAdapter;
import com.telbenex.game.model.Product;
import com.telbenex.game.useful.Ad;
import com.telbenex.game.useful.billingHelpers.Inventory;

import java.util.ArrayList;

public class BuyCoinPopupFragment extends PopupFragment {
    ArrayList<Product> products;
    ProductsAdapter adapter;
    /**
     * Shared across instances; set in onCreateView and cleared in onDestroyView.
     */
    public static boolean isStoreOpen = false;
    public static BuyCoinPopupFragment newInstance() {
        return new BuyCoinPopupFragment();
    }
    /**
     * Set just before the product list is displayed, in both the billing and the no-billing
     * branch.
     */
    boolean billingHasLoaded = false;
    /**
     * Swaps the loading indicator for the list; called only once prices are filled in or products
     * are marked unavailable.
     */
    private void displayProducts(ListView lv, View indicator) {
        indicator.setVisibility(View.GONE);
        lv.setAdapter(adapter);
        lv.setVisibility(View.VISIBLE);
    }
    private void setAdapter() {
        // The callback handed to the adapter sets Ad.doNotReward, then plays a rewarded video.
        // When the video's promise resolves it runs on the UI thread to reward the user, record
        // the watch on the player and refresh the list.
        adapter = new ProductsAdapter(getMainActivity(), new JavaHelpers.Callback() {
            @Override
            public void call() {
                Ad.doNotReward = true;
                Ad.rewardVideo(getMainActivity()).thenOnUI(getMainActivity(), new Promise.Callback() {
                    @Override
                    public Object run(Object arg) {
                        getMainActivity().rewardUser();
                        getMainActivity().mPlayer.setWatchedVideo();
                        adapter.notifyDataSetChanged();
                        return null;
                    }
                });
            }
        }, products);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Products are re-parsed from the config's coin store each time the view is created.
        products = Product.parseProducts(getMainActivity().mConfig.coinStore);
        isStoreOpen = true;

        final View view = inflater.inflate(R.layout.fragment_buy_coin_popup, container, false);
        // With no products, an 8-second snackbar is shown on the main activity and no view is
        // returned.
        if (products.size() == 0) {
            Snackbar.make(getMainActivity().findViewById(R.id.activity_main), "Error getting in-app items, please contact us at support@mail.example", 8000).show();
            return null;
        }
        final ListView lv = view.findViewById(R.id.list_view);
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain back, as the system back key does: the popup beneath, such as the one
                // that opened the store, keeps its pending result callbacks.
                getMainActivity().onBackPressed();
            }
        };
        setAdapter();
        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout), closeListener);
        view.findViewById(R.id.close).setOnClickListener(closeListener);
        final View indicator = view.findViewById(R.id.loading_indicator);
        if (getMainActivity().mBilling.good) {
            ArrayList<String> productIds = new ArrayList<>();
            for (Product product : products) {
                productIds.add(product.id);
            }
            // Queries the inventory for the listed product ids. A null inventory returns early,
            // leaving the indicator visible and the list hidden.
            getMainActivity().mBilling.queryInventory(productIds, new JavaHelpers.CallBackWithArg<Inventory>() {
                @Override
                public void call(Inventory inventory) {
                    if (inventory == null) return ;
                    for (Product product : products) {
                        if (product != null) {
                            // Copies the price text, the amount in micros and the currency code
                            // from the inventory's details for the product's id.
                            product.price = inventory.getSkuDetails(product.id).getPrice();
                            product.price_amount_micros = inventory.getSkuDetails(product.id).getPriceAmountMicros();
                            product.price_currency_code = inventory.getSkuDetails(product.id).getPriceCurrencyCode();
                        }
                    }
                    billingHasLoaded = true;
                    displayProducts(lv, indicator);
                }
            });
        } else {
            // Without billing, every product is shown unavailable.
            for (Product product : products) {
                product.available = false;
            }
            billingHasLoaded = true;
            displayProducts(lv, indicator);
        }
        // Records a tracking event each time the store view is built.
        MainActivity.trackAdjustEvent("630jy1");
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isStoreOpen = false;
    }
}
