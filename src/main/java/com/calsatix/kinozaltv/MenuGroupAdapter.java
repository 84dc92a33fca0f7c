/*
 * Renders drawer menu entries from a GroupItems list, picking a row layout and an icon from each
 * item's group code and parent_id. getCount and getItem read the items field; setItems swaps it
 * and refreshes the list. For child rows of groups 0 and 1, a button opens a popup to open the
 * item or to add it to or remove it from quick access. The choice is reported by position to the
 * OnImageButtonListener. The favourite state is read from preferences when the row is built, and
 * the context is cast to MainActivity to form the preference key.
 */
package com.calsatix.kinozaltv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

public class MenuGroupAdapter extends ArrayAdapter<GroupItems> {

    /**
     * May stay null, in which case popup choices are consumed but do nothing.
     */
    private OnImageButtonListener onImageButtonListener;
    private final Context context;
    private ArrayList<GroupItems> items;
    /**
     * The "kinozalcli" preferences, read each time a popup row is built to get the favourites
     * string.
     */
    private SharedPreferences sharedPrefs;

    static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public ImageButton imageButton;
    }

    public MenuGroupAdapter(Context context, ArrayList<GroupItems> itemsArrayList) {

        super(context, R.layout.first_list_item, itemsArrayList);

        this.context = context;
        this.items = itemsArrayList;

        sharedPrefs = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);

    }
    /**
     * Keeps the given list reference without copying, so later changes to that list appear on the
     * next refresh.
     */
    public void setItems(ArrayList<GroupItems> item) {
        this.items = item;
        notifyDataSetChanged();
    }
    /**
     * The rows are the items field, which setItems can replace.
     */
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public GroupItems getItem(int position) {
        return items.get(position);
    }
    public int getSize() {
        return items.size();
    }

    public void setOnImageButtonListener(MenuGroupAdapter.OnImageButtonListener listener) {
        this.onImageButtonListener = listener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // convertView is never reused: every call inflates a new row.
        View rowView = convertView;
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        // Group 2 is a divider with no label, icon or button, so it returns before the holder is
        // filled.
        if (items.get(position).group == 2) {
            rowView = inflater.inflate(R.layout.divider_list_item, null, true);
            return rowView;
        }

        // Group 1 top-level rows (parent_id 0) use second_list_item. Group 1 children and group 0
        // use third_list_item, group 3 uses first_list_item, and group 4 uses back_list_item.
        if (items.get(position).group == 1) {
            if (items.get(position).parent_id == 0)
                rowView = inflater.inflate(R.layout.second_list_item, null, true);
            else
                rowView = inflater.inflate(R.layout.third_list_item, null, true);
        } else if (items.get(position).group == 0) {
            rowView = inflater.inflate(R.layout.third_list_item, null, true);
        } else if (items.get(position).group == 3) {
            rowView = inflater.inflate(R.layout.first_list_item, null, true);
        } else if (items.get(position).group == 4) {
            rowView = inflater.inflate(R.layout.back_list_item, null, true);
        }

        holder = new ViewHolder();
        holder.textView = rowView.findViewById(R.id.label);
        holder.textView.setText(items.get(position).name);
        rowView.setTag(holder);

        holder.imageView = rowView.findViewById(R.id.icon);
        Resources res = context.getResources();
        int resID;
        // For group 3 the item's id is itself used as the drawable resource; group 4 gets the left
        // arrow and all other groups the right chevron.
        if (items.get(position).group == 3)
            resID = items.get(position).id;
        else if (items.get(position).group == 4)
            resID = res.getIdentifier("ic_keyboard_arrow_left" , "drawable", context.getPackageName());
        else
            resID = res.getIdentifier("ic_chevron_right" , "drawable", context.getPackageName());

        holder.imageView.setImageResource(resID);

        // Rows with parent_id 0 get no popup button handler.
        if (items.get(position).parent_id == 0) return rowView;

        //создаем обработчик onButtonClick

        if ((items.get(position).group == 0) || (items.get(position).group == 1)) {
            holder.imageButton = rowView.findViewById(R.id.selectButton);
            Boolean isFavority = false;
            // The key is per list, as MainActivity keeps it: "favorityMenu" + getMenuChoice().
            String stringFavority = sharedPrefs.getString("favorityMenu" + ((MainActivity) context).getMenuChoice(), "");
            // Ids are stored between '!' marks. A search for id 1 ("!1!") therefore does not match
            // in "!12!!5!", while id 12 does, and the popup then offers removal.
            if (stringFavority.indexOf("!" + items.get(position).id + "!") != -1) isFavority = true;
            // The flag is fixed when the row is built, so after a toggle the popup keeps offering
            // the old choice until getView runs again, for example after setItems.
            Boolean finalIsFavority = isFavority;
            holder.imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    popupMenu.getMenu().add(1, R.id.open_item, 1, "Открыть");
                    if (!finalIsFavority)
                        popupMenu.getMenu().add(1, R.id.add_favority_item, 2, "Добавить в быстрый доступ");
                    else
                        popupMenu.getMenu().add(1, R.id.del_favority_item, 3, "Убрать из быстрого доступа");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Adding and removing both call OnImageButtonClick, so the listener
                            // has to work out the direction itself.
                            if (itemId == R.id.add_favority_item) {
                                if (onImageButtonListener != null) {
                                    onImageButtonListener.OnImageButtonClick(position);
                                }
                                return true;
                            } else if (itemId == R.id.del_favority_item) {
                                if (onImageButtonListener != null) {
                                    onImageButtonListener.OnImageButtonClick(position);
                                }
                                return true;
                            } else if (itemId == R.id.open_item) {
                                if (onImageButtonListener != null)
                                    onImageButtonListener.OnItemsButtonClick(position);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });
        }
        return rowView;
    }

    /**
     * Callbacks take the index into items: OnImageButtonClick for quick-access changes,
     * OnItemsButtonClick for opening.
     */
    interface OnImageButtonListener {
        void OnImageButtonClick(int position);
        void OnItemsButtonClick(int position);
    }
}
