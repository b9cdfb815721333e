/*
 * Shows a popup with a description and an OK button that may charge coins before it closes. The
 * description, cost and forceCanHide values travel in the fragment arguments and are read back in
 * onCreate. Closing with the close button or the blur runs the activity's result callback with
 * true. Pressing OK pays first when the cost is nonzero, then closes, runs mOnFragmentResult and
 * calls the result callback with false. A failed payment opens the coin shop on top and leaves the
 * popup open.
 */
package com.telbenex.game;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easy.adri.JavaHelpers;
import com.telbenex.game.model.Player;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.Useful;

public class OkButtonPopupFragment extends PopupFragment {
    public static String TAG = "OkButtonPopupFragment";
    public TextView text;
    /**
     * Optional settings that callers assign before the view is built; onCreateView reads them only
     * once.
     */
    public Integer logo;
    public int logo_padding = 0;
    public Integer logo_background;
    /**
     * When set, this picture is shown instead of the game logo.
     */
    Drawable image;
    String mDescription;
    int mCost;
    boolean forceCanHide = false;

    public static OkButtonPopupFragment newInstance(String description, int cost) {
        return OkButtonPopupFragment.newInstance(description, cost, false);
    }

    public static OkButtonPopupFragment newInstance(String description, int cost, boolean forceCanHide) {
        OkButtonPopupFragment fragment = new OkButtonPopupFragment();

        // Stored in the arguments rather than in fields, so the values survive when the fragment
        // is recreated.
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putInt("cost", cost);
        args.putBoolean("forceCanHide", forceCanHide);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDescription = getArguments().getString("description");
        mCost = getArguments().getInt("cost");
        forceCanHide = getArguments().getBoolean("forceCanHide");
    }

    private void dismissMe() {
        // The callback is read before backClose, because backClose nulls it on the activity.
        JavaHelpers.CallBackWithArg<Boolean> cb = getMainActivity().mOnFragmentResultCb;
        backClose();

        if (cb != null)
            cb.call(true);
    }

    /**
     * Refunds a positive cost by paying its negation, for example pay(-50) for a cost of 50. Zero
     * and negative costs give no refund.
     */
    private void reimburse() {
        if (mCost > 0)
            getMainActivity().mPlayer.pay(-mCost, new int[] {0,0});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup, container, false);

        // The background is copied and mutated, so setting it white does not change other views
        // that use the same drawable resource.
        GradientDrawable bg = (GradientDrawable) view.findViewById(R.id.popup).getBackground().getConstantState().newDrawable().mutate();
        bg.setColor(Color.WHITE);
        view.findViewById(R.id.popup).setBackground(bg);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMe();
            }
        });

        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissMe();
                    }
                },
                mCost >= 0 || forceCanHide
        );

        TextView c = view.findViewById(R.id.content_text);
        c.setText(mDescription);

        final View ok = view.findViewById(R.id.ok_button);

        Useful.makeItAButton(ok, getResources().getColor(R.color.grayPopup), getResources().getColor(R.color.orange));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is removed first so repeated taps cannot pay twice while the
                // payment and the delayed close are pending.
                ok.setOnClickListener(null);

                boolean paid = false;
                int[] location = Useful.getLocationCenter(view.findViewById(R.id.button_image));
                Player player = getMainActivity().mPlayer;

                // If payment fails, the coin shop is pushed over this popup and the popup stays
                // open with its OK button listening again.
                if (mCost != 0) {
                    // Any nonzero cost goes to pay, negative ones included, the same sign
                    // convention reimburse uses to credit coins.
                    paid = player.pay(mCost, location);
                    if (!paid) {
                        // Can't pay!
                        BuyCoinPopupFragment fragment = BuyCoinPopupFragment.newInstance();
                        FragmentUseful.pushFragmentOnTop(OkButtonPopupFragment.this, fragment);
                        // Re-arms the OK button so the user can try again after buying coins.
                        ok.setOnClickListener(this);
                        return;
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guardAttached())
                            return;

                        Runnable f = getMainActivity().mOnFragmentResult;
                        JavaHelpers.CallBackWithArg<Boolean> cb = getMainActivity().mOnFragmentResultCb;
                        // f and cb are copied above because backClose clears both on the activity.
                        backClose();

                        if (f != null)
                            f.run();

                        if (cb != null)
                            cb.call(false);

                        // With no callback to deliver the result to, a positive cost that was just
                        // paid is given back.
                        if (f == null && cb == null)
                            reimburse();
                    }
                }, paid ? 1100L : 0L);
            }
        });

        ok.setBackground(getResources().getDrawable(R.drawable.bottom_rounded_corders));

        if (image != null) {
            view.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ((ImageView)view.findViewById(R.id.image_thumbnail)).setImageDrawable(image);
            view.findViewById(R.id.game_logo).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.image).setVisibility(View.GONE);
            view.findViewById(R.id.game_logo).setVisibility(View.VISIBLE);
        }

        if (logo != null) {
            ImageView logoView = view.findViewById(R.id.game_logo);
            logoView.setImageDrawable(getResources().getDrawable(logo));

            if (logo_padding != 0)
                logoView.setPadding(logo_padding, logo_padding, logo_padding, logo_padding);

            if (logo_background != null)
                logoView.setBackground(getResources().getDrawable(logo_background));
        }

        // Only positive costs label the button, for example "50" formatted through
        // coin_cost_format.
        if (mCost > 0) {
            text = ok.findViewById(R.id.button_text);
            text.setText(String.format(getString(R.string.coin_cost_format), mCost));
        }

        // Hidden for zero or negative costs unless forced. At cost 0 the close button is hidden,
        // but the flag passed to setupBlurryView is still true.
        if (mCost <= 0 && !forceCanHide)
            view.findViewById(R.id.close).setVisibility(View.GONE);

        return view;
    }
}
