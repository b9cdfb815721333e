/*
 * Runs one level of the picture word game: it lays out the level's letter pieces as tappable
 * tiles, keeps the tapped tiles in order on a stack, and asks LevelModel.validateWord whether they
 * spell a word. A match plays the found-word sequence, pays the word reward and, once every word
 * is found, leads to the interstitial and end-of-level offers; otherwise the clock resumes.
 * pauseTime and playTime share paused, tStart and the model's timespent to drive the shrinking
 * time bar. Two CountDownTimers show the early-level tooltips and the rewarded-hint popup. Popups
 * report back through the activity's mOnFragmentResult and mOnFragmentResultCb, which are set
 * before each popup is pushed.
 */
package com.telbenex.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easy.adri.JavaHelpers;
import com.easy.adri.Promise;
import com.easy.adri.StringHelpers;
import com.easy.adri.Useful;
import com.easy.adri.ViewHelpers;
import com.telbenex.game.model.LevelModel;
import com.telbenex.game.model.LevelModel.LetterStatus;
import com.telbenex.game.useful.Ad;
import com.telbenex.game.useful.Animate;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

/**
 * Must be created through newInstance, because onCreate reads the level from the arguments without
 * checking for null.
 */
public class InLevelFragment extends MyFragment {
    LevelModel mLevel;
    MainActivity mActivity;

    /**
     * Repeating tooltip timer for the first two levels. It is created once in enableToolTip and
     * nulled in onDestroy, which makes the delayed start skip it.
     */
    CountDownTimer beforeToolTipTimer;

    View progressBar;
    CountDownTimer rewardPopupTimer;
    FrameLayout toolTip;
    ImageView arrowTip;
    /**
     * Index of the tile highlighted by the letter tooltip. It is null when no tile is highlighted,
     * and hideToolTip uses it to restore that tile.
     */
    Integer highlightedLetterId;
    ImageButton jokerFriends;

    /**
     * When true, the found-word and well-played delays drop to zero so testAllWords can run
     * without waiting.
     */
    boolean testMode = false;

    /**
     * Tapped tiles in the order they were tapped. That order is the word sent to validateWord and
     * shown in the word text view.
     */
    final Stack<FrameLayout> selectedLetters = new Stack<>();

    RelativeLayout mLayout;
    View mClearButton;

    /**
     * Start of the current running stretch of the clock in milliseconds. playTime resets it, and
     * getElapsedTimeForSession measures from it.
     */
    long tStart;

    /**
     * Tile views indexed like mLevel.pieces and mLevel.piecesStatus, so one index addresses the
     * piece, its status and its view.
     */
    ArrayList<FrameLayout> lettersLayouts = new ArrayList<>();

    /**
     * Counts qualifying ticks of rewardPopupTimer. The popup opens when it goes from 1 to 2, and
     * from 2 upward resetRewardedTimer no longer restarts the timer.
     */
    int sawRewardPopup = 0;

    boolean fullScreenAdIsQueued = false;

    public InLevelFragment() { }

    public static InLevelFragment newInstance(LevelModel level) {
        InLevelFragment fragment = new InLevelFragment();
        Bundle args = new Bundle();
        args.putSerializable("level", level);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is the deserialized copy from the arguments, and the level state changes made
        // below are made on it.
        mLevel = (LevelModel) getArguments().getSerializable("level");
        mActivity = getMainActivity();
        // Registers this fragment with the activity. onDestroy clears the reference again.
        mActivity.mInGameFragment = this;
    }

    /**
     * Colors one word-progress circle against the word now being made. Numbers below it are filled
     * gray, the current one is orange with white text, and later ones are a gray outline. For
     * example, with highlighted 3, circles 1 and 2 are gray, 3 is orange and 4 to 8 are outlined.
     */
    private void setupRounded(int number, int highlighted, TextView TV) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(100.f);

        if (highlighted > number)
            gd.setColor(Color.GRAY);
        else if (highlighted == number) {
            gd.setColor(getResources().getColor(R.color.orange));
            TV.setTextColor(Color.WHITE);
        } else {
            gd.setStroke(2, Color.GRAY);
            TV.setTextColor(Color.GRAY);
        }

