/*
 * Shows the rows of a Playlist that can be swapped at runtime, and reads the current index and
 * playerState on each bind to choose the row's state icon. Row count and item lookup both treat a
 * missing playlist as empty, so RecyclerView never binds a row without one. Each RowHolder is
 * built once per recycled view and sends taps and context-menu requests to the two listeners given
 * to the constructor, with the holder's current adapter position.
 */
package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (the row layout has row_title and row_state): the title,
 * and on the current track whether it plays, is paused or stopped. A tap and a long press on a row
 * go to the listeners with the row's position, which is the playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replacing the list changes every row at once, so only a full notifyDataSetChanged refresh
     * fits; without it RecyclerView would keep showing the old rows and count.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null without a playlist or out of range. */
    public Object getItem(int position)
    {
        // The range check lets callers pass any position, such as a stale one, and get null
        // instead of an exception.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = (AudioItem) getItem(position);
        // A null item, as from a position past the end, shows a blank title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        // The playlist is not null here because binding only happens below getItemCount, which is
        // 0 without one.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);

        // The icon has four outcomes: the current row when Paused gets row_paused, and when in any
        // state other than Stopped it gets row_playing. The current row when Stopped gets
        // row_current, and every other row gets row_idle.
        if (current && playlist.playerState == AudioService.PlaybackState.Paused)
            holder.state.setImageResource(R.drawable.row_paused);
        else if (current && playlist.playerState != AudioService.PlaybackState.Stopped)
            holder.state.setImageResource(R.drawable.row_playing);
        else
            holder.state.setImageResource(current ? R.drawable.row_current : R.drawable.row_idle);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            // The row itself is the touch target, so a tap anywhere on it reaches onClick.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
