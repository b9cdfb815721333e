package com.telbenex.game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telbenex.game.R;

import java.util.ArrayList;

/**
 * One cell per letter string. A null list counts as zero letters.
 */
public class LettersAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mLetters;

    public LettersAdapter(Context c, ArrayList<String> letters) {
        mContext = c;
        mLetters = letters;
    }

    public int getCount() {
        return mLetters != null ? mLetters.size() : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, and convertView is not reused. The FrameLayout
        // is returned, since its TextView already has it as parent.
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.letters, null);
        TextView textView = frameLayout.findViewById(R.id.textView);
        textView.setText(mLetters.get(position));
        return frameLayout;
    }
}
