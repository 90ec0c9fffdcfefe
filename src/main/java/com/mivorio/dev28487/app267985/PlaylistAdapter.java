/*
 * Binds a Playlist's items to RecyclerView rows and routes row clicks and long presses to the host
 * through two callback interfaces. getItemCount, onBindViewHolder and the context menu all read
 * the playlist field, which setPlaylist swaps and then follows with a full redraw. Each holder
 * gets its listeners once, in onCreateViewHolder, and those listeners read the holder's adapter
 * position when the event fires, so a recycled holder reports the row it shows now. The context
 * menu first lets the host add its entries, then appends entries whose group ids are the action
 * codes Radio31956 dispatches on, with the row position as the item id.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a Playlist in the station's row layout (title_text, description_text). A click
 * plays the row; a long press opens its context menu, with the station's own items followed by the
 * play, download and player items that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the holder's adapter position at click time, which can be RecyclerView.NO_POSITION
     * (-1) while the layout is changing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before this adapter appends its own entries, so the host's entries come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it; null means an empty list with zero rows, and
     * getItem returns null for every position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The AudioItem of a row, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data-set notification, because the new list may differ from the old one in length
        // and order, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract;
        // inflating with attachToRoot false lets RecyclerView add the row itself.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                inflater.inflate(rowLayoutId, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read on each click rather than captured here, because the same
                // holder is later rebound to other rows.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                // getItem returns Object, hence the cast; with no playlist the item is null and
                // the menu keeps only the host's entries.
                AudioItem item = (AudioItem) getItem(position);
                if (item == null) { return; }
                // Groups as the stations handle them in onContextItemSelected; the item id is the row.
                if (item.isAsset()) {
                    // Group 14 is used for asset rows and 15 for all others; Radio31956 handles
                    // both by playing the row.
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                } else {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_now);
                }
                // Radio31956 handles group 11 as download-and-play, 12 as a plain download, 13 as
                // cancelling a download and 19 as deleting it.
                if (item.isDownloadable()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_now);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                // The item was non-null, so playlist is set here. Groups 16 to 18 (pause, stop,
                // reset) are offered only on the row the playlist reports as current.
                if (playlist.isCurrentIndex(position)) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Assumes a non-null item: with no playlist getItemCount is 0, so bind is called only for
        // rows the playlist has.
        AudioItem item = (AudioItem) getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.description_text)).setText(item.description);
        // Activated is both set and cleared on every bind, so a recycled view never keeps a
        // previous row's highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
