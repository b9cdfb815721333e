/*
 * Builds the home screen. It spins the logo, sets up the play and menu buttons, and hides the
 * activity's back button. If the player has not yet seen the GDPR popup and the consent SDK places
 * the request in the EEA or cannot tell, ConsentPopupFragment is pushed on top. The play button
 * pops in and then pulses; tapping it animates the button out before LevelsFragment is pushed.
 */
package com.telbenex.game;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;

import com.easy.adri.JavaHelpers;
import com.google.ads.consent.ConsentInformation;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.Useful;

public class HomeFragment extends MyFragment {
    View mLayout;

    View playButton;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_home, container, false);

        mLayout = layout;
        View logo = mLayout.findViewById(R.id.game_logo);
        Useful.animateChillRotate(logo);

        setupPlayButton();
        setupMenuButton();

        // The flag is set by ConsentPopupFragment's play button, so the popup stops appearing once
        // it has been accepted.
        boolean hasSeenGdprPopup = getMainActivity().mPlayer.hasSeenGdprPopup();

        if (!hasSeenGdprPopup && isUserInEurope()) {
            displayGdprPopup();
        }

        // The back button is hidden on the home screen; LevelsFragment makes it visible again.
        getActivity().findViewById(R.id.back_button).setVisibility(View.INVISIBLE);

        return mLayout;
    }

    private void setupMenuButton() {
        View play = mLayout.findViewById(R.id.menu_button);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.click(getContext());
                FragmentUseful.pushFragment(HomeFragment.this, MenuFragment.newInstance());
            }
        });

        Useful.animatePopsUp(play, 1);
    }

    private boolean isUserInEurope() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getContext());
        // An unknown location counts as in the EEA, so the popup also shows when the SDK cannot
        // determine where the request comes from.
        return consentInformation.isRequestLocationInEeaOrUnknown();
    }

    private void displayGdprPopup() {
        ConsentPopupFragment f = ConsentPopupFragment.newInstance();
        FragmentUseful.pushFragmentOnTop(this, f);
    }

    private void setupPlayButton() {
        playButton = mLayout.findViewById(R.id.play_button);
        playButton.setBackground(getResources().getDrawable(R.drawable.button_shape));
        // After the pop-in finishes, an endless pulse starts: the button scales between 97% and
        // 100% around its center, one full sine cycle every 3000 ms.
        Useful.animatePopsUp(playButton, 1, new Runnable() {
            @Override
            public void run() {
                ScaleAnimation anim = new ScaleAnimation(0.97f, 1.f, 0.97f, 1.f,
                        Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setInterpolator(new CycleInterpolator(1f));
                anim.setDuration(3000);
                playButton.startAnimation(anim);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Useful.click(getContext());
                loadLevels();
            }
        });

        Useful.makeItAButton(playButton, getResources().getColor(R.color.orange),
                Color.WHITE, getResources().getColor(R.color.gameBackground));
    }

    /**
     * Returns the new fragment right away, although it is pushed only when the pop-out animation
     * ends, so callers get an instance that is not yet added.
     */
    public LevelsFragment loadLevels() {
        final LevelsFragment levelsFragment = LevelsFragment.newInstance();

        Useful.animatePopsUp(playButton, -1, new Runnable() {
            @Override
            public void run() {
                pushFragment(levelsFragment, R.id.activity_main, levelsFragment.TAG);
            }
        });

        return levelsFragment;
    }

    public void test(final JavaHelpers.CallBackWithArg<Boolean> done) {
    }
}
