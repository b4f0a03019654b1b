/*
 * Binds a Playlist's items into RecyclerView rows inflated from a layout the caller chooses. Each
 * row's marker depends on the playlist's playerState and current index, which AudioService writes.
 * The adapter does not observe those fields, so a change shows only when rows are bound again.
 * Each RowHolder forwards taps and context-menu requests to the two listeners with the row's
 * adapter position, and the listeners can resolve that position through getItem.
 */
package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and a play or pause marker on the current track while
 * the service has it. A tap plays the row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The position may be RecyclerView.NO_POSITION (-1) if the row is being removed while tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * The layout must contain android.R.id.text1 and text2 as TextViews and android.R.id.icon as
     * an ImageView, because RowHolder casts them to those types.
     */
    private final int rowLayoutResId;
    /**
     * May be null, and getItem and getItemCount then report nothing. Because the count is 0 in
     * that case, onBindViewHolder never runs while it is null, even though it reads playerState
     * directly.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ both in length and in which row
        // is current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item sets blank text, so a recycled row cannot keep the text of the track it
        // showed before.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        AudioService.State state = playlist.playerState;
        // Only the current row shows a marker, and only while the state is Preparing, Playing or
        // Paused. For example, with current index 2 and state Paused, row 2 shows the pause icon
        // and every other row hides its marker.
        if (playlist.isCurrentIndex(position) && state != null && state != AudioService.State.Stopped) {
            holder.marker.setImageResource(state == AudioService.State.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift
            // between rows.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            marker = (ImageView) itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at click time, so it reflects any moves made after the row
                // was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
