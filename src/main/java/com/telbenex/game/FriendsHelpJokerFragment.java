/*
 * Popup that rewards sharing a level's image link on Facebook or Messenger. When the view is
 * created it posts the level's id, letters, draw list and index to a share endpoint. The share
 * buttons get their click handlers only once a share URL comes back. A successful share marks that
 * channel as used for this image in SharedPreferences, passes the negated share_coin_reward to the
 * player's pay, and closes the popup one second later. Flags are stored per image and button index
 * (0 Facebook, 1 Messenger, 2 Twitter), and setEnableStatus fades and unhooks any button whose
 * flag is false.
 */
package com.telbenex.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easy.adri.Api;
import com.easy.adri.JavaHelpers;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsHelpJokerFragment extends PopupFragment {

    public static int SHARE_INTENT_RESULT = 42;
    /**
     * Part of every preference key, so it must be set before getShareAuthorization or
     * disableShareForLevel runs; onCreateView sets it before calling requestLink.
     */
    String mImageId;
    /**
     * Set only when the server returns a share URL.
     */
    String mLink;

    /**
     * The bundle keys written here are the ones onCreateView reads back; the image id is stored
     * under "uuid".
     */
    public static FriendsHelpJokerFragment newInstance(String imageId, ArrayList<String> allLetters, ArrayList<String>
        drawList, int levelIndex) {
        FriendsHelpJokerFragment fragment = new FriendsHelpJokerFragment();
        Bundle args = new Bundle();

        args.putString("uuid", imageId);
        args.putStringArrayList("allLetters", allLetters);
        args.putStringArrayList("drawList", drawList);
        args.putInt("levelIndex", levelIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The title is the app name, and the description is the share message with the link formatted
     * in. When messenger is true, a MessageDialog is used and flag index 1 is updated; otherwise a
     * ShareDialog is used with index 0. Both callbacks are registered on the activity's callback
     * manager cbm.
     */
    private void facebookShare(final String mLink, final View shareView, boolean messenger) {
        String title = getString(R.string.home_app_name);
        String text = String.format(Locale.getDefault(), getString(R.string.share_message_text), mLink);

        Uri link = Uri.parse(mLink);

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(text)
                .setContentUrl(link);

        if (!messenger) {
            ShareDialog shareDialog = new ShareDialog(getActivity());
            shareDialog.registerCallback(
                    getMainActivity().cbm,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // The channel is marked used before the reward is paid, so
                            // setEnableStatus shows this button faded the next time the popup is
                            // built for this image.
                            disableShareForLevel(0);
                            int coinsReward = getMainActivity().mConfig.share_coin_reward;
                            int[] loc = new int[2];
                            shareView.getLocationOnScreen(loc);
                            // The reward is passed negated together with the button's on-screen
                            // position; for example, a reward of 50 becomes pay(-50, loc).
                            getMainActivity().mPlayer.pay(- coinsReward, loc);
                            final Handler handler = new Handler();
                            Runnable fn = new Runnable() {
                                @Override
                                public void run() {
                                    backClose();
                                }
                            };
                            // The close runs 1000 ms later on the Handler of the thread that built
                            // it.
                            handler.postDelayed(fn, 1000);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error leave the preference flag untouched, so the button
                            // stays usable.
                            Log.d("devlog", "canceled");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d("devlog", "error");
                        }
                    }
            );
            shareDialog.show(builder.build());
        } else {
            // The Messenger branch mirrors the Facebook one but records flag index 1.
            MessageDialog shareDialog = new MessageDialog(getActivity());
            shareDialog.registerCallback(
                    getMainActivity().cbm,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            disableShareForLevel(1);
                            int coinsReward = getMainActivity().mConfig.share_coin_reward;
                            int[] loc = new int[2];
                            shareView.getLocationOnScreen(loc);
                            getMainActivity().mPlayer.pay(- coinsReward, loc);
                            final Handler handler = new Handler();
                            Runnable fn = new Runnable() {
                                @Override
                                public void run() {
                                    backClose();
                                }
                            };
                            handler.postDelayed(fn, 1000);
                        }

                        @Override
                        public void onCancel() {
                            Log.d("devlog", "canceled");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d("devlog", "error");
                        }
                    }
            );
            shareDialog.show(builder.build());

        }
    }

    /**
     * Builds the POST body from the level data. Letters are joined with commas and the draw list
     * with a bullet character: ["A","B"] gives "A,B", and ["CAT","DOG"] gives "CAT•DOG". cb is
     * called once, with share_url on success and null otherwise.
     */
    private void requestLink(String uuid, ArrayList<String> allLetters, ArrayList<String> drawList, int levelIndex,
                             final JavaHelpers.CallBackWithArg<String> cb) {
        String drawText = TextUtils.join("\u2022", drawList);
        String draw = TextUtils.join(",", allLetters);

        try {
            JSONObject data = new JSONObject();
            data.put("uuid", uuid);
            data.put("draw", draw);
            data.put("draw_text", drawText);
            data.put("index", levelIndex);

            Api api = new Api("https://api.puzzlegame.example");
            api.post("/share", data, new JavaHelpers.CallBackWithArg<JSONObject>() {
                @Override
                public void call(JSONObject arg) {
                    if (arg != null) {
                        try {
                            // The return skips the null fallback below once a URL has been
                            // delivered.
                            cb.call(arg.getString("share_url"));
                            return;
                        } catch (JSONException err) {
                            Log.e("FriendsHelpJoker", err.toString());
                        }
                    }
                    // Reached when the response is null or has no readable share_url.
                    cb.call(null);
                }
            });
        } catch (JSONException err) {
            Log.e("FriendsHelpJokerFrgmnt", err.toString());
            // A failure while building the JSON reports null synchronously, before any request is
            // sent.
            cb.call(null);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_friends_help_popup, container, false);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClose();
            }
        });
        // A tap on the blurred backdrop goes through the activity's back handling rather than
        // calling backClose directly.
        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        TextView reward = view.findViewById(R.id.share_reward);
        // The label's layout text serves as the format pattern, and the configured coin reward is
        // filled into it.
        String text = String.format(Locale.getDefault(), reward.getText().toString(),
                getMainActivity().mConfig.share_coin_reward);
        reward.setText(text);

        // Initializes the Facebook SDK before any share dialog can be created from the handlers
        // below.
        FacebookSdk.sdkInitialize(getContext());

        Bundle args = getArguments();

        mImageId = args.getString("uuid");
        // If no link comes back, the share buttons never get click handlers.
        requestLink(mImageId, args.getStringArrayList("allLetters"), args.getStringArrayList("drawList"),
                args.getInt("levelIndex"), new JavaHelpers.CallBackWithArg<String>() {
            @Override
            public void call(String arg) {
                if (arg == null) return;
                mLink = arg;
                view.findViewById(R.id.share_messenger).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        facebookShare(mLink, v, true);
                    }
                });
                view.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                view.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        facebookShare(mLink, v, false);
                    }
                });

                // setEnableStatus runs after the listeners are installed because it clears the
                // listener of a used channel; swapping the order would leave used buttons
                // tappable.
                setEnableStatus(view, R.id.share_facebook, 0);
                setEnableStatus(view, R.id.share_messenger, 1);
                // Twitter sharing is unavailable, so its button is always shown disabled
                disableShareForLevel(2);
                setEnableStatus(view, R.id.share_twitter, 2);
            }
        });


        return view;
    }


    /**
     * For a button whose flag is false, this fades it to 40% alpha and removes its click listener;
     * authorized buttons are left unchanged.
     */
    private void setEnableStatus(View v, int id, int button) {
        if (!getShareAuthorization(button)) {
            v.findViewById(id).setAlpha(0.4f);
            v.findViewById(id).setOnClickListener(null);
        }
    }


    private boolean getShareAuthorization(int button) {
        // Reports "not authorized" whenever guardAttached() is true, before getActivity() is used.
        if (guardAttached()) return false;

        SharedPreferences settings = getActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
        // The key has the form "share-<imageId>-<button>", so image "abc" on Messenger reads
        // "share-abc-1". A missing key defaults to true, so every channel starts available for a
        // new image.
        return settings.getBoolean("share-" + mImageId + "-" + String.valueOf(button), true);
    }


    private void disableShareForLevel(int button) {
        if (guardAttached()) return;

        SharedPreferences settings = getActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before the delayed close runs.
        settings.edit().putBoolean("share-" + mImageId + "-" + String.valueOf(button), false).commit();
    }

}
