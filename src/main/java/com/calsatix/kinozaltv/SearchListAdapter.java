package com.calsatix.kinozaltv;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The search history list: one row a past query.
 */
public class SearchListAdapter extends ArrayAdapter<String> {
    public SearchListAdapter(Context context, ArrayList<String> history) {
        super(context, R.layout.list_item, history);
    }
}
