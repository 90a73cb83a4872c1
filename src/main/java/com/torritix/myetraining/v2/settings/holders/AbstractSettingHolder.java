/*
 * Base for the settings list's view holders. It stores a selection listener and the row's setting
 * position, which the clickable subclasses report through
 * SettingItemSelectedListener.onItemSelected.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractSettingHolder extends RecyclerView.ViewHolder {

    private SettingItemSelectedListener listener;
    /**
     * Clicking subclasses report this value, not the adapter position, so it has to be set again
     * whenever the holder is rebound to a different row.
     */
    private int position;

    protected AbstractSettingHolder(View itemView) {
        super(itemView);

    }

    public SettingItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(SettingItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSettingPosition() {
        return position;
    }

    public void setSettingPosition(int position) {
        this.position = position;
    }

    public interface SettingItemSelectedListener {
        void onItemSelected(int position);
    }
}
