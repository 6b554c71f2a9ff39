/*
 * Adapts a Playlist to list rows. getCount and getItem read the playlist, or report an empty list
 * while it is null. getView fills a reused or freshly inflated row with the item's title, its
 * description and a play or pause icon. setPlaylist swaps the data and asks the list to rebind;
 * the state icon changes only when that or another notify call makes the list redraw.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter showing the tracks of a playlist, with a play/pause mark on the current track.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever its previous position set, so every view below is set on
        // both branches.
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutRes, parent, false);
        AudioItem item = (AudioItem)getItem(position);

        TextView title = (TextView)row.findViewById(R.id.row_title);
        title.setText(item != null ? item.getTitle() : null);

        TextView description = (TextView)row.findViewById(R.id.row_description);
        String text = item != null ? item.getDescription() : null;
        description.setText(text);
        // An empty or null description collapses its view, so the row shrinks to the title alone.
        description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        // Only the current track shows the player state, and only while playing or paused.
        ImageView state = (ImageView)row.findViewById(R.id.row_state);
        // Zero marks "no icon", since Android resource ids are never zero. Any state other than
        // Playing or Paused, or any row other than the current one, falls through to GONE.
        int icon = 0;
        if (playlist != null && playlist.isCurrentTrack(position)) {
            if (playlist.getPlayerState() == AudioService.PlayerState.Playing) {
                icon = R.drawable.ic_play;
            } else if (playlist.getPlayerState() == AudioService.PlayerState.Paused) {
                icon = R.drawable.ic_pause;
            }
        }
        if (icon != 0) {
            state.setImageResource(icon);
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
        }
        return row;
    }
}
