/*
 * Binds each playlist item to a row showing its title and marks the row at the playlist's current
 * index as activated. Row taps and context-menu creation are forwarded, with the row's adapter
 * position, to the two listeners given at construction. The adapter never changes the playlist
 * itself. A null playlist counts as zero rows, and setPlaylist swaps the list and rebinds every
 * row.
 */
package com.eltaRix.kicauburungparkit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, the current track marked; a tap selects the track and a long
 * press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) when
     * the row is no longer bound.
     */
    interface TrackClickListener {
        void onTrackSelected(int viewAdapterPosition);
    }

    interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int viewAdapterPosition);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    Playlist playlist;

    TrackListAdapter(final Context context, final TrackClickListener clickListener,
                     final TrackMenuListener menuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the activated mark to the new
     * list's current index.
     */
    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ((this.playlist != null) ? this.playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        holder.title.setText(this.playlist.getItem(position).title);
        // At most one row is activated. A currentIndex outside 0..size-1 marks none.
        holder.itemView.setActivated(position == this.playlist.currentIndex());
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(final View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.track_row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
