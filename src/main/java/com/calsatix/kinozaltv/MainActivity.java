/*
 * Hosts the main screen, which shows one of three torrent lists chosen by menuChoice (0, 1 or 2).
 * Each list has its own JSON category menu, content fragment, search fragment and favourites key
 * in the "kinozalcli" preferences. The left drawer is built from the parsed JSON plus favourites
 * and fixed commands. The right drawer holds the search fragment. Searches, category taps,
 * reloads, voice results and back presses all find the fragment in content_frame and cast it by
 * menuChoice, so the fragment there must match menuChoice; initContentWithFirstFragment keeps the
 * two paired whenever the list changes.
 */
package com.calsatix.kinozaltv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements MainInterface {

    private DrawerLayout mDrawerLayout;
    private ListView listView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Rebuilt with a new entry list each time the drawer changes level, so it always matches
     * menu_array.
     */
    private MenuGroupAdapter adapter;
    /**
     * Right-hand drawer panel that holds the search fragment for the current list.
     */
    private FrameLayout rightFrame;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Entries the drawer shows right now; positions passed to click handlers index into this list.
     */
    private ArrayList<GroupItems> menu_array;
    /**
     * Set after a search so that the next back press clears the filter instead of counting toward
     * exit.
     */
    private Boolean canBack = false;
    /**
     * True for three seconds after a first back press; a second press in that window closes the
     * activity.
     */
    private Boolean finishActivity = false;
    /**
     * Every category of the current list as parsed from its raw JSON, flat, with parent_id giving
     * the tree.
     */
    private GroupItems[] drawer_menu;
    /**
     * Which list is shown: 0 uses the plain fragments and the "c=" parameter, 1 and 2 use the Top
     * and New variants and "t=".
     */
    private int menuChoice = 0;
    /**
     * The action bar's list spinner, kept so that a switch made elsewhere can show on it.
     */
    private Spinner spn;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout inflates
        // with the default theme.
        SharedPreferences sharedPref = this.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        Boolean useLT = sharedPref.getBoolean("useLT", false);
        if(useLT == true){
            this.setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        rightFrame = findViewById(R.id.right_frame_content);
        listView = findViewById(R.id.list_view_drawer);
        // The right drawer is 240 dp wide in portrait and 480 dp otherwise; multiplying by density
        // turns dp into pixels, e.g. 240 × 2.0 = 480 px.
        ViewGroup.LayoutParams params = rightFrame.getLayoutParams();

        if(isPortraitOrientation() == true){
            // Changes the height and width to the specified *pixels*
            params.width = (int) (240 * getResources().getDisplayMetrics().density);
        }else{
            // Changes the height and width to the specified *pixels*
            params.width = (int) (480 * getResources().getDisplayMetrics().density);
        }
        rightFrame.setLayoutParams(params);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Кинозал.ТВ");
        // Runs before drawer_menu is loaded; it needs only menuChoice, which starts at 0.
        initContentWithFirstFragment();

        // Must precede loadMainMenu below, which walks drawer_menu to build the entries.
        drawer_menu = getGroupItems(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Offsets count back from the list end, matching the ten fixed entries
                // getGroupItemsArrayList appends last: exit is last, info third from last,
                // authorization fifth, settings sixth, favourites eighth and search ninth.
                // Favourites and children vary in number, so the tail has no fixed position from
                // the top.
                if(i == adapter.getSize() - 1){
                    finish();
                }else if(i == adapter.getSize() - 9){ // Search
                    mDrawerLayout.closeDrawer(Gravity.START);
                    openSearchDialog();
                }else if(i == adapter.getSize() - 8){ // Favority
                    mDrawerLayout.closeDrawer(Gravity.START);
                    Intent intent = new Intent(MainActivity.this, Favority.class);
                    startActivity(intent);
                }else if(i == adapter.getSize() - 6){ // Settings
                    mDrawerLayout.closeDrawer(Gravity.START);
                    searchBottomDialog();
                }else if(i == adapter.getSize() - 5){ // Authorization
                    mDrawerLayout.closeDrawer(Gravity.START);
                    authBottomDialog();
                }else if(i == adapter.getSize() - 3){ // Info
                    mDrawerLayout.closeDrawer(Gravity.START);
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    startActivity(intent);
                }else if(menu_array.get(i).group != 0){ // Group
                    menu_array = getGroupItemsArrayList(menu_array.get(i).id);
                    adapter = new MenuGroupAdapter(MainActivity.this, menu_array);
                    adapter.setOnImageButtonListener(new MenuGroupAdapter.OnImageButtonListener() {
                        @Override
                        public void OnImageButtonClick(int position) {
                            setFavorites(position);
                            // Refreshes the star at once, since this drawer level is not rebuilt
                            // until the drawer closes.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void OnItemsButtonClick(int position) {
                            clickMenuGroup(position);
                            mDrawerLayout.closeDrawer(Gravity.START);
                        }
                    });
                    listView.setAdapter(adapter);
                }else{
                    clickMenuGroup(i);
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_dr, R.string.close_dr) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // Each close resets the drawer to the top level and reloads favourites from
                // preferences.
                loadMainMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();

        loadMainMenu();
        // The "cookieProxy" value is overwritten with an empty string on every start.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cookieProxy", "");
        editor.apply();
    }

    /**
     * Any orientation other than portrait, such as landscape or undefined, gives false and so the
     * wider drawer.
     */
    private boolean isPortraitOrientation(){
        boolean shouldBePortrate = false;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            shouldBePortrate = true;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            shouldBePortrate = false;
        }
        return shouldBePortrate;
    }

    /**
     * Builds the top level of the current list and binds it; used at start, on drawer close and on
     * list switch.
     */
    public void loadMainMenu(){
        menu_array = getGroupItemsArrayList(0);
        adapter = new MenuGroupAdapter(MainActivity.this, menu_array);
        adapter.setOnImageButtonListener(new MenuGroupAdapter.OnImageButtonListener() {
            @Override
            public void OnImageButtonClick(int position) {
                // Only writes the preference; the star shows the change when the drawer closes and
                // this method runs again.
                setFavorites(position);
            }

            @Override
            public void OnItemsButtonClick(int position) {
                clickMenuGroup(position);
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
        listView.setAdapter(adapter);
    }

    public void showInfoDialog(){
        Toast.makeText(MainActivity.this, "B=Info", Toast.LENGTH_SHORT).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Icons use the theme's menu tint attribute, falling back to colorAccent1. mutate() gives
        // each icon its own state, so the filter does not spread to other users of the same
        // drawable.
        TypedArray a = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        for(int i = 0; i < menu.size(); i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable instanceof Drawable){
                drawable.mutate();
                drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_vs9MenuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
            }
        }
        a.recycle();

        // The spinner lives in the action bar, so it exists only after this menu is inflated.
        spn = (Spinner) menu.findItem(R.id.spinner).getActionView();
        final CustomAdapter mCustomAdapter = new CustomAdapter(this,
                getResources().getStringArray(R.array.spinner_list_item_array),
                getResources().getStringArray(R.array.spinner_list_item_drawable));
        spn.setAdapter(mCustomAdapter);
        spn.setPopupBackgroundResource(R.drawable.spinner_selector);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                mCustomAdapter.setSelectedItem(index);
                // Indexes outside 0–2 leave menuChoice as it was and end in the early return. When
                // the spinner reports its first position 0 while menuChoice is already 0, the same
                // return skips a needless reload.
                int ch = menuChoice;
                switch (index) {
                    case 0:
                        menuChoice = 0;
                        break;
                    case 1:
                        menuChoice = 1;
                        break;
                    case 2:
                        menuChoice = 2;
                        break;
                }
                if(ch == menuChoice){
                    return;
                }

                // Switching lists reloads the JSON, rebuilds the drawer and swaps both fragments,
                // in that order; the fragments read menuChoice to pick their type.
                drawer_menu  = getGroupItems(menuChoice);
                loadMainMenu();
                initContentWithFirstFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action buttons
        switch(item.getItemId()) {
            case R.id.action_voice_search:
                // Free-form recognition in Russian; request code 1 is the one onActivityResult
                // checks.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
                try {
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(MainActivity.this, getString(R.string.error_voice_search),
                            Toast.LENGTH_SHORT);
                    t.show();
                }
                return true;
            case R.id.toggle_search:
                openSearchDialog();
                return true;
            case R.id.reload:
                if(menuChoice == 0) {
                    // The cast must match menuChoice; only the first list's fragment takes the
                    // force-reload flag.
                    TorrentViewFragment tv = (TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    tv.loadTorrentItems(true);
                }else if(menuChoice == 1){
                    TorrentViewTopFragment tv = (TorrentViewTopFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    tv.loadTorrentItems();
                }else if(menuChoice == 2){
                    TorrentViewNewFragment tv = (TorrentViewNewFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    tv.loadTorrentItems();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With no active network getActiveNetworkInfo gives null and the result is false; a network
     * still connecting counts as online.
     */
    public boolean checkInternet(){
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful voice result is handled; a cancelled or failed recognizer leaves the
        // screen as it was.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Voice text always goes to the first list's SearchFragment, so another list is
            // switched back first. initContentWithFirstFragment commits the fragments at once, so
            // the lookup below finds the new search fragment.
            if(menuChoice != 0){
                menuChoice = 0;
                // The spinner shows the first list too; its callback finds the choice unchanged.
                spn.setSelection(0);
                drawer_menu  = getGroupItems(menuChoice);
                loadMainMenu();
                initContentWithFirstFragment();
            }

            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            SearchFragment sf = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.right_frame_content);
            // The recognizer gives candidates best first; only the top one is searched.
            sf.startSearch(result.get(0));
        }
    }

    public void openSearchDialog(){
        // Opens the right drawer, which holds the search fragment for the current list.
        mDrawerLayout.openDrawer(rightFrame);
    }

    @Override
    public void setSearch(ArrayList<String> data, Boolean clear){
        // Closes the search drawer and the keyboard before the list reloads behind them.
        mDrawerLayout.closeDrawer(Gravity.END);
        hideKeyboard(MainActivity.this);
        // List 0 can replace or add to its filters and refreshes search history; list 1 always
        // adds to its filters; list 2 ignores the texts and only reloads.
        if(menuChoice == 0) {
            TorrentViewFragment tv = (TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (clear) {
                tv.clearParam();
            }
            for (String s : data) {
                tv.setParamText(s);
            }
            tv.loadTorrentItems(true);
            SearchFragment sf = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.right_frame_content);
            sf.reloadHistory();
        }else if(menuChoice == 1){
            TorrentViewTopFragment tv = (TorrentViewTopFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
            for (String s : data) {
                tv.setParamText(s);
            }
            tv.loadTorrentItems();
        }else if(menuChoice == 2){
            TorrentViewNewFragment tv = (TorrentViewNewFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
            tv.loadTorrentItems();
        }
        // Set on every search, so the next back press clears the filter and reloads instead of
        // starting the exit countdown.
        canBack = true;
    }

    /**
     * Favourites are one string of ids, each wrapped in "!", under a key per list. Example: "!12!"
     * plus a tap on id 40 gives "!12!!40!", and a tap on 12 then gives "!40!". The delimiters keep
     * id 1 from matching inside "!12!".
     */
    public void setFavorites(int index){
        SharedPreferences sp = getApplicationContext().getSharedPreferences("kinozalcli", Activity.MODE_PRIVATE);
        String favorites = sp.getString("favorityMenu" + getMenuChoice(), "");
        if(favorites.indexOf("!" + menu_array.get(index).id + "!") == -1) {  // если в избранном нет данной позиции, добавляем
            favorites = favorites + "!" + menu_array.get(index).id + "!";
        }else{ // если в избранном есть данная позиция, удаляем
            favorites = favorites.replace("!" + menu_array.get(index).id + "!", "");
        }
        SharedPreferences.Editor e = sp.edit();
        e.putString("favorityMenu" + getMenuChoice(), favorites);
        e.apply();
    }

    /**
     * Key suffix for the list: list 0 uses the bare "favorityMenu" key, lists 1 and 2 append their
     * number.
     */
    public String getMenuChoice(){
        if(menuChoice == 0)
            return "";
        return menuChoice + "";
    }

    /**
     * The category filter for list 0 is "c=" plus the entry id, and "t=" for the others, e.g. id 7
     * gives c=7 or t=7. Lists 0 and 1 drop earlier filters first; list 2 reloads without passing
     * the id.
     */
    public void clickMenuGroup(int index){
        String paramName = "c=";
        if(menuChoice > 0)
            paramName = "t=";
        String paramValue = menu_array.get(index).id + "";
        if(menuChoice == 0) {
            TorrentViewFragment tv = (TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            tv.clearParam();
            tv.setParam(paramName, paramValue);
            tv.loadTorrentItems(true);

        }else if(menuChoice == 1){
            TorrentViewTopFragment tv = (TorrentViewTopFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
            tv.clearParam();
            tv.setParam(paramName, paramValue);
            tv.loadTorrentItems();
        }else if(menuChoice == 2){
            TorrentViewNewFragment tv = (TorrentViewNewFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
            tv.loadTorrentItems();
        }
    }

    /**
     * Layout, top to bottom: for a non-root level a back entry and a separator; the children whose
     * parent_id equals parentId; a separator; every favourite of the list, whatever its level;
     * then the ten fixed entries the click handler counts from the end.
     */
    public ArrayList<GroupItems> getGroupItemsArrayList(int parentId){
        ArrayList<GroupItems> ar = new ArrayList<GroupItems>();
        SharedPreferences sp = getApplicationContext().getSharedPreferences("kinozalcli", Activity.MODE_PRIVATE);
        String favorites = sp.getString("favorityMenu" + getMenuChoice(), "");
        if(parentId != 0) {  // если есть родитель - добавляем НАЗАД
            for (GroupItems gi : drawer_menu) {
                if (gi.id == parentId) {
                    // The back entry takes the parent's own parent_id as its id, so it points one
                    // level up; for a top-level parent that is 0, the root.
                    ar.add(new GroupItems(gi.parent_id, gi.parent_id, "Назад", 4));
                }
            }
            // 8888 fills both id fields of separator rows; they are told apart from real entries
            // by the last argument.
            ar.add(new GroupItems(8888, 8888, "-", 2));
        }

        for(GroupItems gi: drawer_menu){
            if(gi.parent_id == parentId){
                ar.add(gi);
            }
        }

        ar.add(new GroupItems(8888, 8888, "-", 2));

        for(GroupItems gi: drawer_menu){
            if(favorites.indexOf("!" + gi.id + "!") != -1) {
                // Favourites are added as copies whose last argument is 0, so they take the path
                // of a plain category tap in the drawer.
                ar.add(new GroupItems(gi.parent_id, gi.id, gi.name, 0));
            }
        }

        ar.add(new GroupItems(8888, 8888, "-", 2));
        // For command entries the id field holds a drawable resource id looked up by name;
        // getIdentifier yields 0 if no such drawable exists.
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_search", "drawable", getPackageName()), "Поиск", 3));
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_favority", "drawable", getPackageName()), "Избранное", 3));
        ar.add(new GroupItems(8888, 8888, "-", 2));
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_settings", "drawable", getPackageName()), "Настройки", 3));
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_auth", "drawable", getPackageName()), "Авторизация", 3));
        ar.add(new GroupItems(8888, 8888, "-", 2));
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_info", "drawable", getPackageName()), "Информация", 3));
        ar.add(new GroupItems(8888, 8888, "-", 2));
        ar.add(new GroupItems(8888, getResources().getIdentifier("img_exit", "drawable", getPackageName()), "Выйти из приложения", 3));

        return ar;
    }
    /**
     * Any value other than 0 or 1 loads the "new" menu, so list 2 and unknown values share
     * group_new.
     */
    public GroupItems[] getGroupItems(int menuItem){
        //return menu from resources JSON
        String json = "";
        try{
            InputStream is;
            if(menuItem == 0)
                is = getResources().openRawResource(R.raw.group_menu);
            else if(menuItem == 1)
                is = getResources().openRawResource(R.raw.group_top);
            else
                is = getResources().openRawResource(R.raw.group_new);

            // The whole raw resource is read into one buffer and decoded as UTF-8 before Gson maps
            // it to an array.
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }catch(IOException ioe){
            // On a read error the trace is printed and parsing goes on with whatever json holds by
            // then.
            ioe.printStackTrace();
        }
        Gson gson = new Gson();
        GroupItems[] gi = gson.fromJson(json, GroupItems[].class);
        return gi;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle redraw its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * All three content fragments use the same tag, and each replace goes on the back stack.
     * executePendingTransactions makes the new fragment findable by id as soon as this returns.
     */
    public void initContentWithFirstFragment(){
        FragmentManager fm = getSupportFragmentManager();
        if(menuChoice == 0) {
            TorrentViewFragment tv = TorrentViewFragment.newInstance();
            fm.beginTransaction().replace(R.id.content_frame, tv, "TorrentViewFragment").addToBackStack("TorrentViewFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }else if (menuChoice == 1){
            TorrentViewTopFragment tv = TorrentViewTopFragment.newInstance();
            fm.beginTransaction().replace(R.id.content_frame, tv, "TorrentViewFragment").addToBackStack("TorrentViewFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }else if (menuChoice == 2){
            TorrentViewNewFragment tv = TorrentViewNewFragment.newInstance();
            fm.beginTransaction().replace(R.id.content_frame, tv, "TorrentViewFragment").addToBackStack("TorrentViewFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        // The search fragment is swapped together with the content fragment, so the right drawer
        // always matches the list.
        initSearchFragment();
    }

    /**
     * Like the content swap: the fragment per list shares the tag "SearchFragment" and is
     * committed at once.
     */
    public void initSearchFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if(menuChoice == 0) {
            SearchFragment sf = SearchFragment.newInstance();
            fm.beginTransaction().replace(R.id.right_frame_content, sf, "SearchFragment").addToBackStack("SearchFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }else if (menuChoice == 1) {
            SearchFragmentTop sft = SearchFragmentTop.newInstance();
            fm.beginTransaction().replace(R.id.right_frame_content, sft, "SearchFragment").addToBackStack("SearchFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }else if(menuChoice == 2) {
            SearchFragmentNew sfn = SearchFragmentNew.newInstance();
            fm.beginTransaction().replace(R.id.right_frame_content, sfn, "SearchFragment").addToBackStack("SearchFragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void setCanBack() {

    }

    @Override
    public GroupItems[] getDrawer_menu(){
        return drawer_menu;
    }

    /**
     * Called after the settings sheet. A changed light-theme flag is stored as the new old value
     * and the activity is recreated, so onCreate applies the theme. A server link that differs
     * from the stored old link reloads the current list.
     */
    @Override
    public void afterSettings(){
        SharedPreferences sharedPref = this.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        String serverLink = sharedPref.getString("serverLink", "");
        String old_serverLink = sharedPref.getString("old_serverLink", "");
        Boolean useLT = sharedPref.getBoolean("useLT", false);
        Boolean olduseLT = sharedPref.getBoolean("olduseLT", false);
        if(olduseLT != useLT) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("olduseLT", useLT);
            editor.apply();
            recreate();
        }
        if(menuChoice == 0) {
            TorrentViewFragment tv = (TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // On list 0 the font refresh runs on every call, whether or not the link changed.
            tv.setRefreshFont();
            if (!old_serverLink.equals(serverLink)) {
                tv.loadTorrentItems(true);
            }
        }else if(menuChoice == 1) {
            if (!old_serverLink.equals(serverLink)) {
                TorrentViewTopFragment tv = (TorrentViewTopFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                tv.loadTorrentItems();
            }
        }else if(menuChoice == 2) {
            if (!old_serverLink.equals(serverLink)) {
                TorrentViewNewFragment tv = (TorrentViewNewFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                tv.loadTorrentItems();
            }
        }
    }

    @Override
    public void openSettings() {
        // Shared with the Settings drawer entry; both open the settings bottom sheet.
        searchBottomDialog();
    }

    /**
     * Shows the authorization bottom sheet; an exception from show, such as one raised after the
     * state is saved, is printed and the sheet is not shown.
     */
    public void authBottomDialog() {
        AuthorizationFragment bottomSheetDialogFragment = new AuthorizationFragment();
        try {
            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the settings bottom sheet; exceptions from show are printed and swallowed.
     */
    public void searchBottomDialog() {
        BottomSheetSettings bottomSheetDialogFragment = new BottomSheetSettings();
        try {
            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Returns the position of the value, or the number of items when it is not found
    int getArrayIndex(Object sourceArray, String value) {
        // An empty value gives 0 at once, without checking the items.
        if (value.isEmpty()) {
            return 0;
        }

        int i = 0;

        // sourceArray must be an Iterable of Strings, or the casts throw. Both sides are trimmed
        // before comparing: for ["a", " b"] the value "b" gives 1 and "c" gives 2.
        for (Object item : (Iterable) sourceArray) {
            if (((String) item).trim().equals(value.trim())) {
                return i;
            }
            i++;
        }

        return i;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // A flags value of 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The first back press after a search clears the filter and reloads the list instead of
        // leaving; list 2 only reloads.
        if(canBack == true) {
            if(menuChoice == 0) {
                TorrentViewFragment tv = (TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                tv.clearParam();
                tv.loadTorrentItems(true);
            }else if(menuChoice == 1){
                TorrentViewTopFragment tv = (TorrentViewTopFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                tv.clearParam();
                tv.loadTorrentItems();
            }else if(menuChoice == 2){
                TorrentViewNewFragment tv = (TorrentViewNewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                tv.loadTorrentItems();
            }
            canBack = false;
            return;
        }
        if (finishActivity) {
            super.finish();
            return;
        }
        finishActivity = true;
        Toast.makeText(this, getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();
        // The runnable runs on the main thread three seconds later and ends the exit window. A
        // press at 2 s closes the activity, while one at 4 s shows the toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity = false;
            }
        }, 3000);

    }
}
