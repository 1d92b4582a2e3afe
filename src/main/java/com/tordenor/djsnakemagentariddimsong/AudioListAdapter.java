/*
 * RecyclerView adapter over a Playlist that inflates the given row layout. It binds title and
 * description on every row, and the player state name and the selected flag on the current index
 * only. Taps and long presses become positions handed to the two listener interfaces. setPlaylist
 * swaps the data and redraws every row, and a null playlist gives an empty list.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track, and the current one its player state. A tap plays the
 * row, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView titleView;
    final TextView descriptionView;
    final TextView stateView;

    RowHolder(final View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.row_title);
      descriptionView = (TextView) itemView.findViewById(R.id.row_description);
      stateView = (TextView) itemView.findViewById(R.id.row_state);
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * Not final, because setPlaylist replaces it; it may be null.
   */
  private Playlist playlist;

  public AudioListAdapter(final Context context, final ItemClickListener clickListener,
                          final ContextMenuListener menuListener, final Playlist playlist,
                          final int rowLayout) {
    inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(final int position) {
    // Null when no playlist is set; otherwise whatever Playlist.getItem gives for that position.
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
    // Listeners are attached once per holder and read the position at event time through
    // getAdapterPosition. A recycled row therefore reports its current position, which can be -1
    // (NO_POSITION) while the list is being redrawn.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(final ContextMenu menu, final View view,
                                      final ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, final int position) {
    // No null check is needed: binding happens only when getItemCount is above zero, and that
    // requires a playlist.
    final AudioItem item = playlist.getItem(position);
    final boolean current = playlist.isCurrentIndex(position);
    holder.titleView.setText(item.title);
    holder.descriptionView.setText(item.description);
    holder.stateView.setText(current ? playlist.playerState.name() : "");
    // Non-current rows are cleared explicitly because recycled views keep the selection from their
    // previous binding.
    holder.itemView.setSelected(current);
  }
}