        TV.setBackground(gd);
        TV.setText(Integer.toString(number));

    }

    /**
     * Index 0 holds 0 so that word number n maps to mWordIds[n]. Only indexes 1 to 8 are used by
     * setWordCount.
     */
    int mWordIds[] = {
            0,
            R.id.word1, R.id.word2, R.id.word3, R.id.word4,
            R.id.word5, R.id.word6, R.id.word7,
            R.id.word8
    };
    /**
     * True while the clock is stopped. pressLetter ignores taps while it is set, so tiles cannot
     * be pressed between a found word and the next playTime, and getElapsedTime then stops adding
     * session time.
     */
    boolean paused = false;

    private void setWordCount(int wordCurrentlyMakingId) {
        TextView listTV;
        for (int i = 1; i < 9; i++) {
            View circle = mLayout.findViewById(mWordIds[i]);
            listTV = circle.findViewById(R.id.textView);
            setupRounded(i, wordCurrentlyMakingId, listTV);
        }
    }

    /**
     * Assigns progressBar, which pauseTime and playTime dereference. It must therefore run before
     * onResume or onPause can call them.
     */
    private void setTimeoutBar() {
        progressBar = mLayout.findViewById(R.id.progress_bar);
        if (timesUp())
            progressBar.setVisibility(View.INVISIBLE);
        else
            playTime();
    }

    /**
     * Inflates one tile per piece, disables tiles for parts already found, and wires touches to
     * pressLetter. The sizes passed in are provisional: the grid is not laid out yet, so its
     * height is 0. The layout listener below sets the final size.
     */
    private void populateLetters(final GridLayout grid, int height, final int width) {
        // Caps the height so width over height stays at least 1.4705882. For example, width 150
        // and height 120 give a ratio of 1.25, so the height becomes 102.
        if ((float) width / height < 1.4705882f)
            height = (int) ((float) width / 1.4705882f);

        // The found parts are treated as a multiset. Each removal below uses up one occurrence, so
        // two identical pieces with one found occurrence leave the second tile enabled.
        ArrayList<String> wordsCompleted = mLevel.getFoundParts();

        for (int i = 0; i < mLevel.pieces.size(); i++) {
            final int currentPosition = i;
            String piece = mLevel.pieces.get(i);
            FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.letters, null);

            TextView TV = layout.findViewById(R.id.textView);
            TV.setText(piece);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            layout.setLayoutParams(params);
            grid.addView(layout);

            setLettersVisualStatus(layout,
                    wordsCompleted.contains(piece) ? LetterStatus.DISABLED : LetterStatus.ENABLED);
            // Consume the found part so that only one matching letter gets disabled for it.
            wordsCompleted.remove(piece);

            // Returning false lets the touch continue to other handlers. A disabled tile does not
            // reach this listener, because Android only calls touch listeners on enabled views.
            // Every touch also restarts the rewarded-popup countdown.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Useful.playSound(getContext(), R.raw.menu);
                        pressLetter(currentPosition);
                    }
                    resetRewardedTimer();
                    return false;
                }
            });
            lettersLayouts.add(layout);
        }

        // Resizing the children triggers another layout pass. skipLayout makes that next callback
        // return without work and reset the flag, so the sizes are applied only on every other
        // layout change instead of looping.
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (skipLayout) {
                    skipLayout = false;
                    return;
                }
                for (int i = 0; i < ((GridLayout) v).getChildCount(); i++) {
                    int w = computeLetterWidth();
                    int h = computeLetterHeight(((GridLayout) v));
                    FrameLayout letter = (FrameLayout) ((GridLayout) v).getChildAt(i);
                    ViewGroup.LayoutParams params = letter.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    letter.setLayoutParams(params);
                }
                skipLayout = true;
            }
        });
    }

    /**
     * The grid has six columns with seven letter_padding gaps and padding on both sides. For
     * example, a 1080 px screen with 8 px gaps and 16 px grid padding gives (1080 - 56 - 32) / 6 =
     * 165.
     */
    private int computeLetterWidth() {
        Point displaySize = FragmentUseful.getScreenSize(getContext());
        int spacing = getResources().getDimensionPixelSize(R.dimen.letter_padding) * 7;
        int outsideMargin = getResources().getDimensionPixelOffset(R.dimen.letters_grid_padding) * 2;
        return (displaySize.x - spacing - outsideMargin) / 6;
    }

    /**
     * The number of rows is pieces divided by six, rounded up, and the padded grid height is split
     * evenly across them. For example, 14 pieces give 3 rows, and a 600 px grid with 16 px padding
     * gives (600 - 32) / 3 = 189.
     */
    private int computeLetterHeight(GridLayout grid) {
        double div = (double) mLevel.pieces.size() / 6;
        int nLines = (int) Math.ceil(div);
        if (nLines == 0) {
            // No pieces to lay out.
            return 30;
        }

        int outsideMargin = getResources().getDimensionPixelOffset(R.dimen.letters_grid_padding) * 2;
        return (grid.getHeight() - outsideMargin) / nLines;
    }

    /**
     * The grid starts at 30% opacity and animates to fully opaque.
     */
    private void setLetters() {
        GridLayout grid = mLayout.findViewById(R.id.letters);
        populateLetters(grid, computeLetterHeight(grid), computeLetterWidth());
        grid.setAlpha((float) .3);
        grid.animate().alpha(1).start();
    }

    /**
     * Shows the large picture and, if decoding it runs out of memory, falls back to the thumbnail.
     * The picture and the activity's zoom button both open the full-screen image.
     */
    private void setImage() {
        ImageView photoView = mLayout.findViewById(R.id.image);
        try {
            photoView.setImageDrawable(Useful.drawableFromAsset("pictures_large/" + mLevel.imageId + ".jpg", getContext()));
        } catch (OutOfMemoryError e) {
            photoView.setImageDrawable(Useful.drawableFromAsset("pictures_thumbnails/" + "thumb_" + mLevel.imageId + ".jpg", getContext()));
            Log.e("InLevelFragment", "Out of memory loading asset");
        }
        OnClickListener zoomListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentUseful.pushFragmentOnTop(InLevelFragment.this, ImageFullScreenFragment.newInstance(mLevel.imageId));
                resetRewardedTimer();
            }
        };
        photoView.setOnClickListener(zoomListener);
        // The zoom button belongs to the activity, not to this layout, which is why onDestroy
        // hides it again.
        View bt = mActivity.findViewById(R.id.zoom);
        bt.setVisibility(View.VISIBLE);
        bt.setOnClickListener(zoomListener);
    }

    /**
     * Reads the pieces back from the tile text views in stack order, bottom first.
     */
    private ArrayList<String> getSelectedLettersAsStringArray() {
        ArrayList<String> letters = new ArrayList<>();
        for (FrameLayout selectedLetterLayout : selectedLetters) {
            TextView TV = selectedLetterLayout.findViewById(R.id.textView);
            letters.add(TV.getText().toString());
        }
        return letters;
    }

    /**
     * Toggles one tile. An ENABLED tile becomes PRESSED and is pushed onto the selection. Any
     * other status returns to ENABLED and the tile is removed from the selection. The selection is
     * then revalidated: on a match the word is shown without dashes and winWord runs; otherwise
     * the partial word is shown with dashes.
     */
    public void pressLetter(int id) {
        boolean deselected = false;

        // fail-safe
        if (paused || id < 0)
            return;
        // Must run before the status is read. It turns a HIGHLIGHTED tooltip tile back to ENABLED,
        // so tapping the hinted tile selects it instead of being treated as a deselect.
        hideToolTip();
        FrameLayout letterView = lettersLayouts.get(id);
        LetterStatus currentStatus = mLevel.piecesStatus.get(id);
        LetterStatus newStatus;
        if (currentStatus == LetterStatus.ENABLED)
            newStatus = LetterStatus.PRESSED;
        else {
            newStatus = LetterStatus.ENABLED;
            deselected = true;
        }
        mLevel.piecesStatus.set(id, newStatus);
        setLettersVisualStatus(letterView, newStatus);
        // remove takes out the tile wherever it sits in the stack, so deselecting a middle tile
        // shortens the word at that point.
        if (!deselected)
            selectedLetters.push(letterView);
        else
            selectedLetters.remove(letterView);
        ArrayList<String> letters = mLevel.validateWord(getSelectedLettersAsStringArray());
        if (letters != null) {
            setTextViewText(letters, true);
            winWord();
        } else
            setTextViewText(getSelectedLettersAsStringArray(), false);
    }

    /**
     * Mutates the tile background before changing it, so that tiles inflated from the same
     * drawable do not share color or alpha changes. Nothing is drawn when guardAttached() returns
     * true.
     */
    private void setLettersVisualStatus(FrameLayout letterLayout, LetterStatus letterStatus) {
        if (guardAttached())
            return;
        TextView letterTV = letterLayout.findViewById(R.id.textView);
        GradientDrawable bg = (GradientDrawable) letterTV.getBackground();
        bg.mutate();
        switch (letterStatus) {
            case DISABLED:
                // DISABLED first applies the ENABLED colors, then fades the background to alpha 30
                // and disables the view, which also stops its touch listener.
                setLettersVisualStatus(letterLayout, LetterStatus.ENABLED);
                bg.setAlpha(30);
                letterLayout.setEnabled(false);
                break;
            case ENABLED:
                bg.setColor(Color.WHITE);
                letterTV.setTextColor(getResources().getColor(R.color.darkText));
                break;
            case PRESSED:
                bg.setColor(getResources().getColor(R.color.blue));
                letterTV.setTextColor(Color.WHITE);
                break;
            case HIGHLIGHTED:
                bg.setColor(getResources().getColor(R.color.orange));
                letterTV.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Levels whose index reaches the configured first_image_index_with_ads get an interstitial on
     * completion.
     */
    private boolean levelHasAds() {
        return mLevel.mIndex >= getMainActivity().mConfig.first_image_index_with_ads;
    }

    /**
     * Swaps the input area for the well-played banner, which shows the configured word reward in
     * its text format. Two seconds later (zero in test mode) it restores the input, disables the
     * used tiles and empties the selection. It then either resumes the clock or, if the level is
     * complete, finishes it.
     */
    private void showWellPlayedView() {
        // Uses the circle at the current score, which is also where the reward's pay animation
        // starts on screen.
        View currentWordCircle = mLayout.findViewById(mWordIds[mLevel.getScore()]);
        final View inputLayout = mLayout.findViewById(R.id.input_layout);
        final View wellPlayed = mLayout.findViewById(R.id.well_played);

        TextView TV = wellPlayed.findViewById(R.id.text_view);
        TV.setText(String.format(TV.getText().toString(), mActivity.mConfig.word_found_reward));

        inputLayout.setVisibility(View.GONE);
        wellPlayed.setVisibility(View.VISIBLE);
        ImageView logo = wellPlayed.findViewById(R.id.image_view);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(100);
        logo.setBackground(gd);

        long delay = testMode ? 0 : 2000;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                inputLayout.setVisibility(View.VISIBLE);
                wellPlayed.setVisibility(View.GONE);
                // The tiles of the found word stay on the stack until this point. That is why they
                // are disabled here and not in pressLetter.
                for (FrameLayout letterView : selectedLetters)
                    setLettersVisualStatus(letterView, LetterStatus.DISABLED);
                selectedLetters.clear();

                if (mLevel.isCompleted()) {
                    pauseTime();
                    if (rewardPopupTimer != null)
                        rewardPopupTimer.cancel();
                    mActivity.mPlayer.unlockLevelIfAllDone();
                    // A lowestTimespent of 0 means no best time has been recorded yet, so the
                    // first completion always stores its time.
                    if (mLevel.timespent < mLevel.lowestTimespent || mLevel.lowestTimespent == 0)
                        mLevel.setLowestTimespent(mLevel.timespent, mActivity);

                    Bundle params = new Bundle();
                    params.putInt("Pic number", mLevel.mIndex + 1);
                    params.putInt("Time spent on pic", mLevel.getElapsedSeconds());
                    mActivity.fbLogger.logEvent("Pic completed", params);

                    MainActivity.trackSeriesEvent(mActivity, -1, "7f8h1v", 1, "vdzoy8", 5, "kg7t7x", 10, "808jxz", 25, "ze3wu9");
                    MainActivity.trackSeriesEvent(mActivity, 50, "f27opr", 0, "", 0, "", 0, "", 0, "");

                    // A player who left the level meanwhile keeps the completion but gets no offer.
                    if (guardAttached())
                        return;

                    // With ads, suggestReward waits for the interstitial to close through
                    // Ad.onInterstitialClose. Without ads, it is called right away.
                    if (levelHasAds()) {
                        Ad.onInterstitialClose = new JavaHelpers.Callback() {
                            @Override
                            public void call() {
                                suggestReward();
                            }
                        };
                        Ad.showInterstitial(getMainActivity());
                    } else
                        suggestReward();

                } else
                    playTime();
            }
        }, delay);

        // The reward is passed to pay negated, the same call that charges bonus_part_cost for the
        // letter joker. The circle's screen location is passed along.
        int[] location = new int[2];
        currentWordCircle.getLocationOnScreen(location);
        int reward = mActivity.mConfig.word_found_reward;
        mActivity.mPlayer.pay(-reward, location);
    }

    /**
     * Shows the end-of-level popup, adding the time bonus when the clock has not run out. Its
     * result saves the elapsed time and, 300 ms later, offers a rewarded video. Declining closes
     * the level. Watching it shows a thank-you popup with the video reward, and that popup's
     * result closes the level. A failed video also closes the level.
     */
    private void suggestReward() {
        String message = String.format(getString(R.string.game_end_default_message), mLevel.getElapsedTimeString());
        int timeReward = 0;
        // The time bonus applies only while elapsed time is not above LevelModel.timeout. The
        // message then states the timeout, the time taken and the bonus.
        if (!timesUp()) {
            timeReward = mActivity.mConfig.time_bonus_reward;
            message = String.format(getString(R.string.game_end_time_reward_message),
                    mLevel.secondsToTimeString(LevelModel.timeout),
                    mLevel.secondsToTimeString(getElapsedTime()),
                    timeReward);
        }

        // The bonus is passed negated, the same sign convention used with pay.
        OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(message, - timeReward);
        mActivity.mOnFragmentResult = new Runnable() {
            @Override
            public void run() {
                mLevel.setElapsedTime(getElapsedTime(), getContext());
                final String message = String.format(Locale.getDefault(), getString(R.string.free_coins_message), mActivity.mConfig.image_end_rewarded_video_reward);
                final OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(
                        String.format(Locale.getDefault(),
                                getString(R.string.image_end_rewarded_video_details),
                                message), 0, true);
                popup.logo = R.drawable.rewarded_video_large;
                popup.logo_background = R.drawable.joker_background;
                popup.logo_padding = Useful.dpToPx(10, getContext());
                // The offer is pushed after a 300 ms delay rather than right away.
                // mOnFragmentResultCb is assigned below, before that delayed push runs.
                Useful.delay(300).then(value -> {
                    FragmentUseful.pushFragmentOnTop(mActivity.getSupportFragmentManager(), popup);
                });

                // dismiss is true when the player declines the video offer, which closes the level
                // at once.
                mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
                    @Override
                    public void call(Boolean dismiss) {
                        if (dismiss) {
                            backClose();
                            return;
                        }
                        Ad.rewardVideo(mActivity).thenOnUI(getActivity(), new Promise.Callback() {
                            @Override
                            public Object run(Object value) {
                                int reward_amount = mActivity.mConfig.image_end_rewarded_video_reward;
                                final String message = String.format(Locale.getDefault(),
                                        getString(R.string.free_coins_message),
                                        reward_amount);
                                final OkButtonPopupFragment thankFor = OkButtonPopupFragment.newInstance(
                                        String.format(
                                                getString(R.string.rewarded_video_thank_you), message),
                                        - reward_amount, false);
                                thankFor.logo = R.drawable.rewarded_video_large;
                                thankFor.logo_background = R.drawable.joker_background;
                                thankFor.logo_padding = Useful.dpToPx(10, getContext());
                                mActivity.mOnFragmentResult = new Runnable() {
                                    @Override
                                    public void run() {
                                        backClose();
                                    }
                                };
                                FragmentUseful.pushFragmentOnTop(
                                        mActivity.getSupportFragmentManager(),
                                        thankFor);
                                return null;
                            }
                        }).fail(new JavaHelpers.CallBackWithArg<Exception>() {
                            @Override
                            public void call(Exception e) {
                                backClose();
                            }
                        });
                        Ad.doNotReward = true;
                    }
                };
            }
        };
        FragmentUseful.pushFragmentOnTop(getFragmentManager(), popup);
    }

    /**
     * Runs right after validateWord accepts the selection. It updates the word circles, stops the
     * clock and saves the found words. It then animates each selected tile and, after 900 ms (zero
     * in test mode), hands over to showWellPlayedView.
     */
    private void winWord() {
        mActivity.registerWordFound();
        mActivity.allowsInterstitial = true;
        Useful.playSound(getContext(), mLevel.isCompleted() ? R.raw.image_completed : R.raw.word_completed);
        // Highlights the next circle. The score must already count the word just accepted, because
        // the completion checks here use the same model state.
        setWordCount(mLevel.getScore() + 1);
        Animate.animateValidation(getWordTextView());
        mClearButton.setVisibility(View.INVISIBLE);
        // Also sets paused, which blocks pressLetter until showWellPlayedView calls playTime
        // again.
        pauseTime();
        mLevel.saveFoundWords(getContext());

        long delay = 0;
        // The tile animations are staggered by 300 ms each. Three tiles start at 300, 600 and 900
        // ms, which matches the 900 ms wait before the banner.
        for (View selectedLetter : selectedLetters) {
            delay += 300;
            Animate.animateValidation(selectedLetter, delay);
        }

        long wpDelay = testMode ? 0 : 900;
        Handler handler = new Handler();
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWellPlayedView();
                    getWordTextView().setText("");
                }
            }, wpDelay);
        } catch (IllegalStateException e) {
            Log.e("InLevelFragment", "State is illegal");
        }
    }

    private TextView getWordTextView() {
        return mLayout.findViewById(R.id.wordTextView);
    }

    /**
     * Concatenates the pieces into HTML for the word view. For an unfinished word each piece is
     * followed by an orange dash, so ["ab", "c"] shows as ab-c-.
     */
    @SuppressLint("SetTextI18n")
    private void setTextViewText(ArrayList<String> letters, Boolean isValid) {
        TextView TV = getWordTextView();
        String text = "";

        for (String letter : letters) {
            text += letter;
            // An empty piece still takes one space, so it stays visible in the word.
            if (letter.isEmpty())
                text += " ";
            if (!isValid)
                text += "<font color='#ff6634'>-</font>";
        }

        TV.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        // The clear button is shown only while something is selected.
        mClearButton.setVisibility(letters.size() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Pops up and rotates the two joker buttons and wires the hint, letter-joker and clear
     * buttons. Every click restarts the rewarded-popup countdown.
     */
    private void setButtons() {
        final ImageButton letterJoker = mLayout.findViewById(R.id.joker_letter);
        jokerFriends = mLayout.findViewById(R.id.joker_friends);

        Runnable onFront = new Runnable() {
            @Override
            public void run() {
                Useful.animateChillRotate(jokerFriends, -1);
            }
        };
        Useful.animatePopsUp(jokerFriends, 1, onFront);

        onFront = new Runnable() {
            @Override
            public void run() {
                Useful.animateChillRotate(letterJoker);
            }
        };
        Useful.animatePopsUp(letterJoker, 1, onFront);

        jokerFriends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once the hint has been used for this image, the button does nothing. It is
                // greyed out at setup and whenever the hint gets marked.
                if (mActivity.mPlayer.hasWatchedHintForLevel(mLevel.imageId))
                    return;
                triggerRewardedHintPopup();
                resetRewardedTimer();
            }
        });

        letterJoker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paused)
                    return;
                // The first use of the letter joker is free: a popup explains it, and its result
                // grants the letter and records that the popup was seen. Later uses charge
                // bonus_part_cost.
                if (!mActivity.mPlayer.hasSeenLetterJokerPopup()) {
                    OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(getResources().getString(R.string.free_letter), 0, true);
                    popup.logo = R.drawable.joker_letter;
                    popup.logo_background = R.drawable.joker_background;
                    popup.logo_padding = Useful.dpToPx(15, getContext());

                    mActivity.mOnFragmentResult = new Runnable() {
                        @Override
                        public void run() {
                            grantLetterJoker();
                            mActivity.mPlayer.setSawLetterJokerPopup();
                        }
                    };

                    FragmentUseful.pushFragmentOnTop(InLevelFragment.this, popup);
                }
                else {
                    // When pay returns false, no letter is granted and the coin store opens
                    // instead.
                    int[] locationOnScreen = Useful.getLocationCenter(letterJoker);
                    if (!mActivity.mPlayer.pay(mActivity.mConfig.bonus_part_cost, locationOnScreen)) {
                        BuyCoinPopupFragment popup = BuyCoinPopupFragment.newInstance();
                        FragmentUseful.pushFragmentOnTop(InLevelFragment.this, popup);
                    } else
                        grantLetterJoker();
                }
                resetRewardedTimer();
            }
        });

        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                resetRewardedTimer();
            }
        });
        if (mActivity.mPlayer.hasWatchedHintForLevel(mLevel.imageId))
            setJokerFriendsGreyedOut();
    }

    /**
     * Restarts the 15 s rewarded-popup countdown after player activity, setting the tick count
     * back to zero. Once the popup has fired (count at 2 or more), the timer is only cancelled and
     * stays off.
     */
    private void resetRewardedTimer() {
        if (rewardPopupTimer == null)
            return;
        rewardPopupTimer.cancel();
        if (sawRewardPopup < 2) {
            sawRewardPopup = 0;
            rewardPopupTimer.start();
        }
    }

    private boolean skipLayout = false;
    private boolean ignoredFirstTick = false;
    /**
     * Presses the next correct tile. If the current selection fits no word, the selection is
     * cleared and the search is repeated from an empty selection.
     */
    public void grantLetterJoker() {

        if (whichLetterShouldIPress() == -1)
            clearSelection();

        int letterToGive = whichLetterShouldIPress();

        // No tile fits even from an empty selection, so the level is finished directly: all eight
        // word slots are marked found and saved, the joker cost is passed negated to pay, and the
        // screen goes back.
        if (letterToGive < 0) {
            for (int i = 0; i < 8; i++)
                mLevel.foundWords[i] = true;
            mLevel.saveFoundWords(getContext());
            getMainActivity().mPlayer.pay(- getMainActivity().mConfig.bonus_part_cost, new int[]{0, 0});
            mActivity.mPlayer.unlockLevelIfAllDone();
            getMainActivity().onBackPressed();
        } else
            pressLetter(letterToGive);
        MainActivity.trackSeriesEvent(getContext(), -1, "kcmfg5", 1, "gw9orx", 5, "ae86x5", 10, "n9bsun", -1, "");
    }

    ImageView photo;

    /**
     * The setup order matters: mClearButton must exist before setTextViewText and setButtons use
     * it, and setTimeoutBar assigns progressBar and may start the clock.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tStart = System.currentTimeMillis();
        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_in_level, container, false);
        mClearButton = mLayout.findViewById(R.id.clear);
        photo = mLayout.findViewById(R.id.image_view);
        // The circle for the word being made is one past the number of words already found.
        setWordCount(mLevel.getScore() + 1);
        setTimeoutBar();
        setLetters();
        setImage();
        setTextViewText(new ArrayList<String>(), false);
        setButtons();

        // Tooltips run only on the first two levels: index 0 gets letter hints and index 1 the
        // joker hint.
        if (mLevel.mIndex < 2) {
            Log.d("nadine", "enable tool tip");
            enableToolTip();
        }

        // The first level has no rewarded-hint popup.
        if (mLevel.mIndex > 0)
            enableRewardPopup();

        String mask = getString(R.string.image_number);
        mActivity.setBackLabelText(
                String.format(Locale.getDefault(), mask, mLevel.mIndex + 1));

        return mLayout;
    }

    /**
     * Points at the letter joker button, at most once per install, using the "jokerShown" counter
     * in the "unique" preferences.
     */
    private void showToolTipJoker() {
        SharedPreferences uniqueActions = getContext().getSharedPreferences("unique", Context.MODE_PRIVATE);
        int showCount = uniqueActions.getInt("jokerShown", 0);

        if (showCount < 1) {
            uniqueActions.edit().putInt("jokerShown", showCount + 1).apply();
            View jokerBtn = mLayout.findViewById(R.id.joker_letter);
            int[] jokerCoordinates = Useful.getLocationCenter(jokerBtn);
            // Aims the arrow at the top edge of the button: its center minus half its height.
            int y = jokerCoordinates[1] - jokerBtn.getHeight() / 2;

            showToolTip(jokerCoordinates[0], y, getResources().getString(R.string.joker_bonus_part_info_message));

        }
    }

    private void enableToolTip() {
        // Starting 8s after this call, every 24s: hint the next letter on the
        // first level, suggest the letter joker on the second one.

        if (beforeToolTipTimer != null) {
            return;
        }
        // Long.MAX_VALUE makes the timer effectively never finish, so it serves as a repeating 24
        // s tick, and onFinish stays empty.
        beforeToolTipTimer = new CountDownTimer(Long.MAX_VALUE, 24000) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (mLevel.mIndex == 0) {
                    showToolTip(whichLetterShouldIPress());
                }
                else {
                    showToolTipJoker();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDestroy nulls the timer, so a fragment destroyed within the 8 s never starts
                // it.
                if (beforeToolTipTimer != null)
                    beforeToolTipTimer.start();
            }
        }, 8000);
    }

    /**
     * Starts a repeating 15 s timer. Ticks count only while the store is closed and at least four
     * words are found. The second counted tick pauses the clock and opens the rewarded-hint popup.
     * Since start fires a tick at once, the popup follows about 15 s after the last reset.
     */
    private void enableRewardPopup() {
        rewardPopupTimer = new CountDownTimer(Long.MAX_VALUE, 15000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (BuyCoinPopupFragment.isStoreOpen)
                    return;
                if (mLevel.getScore() < 4)
                    return;

                // Post-increment: the comparison sees the old value, so only the tick that moves
                // the count from 1 to 2 opens the popup, and later ticks never match.
                if (sawRewardPopup++ == 1) {
                    if (guardAttached())
                        return;
                    pauseTime();
                    triggerRewardedHintPopup();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        rewardPopupTimer.start();
    }

    /**
     * Nothing is shown while a video is playing. Dismissing the popup still counts one of the two
     * marks that use up the hint, and resumes the timer.
     */
    private void triggerRewardedHintPopup() {
        OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(
                mActivity.getText(R.string.reward_hint).toString(), 0, true);
        popup.logo = R.drawable.rewarded_video_large;
        popup.logo_background = R.drawable.joker_background;
        popup.logo_padding = Useful.dpToPx(10, getContext());
        if (Ad.videoPlaying)
            return;
        mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
            @Override
            public void call(Boolean dismissed) {
                mActivity.mPlayer.setWatchHintForLevel(mLevel.imageId);
                setJokerFriendsGreyedOut();
                if (dismissed)
                    playTime();
            }
        };
        // Accepting plays a rewarded video. On success the hint is marked used and a free-letter
        // popup follows, whose result grants a letter and resumes the clock. On failure only the
        // clock resumes. Both paths clear Ad.playVideoPromise.
        mActivity.mOnFragmentResult = new Runnable() {
            @Override
            public void run() {
                Ad.rewardVideo(mActivity).thenOnUI(getActivity(), new Promise.Callback() {
                    @Override
                    public Object run(Object value) {
                        mActivity.mPlayer.setWatchHintForLevel(mLevel.imageId);
                        setJokerFriendsGreyedOut();
                        OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(
                                mActivity.getText(R.string.free_letter).toString(), 0, false);
                        popup.logo = R.drawable.rewarded_video_large;
                        popup.logo_background = R.drawable.joker_background;
                        popup.logo_padding = Useful.dpToPx(10, getContext());
                        mActivity.mOnFragmentResult = new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.trackAdjustEvent("xhdg1f");
                                grantLetterJoker();
                                playTime();
                            }
                        };
                        FragmentUseful.pushFragmentOnTop(
                                mActivity.getSupportFragmentManager(), popup);
                        Ad.playVideoPromise = null;
                        return null;
                    }
                }).fail(new JavaHelpers.CallBackWithArg<Exception>() {
                    @Override
                    public void call(Exception e) {
                        playTime();
                        Ad.playVideoPromise = null;
                    }
                });
                Ad.doNotReward = true;
            }
        };
        FragmentUseful.pushFragmentOnTop(mActivity.getSupportFragmentManager(), popup);
    }

    /**
     * Fades the friends-joker background and icon. mutate keeps the change on this button's
     * drawables only.
     */
    private void setJokerFriendsGreyedOut() {
        jokerFriends.getBackground().mutate().setAlpha(140);
        jokerFriends.getDrawable().mutate().setAlpha(150);
        Log.d("nadine", "greying out");
    }

    /**
     * Whole seconds since tStart. Together with the stored timespent this gives getElapsedTime.
     */
    private int getElapsedTimeForSession() {
        return (int) (System.currentTimeMillis() - tStart) / 1000;
    }

    /**
     * Saves the elapsed time and cancels both timers, nulling them so the delayed tooltip start
     * and later resets find nothing. It also resets the activity's zoom button and back label,
     * which this fragment changed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.findViewById(R.id.zoom).setVisibility(View.INVISIBLE);
        mActivity.setBackLabelText("");
        mLevel.setElapsedTime(getElapsedTime(), getContext());
        if (beforeToolTipTimer != null) {
            beforeToolTipTimer.cancel();
            beforeToolTipTimer = null;
        }
        if (rewardPopupTimer != null) {
            rewardPopupTimer.cancel();
            rewardPopupTimer = null;
        }
        mActivity.mInGameFragment = null;
    }

    /**
     * Returns the first unfound word whose pieces agree with the selection over their shared
     * length, or -1. An empty selection matches the first unfound word. For example, with
     * selection ["ca", "t"], word 1 ["ca", "r"] is rejected and word 2 ["ca", "t", "s"] is
     * returned.
     */
    public int getWordCurrentlyMaking() {
        ArrayList<String> selectedLetters = getSelectedLettersAsStringArray();
        for (int i = 0; i < mLevel.words.size(); i++) {
            if (!mLevel.isWordFound(i)) {
                ArrayList<String> word = mLevel.getWordPieces(i);
                boolean levelWord = true;
                // Only the overlap is compared, so a selection longer than the word is judged by
                // the word's length alone.
                for (int j = 0; j < word.size() && j < selectedLetters.size(); j++) {
                    String wordLetter = word.get(j);
                    String selectedLetter = selectedLetters.get(j);
                    if (!wordLetter.equals(selectedLetter))
                        levelWord = false;
                }
                if (levelWord)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Finds the tile for the next piece of the word being made. That piece sits at the index equal
     * to the selection size. The first ENABLED or HIGHLIGHTED tile with that text is returned, or
     * -1 if there is no word or no free tile.
     */
    private int whichLetterShouldIPress() {
        int wordIndex = getWordCurrentlyMaking();
        if (wordIndex == -1)
            return -1;
        int letterIndex = getSelectedLettersAsStringArray().size();
        String letterToPress = mLevel.getWordPieces(wordIndex).get(letterIndex);
        for (int i = 0; i < mLevel.pieces.size(); i++) {
            LetterStatus status = mLevel.piecesStatus.get(i);
            String letter = mLevel.pieces.get(i);
            if ((status == LetterStatus.ENABLED || status == LetterStatus.HIGHLIGHTED) && letter.equals(letterToPress))
                return i;
        }
        return -1;
    }

    /**
     * Resets the selected tiles' colors and every PRESSED status in the model. Found-word tiles
     * stay DISABLED, because only PRESSED entries are reset.
     */
    private void clearSelection() {
        for (FrameLayout selectedLetter : selectedLetters) {
            setLettersVisualStatus(selectedLetter, LetterStatus.ENABLED);
        }
        selectedLetters.clear();
        for (int i = 0; i < mLevel.piecesStatus.size(); i++) {
            LetterStatus status = mLevel.piecesStatus.get(i);
            if (status == LetterStatus.PRESSED) {
                mLevel.piecesStatus.set(i, LetterStatus.ENABLED);
            }
        }
        setTextViewText(new ArrayList<String>(), false);
    }

    /**
     * While paused, only the stored timespent counts. Otherwise the seconds of the running stretch
     * are added.
     */
    private int getElapsedTime() {
        return mLevel.timespent + (paused ? 0 : getElapsedTimeForSession());
    }

    private boolean timesUp() {
        return getElapsedTime() > LevelModel.timeout;
    }

    /**
     * Fraction of time left, between 0 and 1. For example, a timeout of 120 with 30 s elapsed
     * gives 0.75, and once the time is over it stays at 0.
     */
    private float getProgressBarLength() {
        int time = LevelModel.timeout - getElapsedTime();
        time = time < 0 ? 0 : time;
        return (float)time / LevelModel.timeout;
    }

    /**
     * Saves the elapsed time before setting paused, because getElapsedTime drops the session
     * seconds once paused is true. A second call in a row saves the same value again.
     */
    public void pauseTime() {
        Log.d("nadine", "pause time");
        progressBar.clearAnimation();
        mLevel.setElapsedTime(getElapsedTime(), getContext());
        paused = true;
        // Replaces the running bar animation with one lasting 100000000 ms, so the bar stays at
        // its current length.
        ScaleAnimation anim = new ScaleAnimation(getProgressBarLength(), 0f, 1f, 1);
        anim.setDuration(100000000);
        progressBar.startAnimation(anim);
    }

    /**
     * Restarts the running stretch from now and, if time remains, shrinks the bar linearly from
     * its current length to zero over the remaining seconds. For example, a timeout of 120 with
     * timespent 30 gives a 90 s animation starting at 0.75.
     */
    public void playTime() {
        Log.d("nadine", "play time now");
        tStart = System.currentTimeMillis();
        paused = false;
        if (getProgressBarLength() > 0) {
            progressBar.setScaleX(1);
            ScaleAnimation anim = new ScaleAnimation(getProgressBarLength(), 0f, 1f, 1);
            anim.setInterpolator(new LinearInterpolator());
            // Uses mLevel.timespent, which pauseTime updated through setElapsedTime, so the
            // duration matches the length just computed.
            anim.setDuration(1000 * (LevelModel.timeout - mLevel.timespent));
            anim.setFillAfter(true);
            progressBar.startAnimation(anim);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLevel.isCompleted();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTime();
    }

    /**
     * A completed level keeps its clock stopped when the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mLevel.isCompleted())
            playTime();
    }

    /**
     * Removes the tooltip views and, if a tile was highlighted, stops its pulse. The tile is set
     * back to ENABLED only if it is still HIGHLIGHTED, so a status changed in the meantime is
     * kept.
     */
    void hideToolTip() {
        mLayout.removeView(toolTip);
        mLayout.removeView(arrowTip);
        toolTip = null;
        arrowTip = null;
        if (highlightedLetterId == null)
            return;
        FrameLayout letter =  lettersLayouts.get(highlightedLetterId);
        letter.clearAnimation();
        if (mLevel.piecesStatus.get(highlightedLetterId) == LetterStatus.HIGHLIGHTED) {
            setLettersVisualStatus(letter, LetterStatus.ENABLED);
            mLevel.piecesStatus.set(highlightedLetterId, LetterStatus.ENABLED);
        }
        highlightedLetterId = null;
    }

    /**
     * Adds a text bubble and a down arrow over mLayout, aimed at screen point (left, top), and
     * removes them after 5 s. Any previous tooltip is hidden first. The positions are set only
     * once each view has been measured, since the heights are needed.
     */
    void showToolTip(final int left, final int top, String text) {
        if (getContext() == null)
            return;
        if (toolTip != null)
            hideToolTip();

        toolTip = (FrameLayout) ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip, null);

        TextView textView = toolTip.findViewById(R.id.text_view);
        if (text != null)
            textView.setText(text);

        arrowTip = new ImageView(getContext());
        arrowTip.setScaleType(ImageView.ScaleType.FIT_XY);
        arrowTip.setAdjustViewBounds(true);
        Drawable arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        arrowTip.setImageDrawable(arrowDrawable);

        final int arrowWidth = Useful.dpToPx(20, getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(arrowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowTip.setLayoutParams(params);

        ViewHelpers.whenViewHasLayout(arrowTip, new JavaHelpers.Callback() {
            @Override
            public void call() {
                if (guardAttached())
                    return;
                // top_bar_height is subtracted from the screen y, and the arrow is lifted by its
                // own height so its tip lands on the target.
                int topC = top - getResources().getDimensionPixelSize(R.dimen.top_bar_height) - arrowTip.getHeight();
                int leftC = left - arrowWidth / 2;

                arrowTip.setX(leftC);
                arrowTip.setY(topC);
                arrowTip.invalidate();
            }
        });
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        toolTip.setLayoutParams(layoutParams);

        mLayout.addView(toolTip);
        mLayout.addView(arrowTip);

        ViewHelpers.whenViewHasLayout(toolTip, new JavaHelpers.Callback() {
            @Override
            public void call() {
                if (guardAttached())
                    return;
                int topC = top - getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height) - toolTip.getHeight() - arrowTip.getHeight();
                int leftC = left - toolTip.getWidth() / 2;

                // Keeps the bubble on screen with a 4 dp margin. For example, a 300 px wide bubble
                // aimed at x = 50 would start at -100, so it is moved to 4 dp.
                if (leftC < 0)
                    leftC = Useful.dpToPx(4, getContext());
                else if (leftC + toolTip.getWidth() > Useful.getScreenWidth(getActivity()))
                    leftC = Useful.getScreenWidth(getActivity()) - Useful.dpToPx(4, getContext()) - toolTip.getWidth();

                toolTip.setX(leftC);
                toolTip.setY(topC);
                toolTip.invalidate();
            }
        });

        // The removal is skipped if the fragment is no longer added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("nadine", "time to hide the tooltip");
                if (isAdded())
                    hideToolTip();
                else
                    Log.d("nadine", "but is not added");

            }
        }, 5000); // 5s
    }

    /**
     * Highlights and pulses one tile with a winking-emoji bubble. This happens at most three times
     * per install, using the "tooltipHintShown" counter. A negative id, meaning no tile to
     * suggest, does nothing.
     */
    void showToolTip (int letterId) {
        if (letterId < 0)
            return;
        if (guardAttached())
            return;
        SharedPreferences uniqueActions = getContext().getSharedPreferences("unique", Context.MODE_PRIVATE);
        int showCount = uniqueActions.getInt("tooltipHintShown", 0);

        if (showCount < 3) {
            uniqueActions.edit().putInt("tooltipHintShown", showCount + 1).apply();
            highlightedLetterId = letterId;
            FrameLayout letter = lettersLayouts.get(letterId);
            int[] letterCoordinates = Useful.getLocationCenter(letter);
            // Aims the arrow at the tile's top edge: its center minus half of letter_height.
            int y = letterCoordinates[1] - getResources().getDimensionPixelSize(R.dimen.letter_height) / 2;

            showToolTip(letterCoordinates[0], y, StringHelpers.getEmojiByUnicode(0x1F609));
            TextView textView = toolTip.findViewById(R.id.text_view);
            textView.setTextSize(22);

            // Pulses the tile around its center between 110% and 100% every 2 s, until hideToolTip
            // clears the animation.
            ScaleAnimation anim = new ScaleAnimation(1.1f, 1f, 1.1f, 1f,
                    Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new CycleInterpolator(1));
            anim.setDuration(2000);
            letter.startAnimation(anim);

            setLettersVisualStatus(letter, LetterStatus.HIGHLIGHTED);
            // If a previous tooltip was still open, the showToolTip call above hid it and nulled
            // highlightedLetterId. This branch then marks the tile through letterId.
            if (highlightedLetterId == null) {
                Log.d("nadine", "bug: highlighted letter id is null. Letter id is " + letterId);
                mLevel.piecesStatus.set(letterId, LetterStatus.HIGHLIGHTED);
            } else {
                mLevel.piecesStatus.set(highlightedLetterId, LetterStatus.HIGHLIGHTED);
            }
        }
    }

    /**
     * Plays the level by pressing the suggested tile repeatedly. It calls done(true) and goes back
     * once the level is complete, or done(false) when no tile can be suggested first.
     */
    private void testAllWords(final JavaHelpers.CallBackWithArg<Boolean> done) {
        int letterToPress = whichLetterShouldIPress();
        if (letterToPress < 0 && mLevel.isCompleted()) {
            getMainActivity().onBackPressed();
            done.call(true);
            return;
        } else if (letterToPress < 0) {
            done.call(false);
            return;
        }

        pressLetter(letterToPress);
        testAllWords(done);
    }
}
