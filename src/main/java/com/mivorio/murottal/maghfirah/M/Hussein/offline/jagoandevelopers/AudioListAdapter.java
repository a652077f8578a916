/*
 * Rows of a track-list screen: one per playlist item, inflated from the row layout the screen
 * names, showing the track's title and description. The playlist's current track carries a mark
 * for the player state (play while preparing or playing, pause while paused). A tap reports the
 * row's position to the OnTrackSelectedListener; a long press builds the row's context menu
 * through the OnTrackContextMenuListener.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A null playlist shows no rows, since getItemCount is then zero and onBindViewHolder is never
 * reached.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the three views found once per inflated row, so binding a reused row does no lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because both the row count and the current track may differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    /**
     * The item at a position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Null covers both a missing playlist and a position outside it, so binding leaves the
        // row's texts empty.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at creation, because a holder is reused
                // for other positions; it can be RecyclerView.NO_POSITION (-1) while a layout is
                // pending, and the listener gets it unchanged.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Setting this listener makes the row long-clickable; the menu items come from the
                // screen's listener.
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the current row takes the player state; every other row counts as Stopped. A
        // current row that is Paused shows the pause icon, one that is Preparing or Playing shows
        // play.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // The current row is marked selected even while the player is stopped.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
        // INVISIBLE, not GONE, keeps the icon's space so rows line up whether or not they carry a
        // mark.
        holder.state.setVisibility(state == AudioService.State.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
