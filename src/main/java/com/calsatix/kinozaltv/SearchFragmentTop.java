/*
 * Offers a search by year, country, format, a "how" option and sort order, plus a category radio
 * choice. onCreateView fills each drop-down from a label resource array and selects its first
 * entry. startSearch turns each shown label back into an id through a parallel "_id" array with
 * getDataIndex. The result goes to the host through MainInterface. clearSearch restores the first
 * entries and the first radio.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class SearchFragmentTop extends Fragment {

    private RadioButton radio_button_cat_1;
    private RadioButton radio_button_cat_2;
    private TextInputLayout year_tf;
    private AutoCompleteTextView year_list;

    private TextInputLayout country_tf;
    private AutoCompleteTextView country_list;

    private TextInputLayout format_tf;
    private AutoCompleteTextView format_list;

    private TextInputLayout how_tf;
    private AutoCompleteTextView how_list;

    private TextInputLayout sort_tf;
    private AutoCompleteTextView sort_list;

    private Button buttonBottomSearch;
    private Button buttonResetSearch;
    private Context context;
    /**
     * Host activity, cast in onAttach, which receives the built parameters.
     */
    private MainInterface mainInterface;

    public static SearchFragmentTop newInstance() {
        return new SearchFragmentTop();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        mainInterface = (MainInterface) context;
        super.onAttach(context);
    }

    private boolean isPortraitOrientation() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true :
                ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? false : false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Portrait orientation uses the portrait layout; every other orientation uses the
        // landscape one.
        View v = isPortraitOrientation() ? inflater.inflate(R.layout.fragment_search_top, container, false) :
                inflater.inflate(R.layout.fragment_search_top_land, container, false);

        year_tf = v.findViewById(R.id.year_tf);
        country_tf = v.findViewById(R.id.country_tf);
        format_tf = v.findViewById(R.id.format_tf);
        how_tf = v.findViewById(R.id.how_tf);
        sort_tf = v.findViewById(R.id.sort_tf);


        // Shared by all five drop-downs for their background and recycled only after the last of
        // them is set.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);


        year_list = v.findViewById(R.id.year_list);
        ArrayAdapter<CharSequence> year_adapter = ArrayAdapter.createFromResource(context,
                R.array._year_tf, R.layout.auto_complete_item);


        year_list.setAdapter(year_adapter);
        // Passing false as the filter sets the first label without opening or filtering the
        // drop-down.
        year_list.setText((CharSequence) year_list.getAdapter().getItem(0),false);
        year_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));

        //Spinner country
        country_list = v.findViewById(R.id.country_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> country_adapter = ArrayAdapter.createFromResource(context,
                R.array._country_tf, R.layout.auto_complete_item);


        country_list.setAdapter(country_adapter);
        country_list.setText((CharSequence) country_list.getAdapter().getItem(0),false);
        country_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));

        //Spinner format
        format_list = v.findViewById(R.id.format_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> format_adapter = ArrayAdapter.createFromResource(context,
                R.array._format_tf, R.layout.auto_complete_item);


        format_list.setAdapter(format_adapter);
        format_list.setText((CharSequence) format_list.getAdapter().getItem(0),false);
        format_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));

        //Spinner how
        how_list = v.findViewById(R.id.how_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> how_adapter = ArrayAdapter.createFromResource(context,
                R.array._how_tf, R.layout.auto_complete_item);


        how_list.setAdapter(how_adapter);
        how_list.setText((CharSequence) how_list.getAdapter().getItem(0),false);
        how_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));

        //Spinner sort
        sort_list = v.findViewById(R.id.sort_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> sort_adapter = ArrayAdapter.createFromResource(context,
                R.array._sort_tf, R.layout.auto_complete_item);


        sort_list.setAdapter(sort_adapter);
        sort_list.setText((CharSequence) sort_list.getAdapter().getItem(0),false);
        sort_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        typedArray.recycle();


        radio_button_cat_1 = v.findViewById(R.id.radio_button_cat_1);
        radio_button_cat_2 = v.findViewById(R.id.radio_button_cat_2);

        buttonBottomSearch = v.findViewById(R.id.buttonBottomSearch);
        buttonResetSearch = v.findViewById(R.id.buttonResetSearch);
        buttonBottomSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        buttonResetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });


        return v;
    }


    /**
     * Emits d, k, f, w and s in that order, each as the id matching the label now shown, then adds
     * "t=0" when the first category radio is checked.
     */
    public void startSearch() {
        ArrayList<String> searchParams = new ArrayList<>();

        // The label array is the one the adapter was built from, so the shown text matches one of
        // its entries by position.
        searchParams.add("d="+getDataIndex(year_tf.getEditText().getText().toString(),
                getResources().getStringArray(R.array._year_tf),
                getResources().getStringArray(R.array._year_tf_id)));

        searchParams.add("k="+getDataIndex(country_tf.getEditText().getText().toString(),
                getResources().getStringArray(R.array._country_tf),
                getResources().getStringArray(R.array._country_tf_id)));

        searchParams.add("f="+getDataIndex(format_tf.getEditText().getText().toString(),
                getResources().getStringArray(R.array._format_tf),
                getResources().getStringArray(R.array._format_tf_id)));

        searchParams.add("w="+getDataIndex(how_tf.getEditText().getText().toString(),
                getResources().getStringArray(R.array._how_tf),
                getResources().getStringArray(R.array._how_tf_id)));

        searchParams.add("s="+getDataIndex(sort_tf.getEditText().getText().toString(),
                getResources().getStringArray(R.array._sort_tf),
                getResources().getStringArray(R.array._sort_tf_id)));


        if(radio_button_cat_1.isChecked()){
            searchParams.add("t=0");
        }


        // This fragment always passes true as the second argument, unlike SearchFragment, which
        // passes its "everywhere" radio state.
        mainInterface.setSearch(searchParams, true);

    }

    /**
     * Resets the five drop-downs to their first labels and checks the first category radio, so a
     * later search adds "t=0".
     */
    public void clearSearch() {
        year_list.setText((CharSequence) year_list.getAdapter().getItem(0),false);

        country_list.setText((CharSequence) country_list.getAdapter().getItem(0),false);

        format_list.setText((CharSequence) format_list.getAdapter().getItem(0),false);

        how_list.setText((CharSequence) how_list.getAdapter().getItem(0),false);

        sort_list.setText((CharSequence) sort_list.getAdapter().getItem(0),false);

        radio_button_cat_1.setChecked(true);
        radio_button_cat_2.setChecked(false);


    }



    /**
     * Returns spinner_ids[k] as an int, where k is the position of the first entry in spinner that
     * equals seletion after trimming; an empty seletion gives 0. Example: seletion at position 3
     * returns Integer.valueOf(spinner_ids[3]).
     */
    int getDataIndex(String seletion, String[] spinner,String[] spinner_ids ) {
        int i = 0;
        int spinner_index = 0;

        if(seletion.isEmpty()){
            spinner_index = 0;
        }else {


            // With no match, i reaches spinner.length, and the id read below indexes past the end
            // of spinner_ids.
            for (String string : spinner) {
                if (string.trim().equals(seletion.trim())) {
                    break;
                }
                i++;
            }
            spinner_index = i;
            spinner_index=Integer.valueOf(spinner_ids[spinner_index]);
        }


        return spinner_index;
    }
}
