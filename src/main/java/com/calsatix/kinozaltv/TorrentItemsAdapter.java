/*
 * Shows torrent entries in a RecyclerView, one row per TorrentItems, with date, title,
 * seeders/peers, size, comments and category drawn as colored HTML text. A single
 * selected_position is shared by binding and by each holder's key and click listeners. The
 * listeners move it and notify the old and new rows, and onBindViewHolder paints the selected row
 * differently. The row text size is read from shared preferences at construction and again on each
 * myNotifyDataSetChanged call. Row events go by layout position to an optional
 * OnTorrentListListener, and currPage holds a page number that callers read and set.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TorrentItemsAdapter extends RecyclerView.Adapter<TorrentItemsAdapter.TorrentLinkViewHolder> {
    private ArrayList<TorrentItems> torrentLinkArrayList;
    private OnTorrentListListener onTorrentListListener;
    /**
     * Index of the highlighted row; it starts at 0, so the first row is highlighted before any
     * input.
     */
    private int selected_position = 0;
    /**
     * Row title size in sp, read from the preference textSizeList with 14 as the default.
     */
    private int sizeList = 0;
    /**
     * Page counter that the fragment reads and sets for paging; the adapter only stores it.
     */
    private int currPage = 0;
    /**
     * Set on attach and used by the key listener to scroll to a newly selected row.
     */
    private RecyclerView recyclerView;
    private Context context;
    public TorrentItemsAdapter(Context context) {
        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("kinozalcli",Context.MODE_PRIVATE);
        sizeList=sharedPreferences.getInt("textSizeList",14);
        this.torrentLinkArrayList=new ArrayList<>();
        currPage=0;
    }


    @Override
    public TorrentLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_torrent_link, parent, false);
        return new TorrentLinkViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView r) {
        super.onAttachedToRecyclerView(r);
        recyclerView = r;
        // With no item animator, the notifyItemChanged calls made on each highlight move redraw
        // rows at once, with no change animation.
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
        String name="";
        // Each field gets its own font color, and the counts and size are bold; Html.fromHtml
        // turns the markup into styled spans for the text view.
        name+="<font color=\"#FFA500\">"+tI.getDate()+"</font>  ";
        name+="<font color=\"#F5FFFA\">"+tI.getTitle()+"</font> ";
        name+="(<font color=\"#228B22\"><b>"+tI.getSeeders()+"</b></font>/";
        name+="<font color=\"#8B0000\"><b>"+tI.getPeers()+"</b></font>) ";
        name+="<font color=\"#87CEFA\"><b>"+tI.getSize()+"</b></font> ";
        name+="<font color=\"#F5FFFA\">"+tI.getComments()+"</font> ";
        holder.textViewLink.setText(Html.fromHtml(name), TextView.BufferType.SPANNABLE);
        // Applied on every bind, so a new size reaches all rows after a full refresh.
        holder.textViewLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeList);
        holder.itemView.setBackgroundColor(selected_position == pos ? Color.DKGRAY : Color.BLACK);

        // The category text is grey HTML; an item whose category was never set shows whatever
        // getCategoryName returns.
        holder.textViewCategoryLink.setText(Html.fromHtml("<font color=\"#B1B1B1\">"+tI.getCategoryName()+"</font> "), TextView.BufferType.SPANNABLE);
        holder.setIsRecyclable(true);

        // alternating row backgrounds, selected row highlighted
        if (pos % 2 == 0) {
            // Example: with selected_position 2, row 2 gets third_line_rv, row 4 gets
            // second_line_rv, and odd row 3 gets first_line_rv below.
            holder.cardView.setBackgroundResource(selected_position != pos?R.drawable.second_line_rv:R.drawable.third_line_rv);
        } else {
            holder.cardView.setBackgroundResource(selected_position != pos?R.drawable.first_line_rv:R.drawable.third_line_rv);
        }
    }

    @Override
    public int getItemCount() {
        return torrentLinkArrayList.size();
    }

    public void setOnTorrentListListener(OnTorrentListListener onTorrentListListener) {
        this.onTorrentListListener = onTorrentListListener;
    }

    public void addAll(ArrayList<TorrentItems> array){
        // The old size is taken before adding so the insert range is correct; for example, 20 rows
        // plus 10 new items gives notifyItemRangeInserted(20, 10).
        int start = torrentLinkArrayList.size();
        torrentLinkArrayList.addAll(array);
        notifyItemRangeInserted(start, array.size());
    }

    public ArrayList<TorrentItems> getTorrentLinkArrayList() {
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentItems> _arrayList) {
        // The adapter keeps the passed list itself, and the list getter returns that same list.
        this.torrentLinkArrayList = _arrayList;
        myNotifyDataSetChanged();
    }
    /**
     * Re-reading the size before the full refresh makes a changed text size preference show when
     * the rows rebind.
     */
    public void myNotifyDataSetChanged() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        sizeList=sharedPreferences.getInt("textSizeList",14);
        super.notifyDataSetChanged();
    }

    class TorrentLinkViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewLink;
        private TextView textViewCategoryLink;
        private CardView cardView;

        public TorrentLinkViewHolder(@NonNull View itemView) {
            super(itemView);
            this.textViewLink = itemView.findViewById(R.id.textViewLink);
            this.textViewCategoryLink = itemView.findViewById(R.id.textViewCategoryLink);
            this.cardView=itemView.findViewById(R.id.card_view);
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A holder with no layout position consumes the event and does nothing else.
                    if (getLayoutPosition() == RecyclerView.NO_POSITION)  {
                        return true;
                    } else {
                        // Only an event on a row other than the selected one moves the highlight
                        // and scrolls there. On the already selected row the method returns false
                        // at once, so the enter check is reached only for the event that moved the
                        // selection.
                        if ( selected_position != getLayoutPosition()) {
                            notifyItemChanged(selected_position);
                            selected_position = getLayoutPosition();
                            notifyItemChanged(selected_position);
                            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,new RecyclerView.State(),selected_position);
                        } else {
                            return false;
                        }
                        // Center, numpad enter and enter report the row to the listener; false is
                        // still returned, so the view's own key handling goes on.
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
                    // A click moves the highlight to the clicked row even if it was already
                    // selected, then reports the position.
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
                    // Returning true consumes the long click, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Each callback gets the holder's layout position, which indexes the adapter's list.
     */
    interface OnTorrentListListener {
        void OnTorrentLinkClick(int pos);
        void OnTorrentLinkLongClick(int pos);
        void  OnTorrentLinkKeyEvent(int pos);
    }
}
