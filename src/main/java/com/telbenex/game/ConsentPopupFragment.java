/*
 * Shows a consent popup in which a switch controls whether the play button and the activity's back
 * button are enabled. Pressing play records on the player that the GDPR popup was seen, closes the
 * popup, and then reports true through the activity's result callback if one is set. The popup
 * background is recolored white on a private copy of its drawable.
 */
package com.telbenex.game;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.easy.adri.JavaHelpers;

public class ConsentPopupFragment extends MyFragment {

    public static String TAG = "ConsentPopupFragment";

    public static ConsentPopupFragment newInstance() {
        ConsentPopupFragment fragment = new ConsentPopupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ConsentPopupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void dismissMe() {
        // The callback is read into a local before closing, and it is invoked only after the seen
        // flag is saved and the popup is closed.
        JavaHelpers.CallBackWithArg<Boolean> mOnFragmentResultCb = getMainActivity().mOnFragmentResultCb;
        getMainActivity().mPlayer.setSawGdprPopup();
        backClose();
        if (mOnFragmentResultCb != null) mOnFragmentResultCb.call(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_consent_popup, container, false);
        // mutate() on a new copy of the constant state gives this view its own drawable, so
        // setting its color to white does not recolor other views that share the same background
        // resource.
        GradientDrawable displayedFrame = (GradientDrawable) view.findViewById(R.id.popup)
                .getBackground().getConstantState().newDrawable().mutate();
        displayedFrame.setColor(Color.WHITE);
        view.findViewById(R.id.popup).setBackground(displayedFrame);
        final Button playButton = view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMe();
            }
        });
        Switch toggle = view.findViewById(R.id.toggle_consent);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both buttons follow the switch together: unchecking it blocks leaving the popup
                // by play or by back.
                playButton.setEnabled(isChecked);
                // The back button belongs to the activity layout rather than this fragment's view,
                // so it is looked up through the activity.
                getMainActivity().findViewById(R.id.back_button).setEnabled(isChecked);
            }
        });


        // No click listener is passed for the blurred backdrop here.
        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout), null, false);
        return view;
    }

}
