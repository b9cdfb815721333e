/*
 * Shows one large picture from the assets across the whole screen. newInstance stores the picture
 * id in the fragment's arguments, and onCreateView reads it back, loads the image and makes a tap
 * on it close the fragment.
 */
package com.telbenex.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telbenex.game.useful.EasyAdri.Useful;

/**
 * A level's picture over the whole screen. Back or a tap on it closes it.
 */
public class ImageFullScreenFragment extends MyFragment {

    public static ImageFullScreenFragment newInstance(String imageId) {
        ImageFullScreenFragment fragment = new ImageFullScreenFragment();
        Bundle args = new Bundle();
        // The id goes into the arguments, not a field, so it is still there when the system
        // rebuilds the fragment.
        args.putString("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_full_screen, container, false);
        ImageView image = view.findViewById(R.id.full_image);
        // For id "abc", this reads the asset "pictures_large/abc.jpg".
        image.setImageDrawable(Useful.drawableFromAsset(
                "pictures_large/" + getArguments().getString("imageId") + ".jpg", getContext()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClose();
            }
        });
        return view;
    }
}
