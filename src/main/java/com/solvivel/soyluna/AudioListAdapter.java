package com.solvivel.soyluna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a player screen: one row a playlist item, showing its title and marking the
 * current track. A tap on a row goes to the TrackClickListener; a long press builds the row's
 * context menu through the OnItemContextMenuListener. Positions are adapter positions, -1 for a
 * row that has none.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * A row of the layout given to the adapter, which holds row_title and row_current_mark.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final View currentMark;

        RowHolder(View row)
        {
            super(row);

            titleView = row.findViewById(R.id.row_title);
            currentMark = row.findViewById(R.id.row_current_mark);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context ctx, TrackClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the item at a position, or null when the position is not in the playlist
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        RowHolder holder = (RowHolder)viewHolder;
        AudioItem item = getItem(position);

        holder.titleView.setText(item != null ? item.title : null);
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
