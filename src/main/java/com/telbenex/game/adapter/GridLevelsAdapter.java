package com.telbenex.game.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.game.MainActivity;
import com.telbenex.game.R;
import com.telbenex.game.model.LevelModel;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.util.List;

/**
 * Level grid. Each cell shows position + 1 and its state relative to mPlayer.progress and the
 * selected level.
 */
public class GridLevelsAdapter extends BaseAdapter {

    private List<LevelModel> mLevels;

    private MainActivity mActivity;

    public GridLevelsAdapter(List<LevelModel> levels, MainActivity activity) {
        mActivity = activity;
        mLevels = levels;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return mLevels.size();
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

    /**
     * Builds the cell of the level at the given position: thumbnail, lock or replay icon,
     * selection border and best time.
     *
     * @param position The position of the level.
     * @param convertView The old view to reuse, if any.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the level at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent, so the grid supplies the layout params.
        View cell = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(R.layout.grid_level_cell, null);

        LevelModel level = mLevels.get(position);
        TextView name = cell.findViewById(R.id.count);
        name.setText(Integer.toString(position + 1));

        int progress = mActivity.mPlayer.progress;
        ImageView image = cell.findViewById(R.id.image);
        View borders = cell.findViewById(R.id.borders);
        if (mActivity.mPlayer.selectedLevel == position)
            borders.setBackground(mActivity.getResources().getDrawable(R.drawable.white_borders_bold));
        else
            borders.setBackground(mActivity.getResources().getDrawable(R.drawable.white_borders));

        // Levels past the player's progress show no thumbnail.
        if (progress < position) {
            image.setVisibility(View.INVISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
        }

        Drawable d = Useful.drawableFromAsset("pictures_thumbnails/thumb_" + level.imageId + ".jpg", mActivity);
        // A level whose thumbnail asset is missing is hidden entirely.
        cell.setVisibility(d == null ? View.GONE: View.VISIBLE);
        if (d != null) {
            // The next level to play is dimmed by multiplying each channel by 0x99. For example, a
            // channel of 255 becomes 153.
            if (progress == position)
                d.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);

            image.setImageDrawable(d);
        } else
            image.setImageResource(android.R.color.transparent);

        ImageView button = cell.findViewById(R.id.lock_image);
        // The lock icon shows only on the level equal to progress.
        if (progress == position) {
            button.setVisibility(View.VISIBLE);
            button.setImageDrawable(cell.getResources().getDrawable(R.drawable.image_locked));
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        TextView time = cell.findViewById(R.id.time);
        // Runs after the lock step, so a completed level always shows the replay icon and its best
        // time, and is dimmed.
        if (level.hasEverBeenCompleted()) {
            button.setImageDrawable(cell.getResources().getDrawable(R.drawable.icon_replay));
            button.setVisibility(View.VISIBLE);
            time.setText(level.getBestElapsedTimeString());
            time.setVisibility(View.VISIBLE);

            if (d != null)
                d.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);
        } else {
            time.setVisibility(View.GONE);
        }

        return cell;
    }
}
