/*
 * Lets the user search by text with sort, period, type and a radio option, and keeps a history of
 * past queries. onAttach stores the host as MainInterface, and onCreateView binds the views, fills
 * the three drop-downs and calls reloadHistory. The history lives in the "kinozalcli" preferences
 * as one ";"-joined string, which reloadHistory splits into _listParam for the right-hand list.
 * startSearch, reached from the search button, the keyboard search action or a history click,
 * saves the query to the front of that string. It then turns the form into "key=value" strings for
 * mainInterface.setSearch.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    private TextInputEditText searchView;

    private TextInputLayout searchSort;
    private AutoCompleteTextView searchSort_list;
    private TextInputLayout menu_time;
    private AutoCompleteTextView menu_time_list;
    private TextInputLayout type_item;
    private AutoCompleteTextView type_item_list;

    private RadioButton radio_button_1;
    private RadioButton radio_button_2;
    private RadioButton rb_every_where;
    private RadioButton rb_current_cat;
    private Button buttonBottomSearch;
    private Button buttonResetSearch;
    private Button buttonHistoryReset;
    private ArrayAdapter<String> adapter;
    private ListView right_list;
    private Context context;
    /**
     * History entries in display order, newest first. reloadHistory and clearHistory replace it,
     * and the list's click handler reads it by position, so it must stay the list backing the
     * current adapter.
     */
    private ArrayList<String> _listParam;
    private MainInterface mainInterface;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The cast throws ClassCastException if the host activity does not implement
        // MainInterface, so this fragment can only be attached to such a host.
        mainInterface = (MainInterface) context;
        super.onAttach(context);
    }

    /**
     * Returns true only for portrait; landscape and any undefined orientation both give false, so
     * they get the landscape layout.
     */
    private boolean isPortraitOrientation() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true :
                ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? false : false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = isPortraitOrientation() ? inflater.inflate(R.layout.fragment_search, container, false) :
                inflater.inflate(R.layout.fragment_search_land, container, false);

        searchView = v.findViewById(R.id.textSearch);
        searchSort = v.findViewById(R.id.searchSort);
        menu_time = v.findViewById(R.id.menu_time);
        type_item = v.findViewById(R.id.type_item);
        right_list = v.findViewById(R.id.right_list_view);
        searchSort_list = v.findViewById(R.id.searchSort_list);
        ArrayAdapter<CharSequence> searchSort_adapter = ArrayAdapter.createFromResource(context,
                R.array.sortMethod, R.layout.auto_complete_item);

        searchSort_list.setAdapter(searchSort_adapter);


        // The false filter argument shows the first entry without filtering or opening the
        // drop-down; the index helpers later map this label back to an id.
        searchSort_list.setText((CharSequence) searchSort_list.getAdapter().getItem(0),false);

        // One styled-attribute lookup supplies the drop-down background for all three lists and is
        // recycled only after the last getDrawable call.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);

        searchSort_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));


        menu_time_list = v.findViewById(R.id.menu_time_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> menu_time_adapter = ArrayAdapter.createFromResource(context,
                R.array.sortTime, R.layout.auto_complete_item);

        menu_time_list.setAdapter(menu_time_adapter);


        menu_time_list.setText((CharSequence) menu_time_list.getAdapter().getItem(0),false);
        menu_time_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));


        type_item_list = v.findViewById(R.id.type_item_list);
        // Initialize a new array adapter object
        ArrayAdapter<CharSequence> type_item_adapter = ArrayAdapter.createFromResource(context,
                R.array.spinner_type_item, R.layout.auto_complete_item);

        type_item_list.setAdapter(type_item_adapter);


        type_item_list.setText((CharSequence) type_item_list.getAdapter().getItem(0),false);
        type_item_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        typedArray.recycle();

        radio_button_1 = v.findViewById(R.id.radio_button_1);
        radio_button_2 = v.findViewById(R.id.radio_button_2);
        rb_every_where = v.findViewById(R.id.rb_every_where);
        rb_current_cat = v.findViewById(R.id.rb_current_cat);

        buttonBottomSearch = v.findViewById(R.id.buttonBottomSearch);
        buttonResetSearch = v.findViewById(R.id.buttonResetSearch);
        buttonHistoryReset = v.findViewById(R.id.buttonHistoryReset);
        buttonBottomSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch(searchView.getText().toString());
            }
        });

        buttonResetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });

        buttonHistoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearHistory();
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard "search" action starts a search; returning false leaves the
                // event unconsumed so default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = textView.getText().toString();
                    startSearch(query);
                }
                return false;
            }
        });


        // Must run after the view lookups above, since it sets the adapter on right_list and
        // clears searchView.
        reloadHistory();

        return v;
    }


    /**
     * Builds the parameter list in the fixed order s (only if the query is not empty), t, f, w, c,
     * and hands it to the host with whether the "everywhere" radio is checked. An empty query
     * saves no history and sends no "s=" entry.
     */
    public void startSearch(String query) {
        ArrayList<String> searchParams = new ArrayList<>();

        if (!query.isEmpty()) {

            SharedPreferences.Editor ed = getContext().getSharedPreferences("kinozalcli", Context.MODE_PRIVATE).edit();
            // The new history string puts the query first and appends every old entry that differs
            // from it. Example: with _listParam ["a","b"] and query "b", it becomes "b;a". The
            // visible list is not rebuilt here; that happens on the next reloadHistory.
            String strHistory = query;
            for (int hc = 0; hc < _listParam.size(); hc++) {
                if (!query.equals(_listParam.get(hc))) {
                    strHistory = strHistory + ";" + _listParam.get(hc);
                }
            }
            ed.putString("strHistory", strHistory);
            ed.apply();
            searchParams.add("s=" + query);
        }


        // The text in the layout's edit field is the label shown in the drop-down, so getSortIndex
        // must turn it back into the server id.
        String sortLabel =  searchSort.getEditText().getText().toString();
        searchParams.add("t=" +  getSortIndex(sortLabel));

        // Sends 1 when the first radio button is checked and 0 otherwise, including when neither
        // is checked.
        int f_value = radio_button_1.isChecked() == true ? 1 : 0;
        searchParams.add("f=" + f_value);

        String periodLabel =  menu_time.getEditText().getText().toString();
        searchParams.add("w=" +  getPeriodIndex(periodLabel));


        String typeLabel =  type_item.getEditText().getText().toString();
        searchParams.add("c=" + getTypetIndex(typeLabel));


        mainInterface.setSearch(searchParams, rb_every_where.isChecked());

    }

    /**
     * Puts every drop-down back on its first entry and the radios back to second option and
     * "everywhere", then empties the query field; history is left untouched.
     */
    public void clearSearch() {
        searchSort_list.setText((CharSequence) searchSort_list.getAdapter().getItem(0),false);
        menu_time_list.setText((CharSequence) menu_time_list.getAdapter().getItem(0),false);
        type_item_list.setText((CharSequence) type_item_list.getAdapter().getItem(0),false);
        radio_button_1.setChecked(false);
        radio_button_2.setChecked(true);

        rb_every_where.setChecked(true);
        rb_current_cat.setChecked(false);

        searchView.setText("");

    }

    /**
     * Reads the saved history string and rebuilds the list, its adapter and both listeners from
     * it, then empties the query field.
     */
    public void reloadHistory() {

        SharedPreferences ep = getContext().getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        String strHistory = ep.getString("strHistory", "");


        _listParam = new ArrayList<String>();

         // The guard matters because splitting "" yields one empty element, which would show as a
         // blank history row.
         if (!strHistory.isEmpty()) {
            // если не пусто
            String[] historyEntries = strHistory.split(";");
            for (String s : historyEntries) {
                _listParam.add(s);
            }
        }

        adapter = new SearchListAdapter(context, _listParam);
        right_list.setAdapter(adapter);
        // A history click runs the search again with that entry, which also moves it to the front
        // of the saved history.
        right_list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                            long id) {

                        String query = _listParam.get(position);

                        startSearch(query);

                    }
                }
        );

        right_list.setOnKeyListener(new View.OnKeyListener() {

            // Marks the selected row by colour: child i on screen is adapter position firstVisible
            // + i. Example: first visible 5 and selected 7 paint child 2 dark grey and the others
            // transparent.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Перебираем все элементы в ListView

                for (int i = 0; i < right_list.getChildCount(); i++) {

                    // Если текущий элемент выбран
                    if (right_list.getFirstVisiblePosition() + i == right_list.getSelectedItemPosition()) {
                        // красим его в тёмно-серый

                        right_list.getChildAt(i)
                                .setBackgroundColor(Color.DKGRAY);

                    }

                    // Если нет
                    else {
                        // делаем фон прозрачным

                        right_list.getChildAt(i)
                                .setBackgroundColor(Color.TRANSPARENT);

                    }

                }

                // Returning false lets the ListView still handle the key itself, such as moving
                // the selection.
                return false;
            }
        });
        searchView.setText("");

    }

    /**
     * Only the in-memory list is replaced with an empty one; the "strHistory" preference is not
     * changed here. The listeners are set again in the same way as in reloadHistory.
     */
    public void clearHistory() {
        _listParam = new ArrayList<String>();
        adapter = new SearchListAdapter(context, _listParam);
        right_list.setAdapter(adapter);
        right_list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                            long id) {
                        String query = _listParam.get(position);
                        startSearch(query);

                    }
                }
        );

        right_list.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Перебираем все элементы в ListView

                for (int i = 0; i < right_list.getChildCount(); i++) {

                    // Если текущий элемент выбран
                    if (right_list.getFirstVisiblePosition() + i == right_list.getSelectedItemPosition()) {
                        // красим его в тёмно-серый

                        right_list.getChildAt(i)
                                .setBackgroundColor(Color.DKGRAY);

                    }

                    // Если нет
                    else {
                        // делаем фон прозрачным

                        right_list.getChildAt(i)
                                .setBackgroundColor(Color.TRANSPARENT);

                    }

                }

                return false;
            }
        });
        searchView.setText("");

    }


    /**
     * Maps a sort label to its id through two parallel resource arrays: the position of the label
     * in sortMethod picks the entry in sortMethod_id. An empty label gives 0.
     */
    int getSortIndex(String seletion) {
        int i = 0;
        int spinner_index = 0;

        if(seletion.isEmpty()){
            spinner_index = 0;
        }else {
        String[] spinner_temes = getResources().getStringArray(R.array.sortMethod);
            String[] spinner_ids = getResources().getStringArray(R.array.sortMethod_id);

            // The loop stops at the first label equal after trimming, so i is its position.
            // Example: a match at position 2 parses sortMethod_id[2]. With no match, i equals the
            // array length.
            for (String string : spinner_temes) {
                if (string.trim().equals(seletion.trim())) {
                    break;
                }
                i++;
            }
            spinner_index = i;

        // With no match the index is past the end of the id array; the catch turns that case into
        // 0.
        try {
            spinner_index=Integer.valueOf(spinner_ids[spinner_index]);
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
            spinner_index=0;
        }
        }


        return spinner_index;
    }


    /**
     * Same lookup as getSortIndex, over sortTime and sortTime_id, without the catch around the id
     * read.
     */
    int getPeriodIndex(String seletion) {
        int i = 0;
        int spinner_index = 0;

        if(seletion.isEmpty()){
            spinner_index = 0;
        }else {
            String[] spinner_temes = getResources().getStringArray(R.array.sortTime);
            String[] spinner_ids = getResources().getStringArray(R.array.sortTime_id);

            for (String string : spinner_temes) {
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


    /**
     * Same lookup as getSortIndex, over spinner_type_item and spinner_type_item_id, with the same
     * fallback to 0 when the index is past the end.
     */
    int getTypetIndex(String seletion) {
        int i = 0;
        int spinner_index = 0;

        if(seletion.isEmpty()){
            spinner_index = 0;
        }else {
            String[] spinner_temes = getResources().getStringArray(R.array.spinner_type_item);
            String[] spinner_ids = getResources().getStringArray(R.array.spinner_type_item_id);

            for (String string : spinner_temes) {
                if (string.trim().equals(seletion.trim())) {
                    break;
                }
                i++;
            }
            spinner_index = i;
            try {
                spinner_index=Integer.valueOf(spinner_ids[spinner_index]);
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
                spinner_index=0;
            }
        }


        return spinner_index;
    }


}
