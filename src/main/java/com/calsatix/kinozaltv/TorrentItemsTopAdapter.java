/*
 * Shows torrent entries as a row of poster images, loading each one with Glide from a URL stored
 * in the item's category name. Selection works as in the list adapter. One selected_position is
 * shared by binding and the holder listeners, moved by key or click, with the old and new rows
 * notified and the selected row painted dark gray. Clicks, long clicks and enter-type keys go to
 * an optional OnTorrentListListener by layout position.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class TorrentItemsTopAdapter extends RecyclerView.Adapter<TorrentItemsTopAdapter.TorrentLinkViewHolder> {
    private ArrayList<TorrentItems> torrentLinkArrayList;
    private OnTorrentListListener onTorrentListListener;
    /**
     * Highlighted row index, starting at the first item.
     */
    private int selected_position = 0;
    private int sizeList = 0;
    private int currPage = 0;
    /**
     * Kept on attach so the key listener can scroll to the new selection.
     */
    private RecyclerView recyclerView;
    private Context context;
    private SharedPreferences sharedPreferences;
    public TorrentItemsTopAdapter(Context context) {
        this.context = context;
        this.torrentLinkArrayList=new ArrayList<>();
        this.sharedPreferences = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
    }


    @Override
    public TorrentLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_top, parent, false);
        return new TorrentLinkViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView r) {
        super.onAttachedToRecyclerView(r);
        recyclerView = r;
        // No item animator, so highlight changes redraw at once.
        recyclerView.setItemAnimator(null);
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int _currPage) {
        this.currPage = _currPage;
    }

    @Override
    public void onBindViewHolder(@NonNull final TorrentLinkViewHolder holder, final int pos) {
        final TorrentItems tI = torrentLinkArrayList.get(pos);
        // the category name holds the poster image URL here
        String categoryImageurl = tI.getCategoryName();
        try {
            // The stored URL is percent-encoded; decoding as UTF-8 turns, for example, %2F into /
            // and + into a space. If decoding throws, the string is loaded as stored.
            categoryImageurl= URLDecoder.decode(categoryImageurl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.itemView.setBackgroundColor(selected_position == pos ? Color.DKGRAY : Color.BLACK);
        // The placeholder shows while the image loads, and error_img shows if loading fails.
        RequestOptions myOptions = new RequestOptions();
        myOptions.placeholder(R.drawable.placemark);
        myOptions.error(R.drawable.error_img);
        // The options are set as defaults on the request manager, then the image loads into this
        // row's view; Glide replaces any earlier request for that recycled view.
        Glide.with(context).setDefaultRequestOptions(myOptions).load(categoryImageurl).into(holder.imageViewTop);
    }

    @Override
    public int getItemCount() {
        return torrentLinkArrayList.size();
    }

    public void setOnTorrentListListener(OnTorrentListListener onTorrentListListener) {
        this.onTorrentListListener = onTorrentListListener;
    }

    public ArrayList<TorrentItems> getTorrentLinkArrayList() {
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentItems> _arrayList) {
        // The passed list itself is kept and every row is rebound; no preference is re-read here.
        this.torrentLinkArrayList = _arrayList;
        notifyDataSetChanged();
    }

    class TorrentLinkViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageViewTop;

        public TorrentLinkViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imageViewTop = itemView.findViewById(R.id.imageViewTop);
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A holder with no layout position swallows the key event.
                    if (getLayoutPosition() == RecyclerView.NO_POSITION)  {
                        return true;
                    } else {
                        // Only an event on a new row moves the highlight and scrolls to it. On the
                        // selected row it returns false at once, so the enter check runs only for
                        // the event that moved the selection.
                        if ( selected_position != getLayoutPosition()) {
                            notifyItemChanged(selected_position);
                            selected_position = getLayoutPosition();
                            notifyItemChanged(selected_position);
                            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,new RecyclerView.State(),selected_position);
                        } else {
                            return false;
                        }
                        // Enter-type keys report the row, and false lets the view's own key
                        // handling continue.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER||event.getKeyCode() ==KeyEvent.KEYCODE_ENTER) {
                            if (onTorrentListListener != null) {
                                onTorrentListListener.OnTorrentLinkKeyEvent(getLayoutPosition());
                            }
                        }
                        return false;
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click always reselects the clicked row and then reports it.
                    int pos = getLayoutPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    } else {
                        notifyItemChanged(selected_position);
                        selected_position = pos;
                        notifyItemChanged(selected_position);
                    }
                    if (onTorrentListListener != null) {
                        onTorrentListListener.OnTorrentLinkClick(getLayoutPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onTorrentListListener != null) {
                        onTorrentListListener.OnTorrentLinkLongClick(getLayoutPosition());
                    }
                    // The long click is consumed, so no plain click follows.
                    return true;
                }
            });
        }
    }

    /**
     * Positions passed here index the adapter's list.
     */
    interface OnTorrentListListener {
        void OnTorrentLinkClick(int pos);
        void OnTorrentLinkLongClick(int pos);
        void  OnTorrentLinkKeyEvent(int pos);
    }
}
