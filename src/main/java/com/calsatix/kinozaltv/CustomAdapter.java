/*
 * Feeds spinner rows from two parallel arrays, pairing each title with an image found by drawable
 * resource name, and the dropdown uses the same row view as the closed spinner. The count comes
 * from the titles array alone, so the images array needs at least as many entries. Each row view
 * is inflated once and then reused through a ViewHolder kept in its tag.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapter extends ArrayAdapter<String> {


    Context mContext;
    String[] spinnerTitles;
    String[] spinnerImages;
    int selectedItem;

    public CustomAdapter(Context ctx, String[] titles, String[] images) {

        super(ctx, R.layout.spinner_search_item);

        spinnerTitles = titles;
        spinnerImages = images;
        mContext = ctx;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return spinnerTitles.length;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // A fresh holder is created on every call but replaced by the tagged one when a recycled
        // view is passed in.
        ViewHolder mViewHolder = new ViewHolder();
            if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_menu_list, parent, false);

            mViewHolder.mFlag = convertView.findViewById(R.id.ivFlag);
            mViewHolder.mName = convertView.findViewById(R.id.ivText);
            mViewHolder.mLayot = convertView.findViewById(R.id.ivLayot);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // The drawable id is looked up by name in this app's package each time a row is bound, so
        // image entries are resource names, not ids.
        mViewHolder.mFlag.setImageResource(mContext.getResources().getIdentifier(spinnerImages[pos], "drawable", mContext.getPackageName()));
        mViewHolder.mName.setText(spinnerTitles[pos]);

        return convertView;
    }

    private static class ViewHolder {
        ImageView mFlag;
        LinearLayout mLayot;
        TextView mName;
    }

    public void setSelectedItem(int pos){
        selectedItem=pos;
    }
}
