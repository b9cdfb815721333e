/*
 * Builds the settings menu screen and wires each of its buttons. Sound on/off is stored as the
 * "sound_enabled" flag in the "unique" preferences file, defaulting to on when the flag has never
 * been written. setSoundStatus saves that flag, swaps the checkbox icon and mutes or unmutes
 * audio, so the screen always matches the saved value. The other buttons hand off elsewhere: a
 * contact email with device details, app rating, a query that disables ads when the premium pack
 * is owned, the consent popup and the privacy page.
 */
package com.telbenex.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.easy.adri.JavaHelpers;
import com.google.android.gms.ads.MobileAds;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.Useful;

public class MenuFragment extends MyFragment {
    ImageButton mSoundStatus;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the fragment to be attached, because getMainActivity casts the current activity and
     * getSharedPreferences is called on it.
     */
    private SharedPreferences getPrefs() {
        return getMainActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
    }

    /*
     * Whether sound is enabled
     */
    private boolean getSoundStatus() {
        return getPrefs().getBoolean("sound_enabled", true);
    }

    /**
     * Only the notification stream and the Mobile Ads app volume are muted; the other audio
     * streams are left as they are.
     */
    private void mute() {
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        MobileAds.setAppMuted(true);
    }

    public void unmute() {
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        MobileAds.setAppMuted(false);
    }

    private void setSoundStatus(boolean status) {
        // commit writes the flag synchronously, so a getSoundStatus call made right after this one
        // already reads the new value.
        getPrefs().edit().putBoolean("sound_enabled", status).commit();

        int icon_id = status ? R.drawable.checkbox_selected: R.drawable.checkbox;
        // mSoundStatus is only assigned in onCreateView, so this method must not run before the
        // view exists.
        mSoundStatus.setImageDrawable(getResources().getDrawable(icon_id));

        // Mute state follows the flag on every call, including the initial call from onCreateView.
        if (status) {
            unmute();
        } else {
            mute();
        }
    }

    private void toggleSound() {
        // Reads the saved flag rather than the icon, so each tap flips the stored value: true
        // becomes false, and false becomes true.
        setSoundStatus(!getSoundStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        // The back button belongs to the activity layout, not to this fragment's view, so it is
        // looked up on the activity.
        getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        mSoundStatus = v.findViewById(R.id.sound_control);
        // Re-applies the stored value so the icon and mute state are correct each time the view is
        // rebuilt.
        setSoundStatus(getSoundStatus()); // initialize
        mSoundStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
                Useful.click(getContext());
            }
        });

        v.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept as the version text when the package lookup throws NameNotFoundException.
                String version = "Inconnue";
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The device block goes into the email body, so the recipient gets the OS release,
                // app version and device name with the message.
                String infos = "-----------------------\n" +
                        "Android version: " + Build.VERSION.RELEASE + "\n" +
                        "App version: " + version + "\n" +
                        "Device: " + android.os.Build.DEVICE + "\n" +
                        "-----------------------\n\n";
                Log.d("devlog", infos);

                // ACTION_SENDTO with a mailto URI limits the targets to email apps; the chooser
                // then lets the user pick one.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","contact@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_contact_us_subject));
                intent.putExtra(Intent.EXTRA_TEXT, infos);
                startActivity(Intent.createChooser(intent, "Send email..."));

            }
        });

        v.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.rateApp(getContext());
            }
        });

        v.findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback only acts when the item is reported as owned; a false or null
                // result leaves ads enabled and shows nothing.
                getMainActivity().mBilling.queryForItem("tv.yaqua.wordsapart.packpremium", new JavaHelpers.CallBackWithArg<Boolean>() {
                    @Override
                    public void call(Boolean owned) {
                        // owned is a Boolean. The null check keeps the comparison from unboxing
                        // null and throwing.
                        if (owned != null && owned == true) {
                            getMainActivity().mConfig.disableAd();
                            Toast.makeText(getContext(), "Success!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });

        v.findViewById(R.id.privacy_consent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentPopupFragment fragment = ConsentPopupFragment.newInstance();
                // The consent popup is pushed on top of this fragment rather than replacing it, so
                // closing the popup returns to the menu.
                FragmentUseful.pushFragmentOnTop(MenuFragment.this, fragment);
            }
        });

        v.findViewById(R.id.privacy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example"));
                startActivity(intent);
            }
        });



        return v;
    }


}
