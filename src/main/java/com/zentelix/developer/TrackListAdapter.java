/*
 * Binds each Playlist entry to a row inflated from audio_track_row. A row shows its title, shows
 * its description only when that is not empty, and shows a state icon on the selected track while
 * the player is not stopped. setPlaylist swaps the list and rebinds every row. The playlist's
 * selected index and player state are read at bind time, so a change to either shows only after
 * the rows are rebound. Each holder passes taps and context-menu requests to the two listeners
 * with the row's current adapter position.
 */
package com.zentelix.developer;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a playlist: title, description and, on the current track, its player state icon.
 * A tap selects the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * The playlist may be null; getItemCount then reports no rows, so onBindViewHolder is never
     * called without a playlist.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectionListener selectionListener, TrackContextMenuListener contextMenuListener,
                            Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE lets the row shrink when there is no description.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the selected track gets the icon, and only while the player is not stopped;
        // INVISIBLE keeps the icon's space, so titles line up across rows.
        boolean current = playlist.isSelectedIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Paused shows the pause icon and any other state the play icon; setActivated is true only
        // while Playing, which tells Playing apart from Paused on the same view.
        holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.state.setActivated(playlist.playerState == AudioService.PlayerState.Playing);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;
        final TintableImageView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            state = (TintableImageView) view.findViewById(R.id.state);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows moves made since binding;
                    // RecyclerView gives NO_POSITION (-1) for a row that is being removed.
                    selectionListener.onTrackSelected(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Like a tap, the menu request passes the position the row holds at that
                    // moment.
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }

        @Override
        public boolean isDividerEnabled() {
            // Every track row answers true, so each one counts as Selectable with a divider.
            return true;
        }
    }
}
