/*
 * Shows a playlist's tracks as list rows of title and description, and highlights the row of the
 * current index. The playlist can be swapped or be null. The list redraws only when notified, so a
 * change of current index shows once notifyDataSetChanged runs.
 */
package com.garvalix.mp3.sansinternet;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** List rows of a playlist: each track's title and description, the current track's row marked. */
public class PlaylistAdapter extends BaseAdapter {

    /**
     * The activity supplies the layout inflater for new rows.
     */
    private final Activity activity;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so getItem and getView are not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a track across setPlaylist.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts and background until they are set below.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        // Resource 0 clears the highlight that a recycled row may carry from the current track.
        row.setBackgroundResource(playlist.isCurrentIndex(position) ? R.color.current_track_background : 0);
        return row;
    }
}
