/*
 * Binds a Playlist to a RecyclerView: the item count and row text come from the playlist held, and
 * each row forwards taps and long presses to the two listeners given at construction. setPlaylist
 * swaps the playlist and redraws every row. A null playlist shows no rows.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's list: one per sound of its playlist, with the sound's title; the
 * current sound's row is marked. A tap goes to the ItemClickListener, a long press fills the
 * context menu through the ContextMenuListener, each with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ in size and in its current item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist or the position is out of range, such as NO_POSITION (-1)
        // from a row being removed.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so here the playlist is non-null
        // and the item exists.
        holder.title.setText(playlist.getItem(position).title);
        // The activated state marks the current sound's row. It is reset on every bind, so a
        // recycled row loses an old mark.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be NO_POSITION (-1) during a layout change, and the listener
            // receives it unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
