/*
 * Binds each song of a Playlist to a row inflated from audio_track_row, showing its title and its
 * description, and tints the row of the current song. Taps and context-menu requests on a row are
 * passed on as that row's adapter position, to the two listeners given to the constructor.
 * setPlaylist swaps the data and rebinds every row, and a null playlist shows no rows.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's songs, one row each with its title and description; the current song's row is marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position of the tapped row, read when the tap happens, so it can be
     * RecyclerView.NO_POSITION (-1) while that row is not bound to an item.
     */
    public interface TrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * May be null, which getItemCount treats as an empty list.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    /**
     * Resolved once here, so binding a row does not look the colour up again.
     */
    private final int currentColor;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, because the new playlist may differ in length and in its current song.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs against a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // adds the row itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is GONE rather than blank, so it takes no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Both colours are set explicitly because holders are recycled; a reused row would
        // otherwise keep the highlight of an earlier current song.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : Color.TRANSPARENT);
    }

    /**
     * Not static, so it can reach the adapter's two listeners.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            // The holder is registered once per view, when the view is created, rather than on
            // every bind.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
