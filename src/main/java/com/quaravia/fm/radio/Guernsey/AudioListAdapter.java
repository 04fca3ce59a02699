/*
 * Binds a playlist to RecyclerView rows. Row taps and long presses are passed back as adapter
 * positions, through ItemClickListener and ContextMenuCreator, so the screen decides what playing
 * or the track menu does. Swapping the playlist refreshes every row.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per item, the current one selected. A tap plays the row; a long press
 * opens its track menu, whose choice reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void playTrackAt(int index);
    }

    public interface ContextMenuCreator {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null; the list then shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null when no playlist is set; an index out of range goes straight to the
        // playlist.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This is only reached while getItemCount is above 0, so the playlist is set.
        holder.title.setText(playlist.getItem(position).title);
        // The selected state marks the current track, and row layouts can style it.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // During layout changes the position can be RecyclerView.NO_POSITION (-1); it is
            // passed on as it is.
            clickListener.playTrackAt(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built for the row's current position, and the chosen item later reaches
            // onContextItemSelected.
            menuCreator.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
