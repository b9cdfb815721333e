/*
 * Fills the store grid with a rewarded video cell at position 0 and one purchasable product per
 * later position, so product index = position - 1. Each cell shows a coin amount, a localized
 * description, an image and a price, and unavailable entries get a white overlay and no click
 * listener. A tap on a product starts a purchase through the activity's billing object. On success
 * the player is credited the product's coins, revenue is reported to Adjust, and the premium pack
 * also disables ads. The video cell instead runs the playVideo callback, if one was given and no
 * video was watched today.
 */
package com.telbenex.game.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.easy.adri.JavaHelpers;
import com.telbenex.game.MainActivity;
import com.telbenex.game.R;
import com.telbenex.game.model.Product;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class ProductsAdapter extends BaseAdapter {
    private MainActivity mActivity;
    /**
     * May be null, in which case the video cell is shown as unavailable.
     */
    private JavaHelpers.Callback playVideo;
    private ArrayList<Product> products;

    public ProductsAdapter(MainActivity a, JavaHelpers.Callback playVideo, ArrayList<Product> products) {
        mActivity = a;
        this.playVideo = playVideo;
        this.products = products;
    }

    /**
     * How many items are in the data set represented by this Adapter:
     * the rewarded video cell plus one cell per product.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // The extra cell is the rewarded video, so 3 products give 4 cells.
        return products.size() + 1;
    }

    /**
     * Items are not exposed by this adapter.
     *
     * @return Always null.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Row ids are not used by this adapter.
     *
     * @return Always 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    private void setPieceAmount(TextView name, int count) {
        // Formats with the default locale, so the digits follow the device's language settings.
        name.setText(String.format(Locale.getDefault(), mActivity.getString(R.string.coin_cost_format), count));
    }

    private void setDescription(TextView description, String text) {
        // A null text hides the description view instead of showing an empty line.
        if (text == null)
            description.setVisibility(View.GONE);
        else {
            description.setVisibility(View.VISIBLE);
            description.setText(text);
        }
    }

    private void setImage(ImageView imageView, int drawableId) {
        imageView.setImageDrawable(imageView.getResources().getDrawable(drawableId));
    }


    /**
     * Builds the cell at the given position: the rewarded video at position 0,
     * the products after it.
     *
     * @param position The position of the cell.
     * @param convertView The old view to reuse, if any.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused cells keep the state set by earlier calls, so the price, video and listener
        // states are set again below for each position.
        View cell = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(R.layout.product_cell, parent, false);
        TextView name = cell.findViewById(R.id.name);
        TextView description = cell.findViewById(R.id.description);
        TextView price = cell.findViewById(R.id.price);
        price.setVisibility(View.VISIBLE);
        View video = cell.findViewById(R.id.video);
        video.setVisibility(View.INVISIBLE);
        View blurred = cell.findViewById(R.id.white_overlay);
        ImageView image = cell.findViewById(R.id.product_image);

        // Fallback image for any imageName not matched by the switch below.
        int imageId = R.drawable.product_coinpack;

        if (position == 0) {
            // Special product: Rewarded video

            setPieceAmount(name, mActivity.mConfig.store_rewarded_video_reward);
            String d = mActivity.getString(R.string.store_rewarded_video_details);

            // The cell is greyed out and its listener is removed when today's video was already
            // watched or no video callback was supplied.
            if (mActivity.mPlayer.hasWatchedVideoToday() || playVideo == null) {
                blurred.setVisibility(View.VISIBLE);
                d = mActivity.getString(R.string.store_no_reward_video_available);
                cell.setOnClickListener(null);
            } else {
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo.call();
                    }
                });
            }

            setDescription(description, d);
            // The video cell has no price; the video marker takes its place.
            price.setVisibility(View.INVISIBLE);
            video.setVisibility(View.VISIBLE);
            setImage(image, R.drawable.product_coinpack);
        }
        else {
            // Shifted by one because position 0 is the video cell, so position 1 shows
            // products[0].
            final Product product = products.get(position - 1);
            setPieceAmount(name, product.count);

            if (product.description != null) {
                // Looks up the current locale first, then the "default" key. If both are missing,
                // setDescription is not called here.
                String d = product.description.get(Useful.getLocale());
                if (d == null) d = product.description.get("default");
                if (d != null) setDescription(description, d);
            } else {
                setDescription(description, null);
            }

            switch (product.imageName) {
                case "Product-PackVIP":
                    imageId = R.drawable.product_pack_vip;
                    break;
                case "Product-MaxiCoinPack":
                    imageId = R.drawable.product_maxicoinpack;
                    break;
                case "Product-PackPremium":
                    imageId = R.drawable.product_pack_premium;
                    break;
            }

            setImage(image, imageId);

            video.setVisibility(View.GONE);

            price.setText(product.price);
            price.setVisibility(View.VISIBLE);

            // Once ads are disabled, the premium pack is marked unavailable on the shared Product
            // object, so it stays unavailable in later calls too.
            if (product.id.equals("tv.yaqua.wordsapart.packpremium") && mActivity.mConfig.noAd)
                product.available = false;

            if (!product.available) {
                blurred.setVisibility(View.VISIBLE);
                price.setVisibility(View.GONE);
                cell.setOnClickListener(null);
            } else {
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second argument is false only for the premium pack and true for
                        // every other product.
                        mActivity.mBilling.buyThing(product.id,
                                !product.id.equals("tv.yaqua.wordsapart.packpremium"),
                                new JavaHelpers.CallBackWithArg<Boolean>() {
                            @Override
                            public void call(Boolean bought) {
                                if (bought) {
                                    Currency.getInstance(Locale.getDefault());
                                    // A negative pay amount credits the player with product.count
                                    // coins, using the price view's center as the location.
                                    mActivity.mPlayer.pay(-product.count, Useful.getLocationCenter(price));

                                    AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                                    // Prices are given in micros, so 1990000 micros becomes 1.99
                                    // in the product's currency.
                                    adjustEvent.setRevenue(product.price_amount_micros / (float)1e6, product.price_currency_code);
                                    Adjust.trackEvent(adjustEvent);

                                    // Buying the premium pack turns ads off, the same as when
                                    // MenuFragment's ownership query reports the pack as owned.
                                    if (product.id.equals("tv.yaqua.wordsapart.packpremium"))
                                        mActivity.mConfig.disableAd();

                                } else
                                    Log.d("ProductsAdapter", "Purchase is impossible");
                            }
                        });
                    }
                });
            }
        }

        return cell;
    }
}
