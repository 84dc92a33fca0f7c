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
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getView(position, cnvtView, prnt);
    }

    @Override
    public int getCount() {
        return spinnerTitles.length;
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {

        ViewHolder mViewHolder = new ViewHolder();
            if (cnvtView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cnvtView = mInflater.inflate(R.layout.list_item_menu_list, prnt, false);

            mViewHolder.mFlag = cnvtView.findViewById(R.id.ivFlag);
            mViewHolder.mName = cnvtView.findViewById(R.id.ivText);
            mViewHolder.mLayot = cnvtView.findViewById(R.id.ivLayot);

            cnvtView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) cnvtView.getTag();
        }

        mViewHolder.mFlag.setImageResource(mContext.getResources().getIdentifier(spinnerImages[pos], "drawable", mContext.getPackageName()));
        mViewHolder.mName.setText(spinnerTitles[pos]);

        return cnvtView;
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
