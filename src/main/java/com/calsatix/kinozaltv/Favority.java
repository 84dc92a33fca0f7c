/*
 * Lists the user's saved torrent entries, which are kept as a JSON array of TorrentItems under the
 * key strFavouritites in the kinozalcli preferences, as coloured HTML rows. reloadAdapter rebuilds
 * both arrayListT and the adapter's rows from that JSON, so row positions match list indexes. A
 * tap, or Enter or D-pad centre, opens ViewTorrentLink with the session cookie and the chosen item
 * under request code 11. When that screen returns, the list is reloaded and the key guard is
 * reset. The menu can wipe every entry after a confirmation dialog.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Favority extends AppCompatActivity {

    private ListView listViewFavourities;
    private ArrayAdapter<Spanned> adapter;
    /**
     * Items in the same order as the adapter's rows; both click handlers index into it by row
     * position, so it has to be rebuilt together with the adapter.
     */
    private ArrayList<TorrentItems> arrayListT;
    public String torrentHostName;
    /**
     * Session cookie taken from the starting intent and forwarded unchanged to ViewTorrentLink.
     */
    private String cookie_connection = "";
    /**
     * Set when a key press opens an item, so that further Enter events do not start the detail
     * screen again; cleared in onActivityResult for request 11.
     */
    private Boolean keyClick = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so that the light style
        // reaches the inflated views.
        if (getSharedPreferences("kinozalcli", MODE_PRIVATE)
                .getBoolean("useLT", false)) {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourity);
        Intent intent = getIntent();
        cookie_connection = intent.getStringExtra("cookie");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.favourity);

        final ListView listViewFavourities = findViewById(R.id.ListViewFavourities);
        // The adapter must exist before reloadAdapter runs, because that method clears it and
        // fills it.
        adapter = new ArrayAdapter<>(this, R.layout.list_item);
        reloadAdapter();
        listViewFavourities.setAdapter(adapter);
        listViewFavourities.setLongClickable(true);

        listViewFavourities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Child views are only the visible rows, so child i is list position
                // getFirstVisiblePosition()+i; for example, with first visible 5, tapping position
                // 7 darkens child 2 and clears the others.
                for (int i = 0; i < listViewFavourities.getChildCount(); i++) {

                    if (position == listViewFavourities.getFirstVisiblePosition() + i) {

                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {

                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);

                    }
                }

                TorrentItems FavoritiesLink = arrayListT.get(position);
                Intent intent = new Intent(Favority.this, ViewTorrentLink.class);
                intent.putExtra("cookie", cookie_connection);
                intent.putExtra("TorrentLink", FavoritiesLink);
                // Request code 11 is the value onActivityResult checks before reloading.
                startActivityForResult(intent, 11);


            }
        });

        listViewFavourities.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ListView lv = (ListView) v;
                // Acts only while a row holds keyboard or D-pad selection.
                if (lv.getSelectedView() != null) {

                    // Highlights the selected row with the same child-to-position mapping as the
                    // tap handler.
                    for (int i = 0; i < listViewFavourities.getChildCount(); i++) {

                        if (listViewFavourities.getFirstVisiblePosition() + i == listViewFavourities.getSelectedItemPosition()) {

                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        } else {

                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);

                        }
                    }

                    // Enter, numpad Enter and D-pad centre open the selected item once; keyClick
                    // blocks further opens until the detail screen returns.
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && !keyClick) {
                        keyClick = true;
                        TorrentItems FavoritiesLink = arrayListT.get(listViewFavourities.getSelectedItemPosition());
                        Intent intent = new Intent(Favority.this, ViewTorrentLink.class);
                        intent.putExtra("cookie", cookie_connection);
                        intent.putExtra("TorrentLink", FavoritiesLink);
                        startActivityForResult(intent, 11);

                    }
                }
                // Returning false leaves every key to the ListView, so D-pad navigation keeps
                // working.
                return false;
            }
        });


    }

    /**
     * Parses the stored JSON with Gson and, for each item, adds it to arrayListT and adds a row
     * made of the date in orange, the title in a light colour and the size in bold light blue. An
     * empty stored string leaves both lists empty.
     */
    public void reloadAdapter() {
        arrayListT = new ArrayList<>();
        adapter.clear();
        SharedPreferences sharedPref = getSharedPreferences(
                "kinozalcli", Context.MODE_PRIVATE);
        // Returns "" when nothing has been saved yet.
        String strFavouritites = sharedPref.getString("strFavouritites", "");

        if (!strFavouritites.isEmpty()) {

            TorrentItems[] torrentItem = new Gson().fromJson(strFavouritites, TorrentItems[].class);

            for (TorrentItems torrentItems : torrentItem) {
                arrayListT.add(torrentItems);
                String sBuffer = "<font color=\"#FFA500\">" + torrentItems.getDate() + "</font>  ";

                sBuffer += "<font color=\"#F5FFFA\">" + torrentItems.getTitle() + "</font> ";

                sBuffer += "<font color=\"#87CEFA\"><b>" + torrentItems.getSize() + "</b></font> ";
                adapter.add(Html.fromHtml(sBuffer));
            }
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the resultCode is, including a cancelled result.
        if (requestCode == 11) {
            reloadAdapter();
            keyClick = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.favority_menu, menu);
        // Tints each menu icon with the theme's vs9MenuIconTint attribute, falling back to
        // colorAccent1; mutate keeps the tint off other users of the same drawable.
        TypedArray ta = getTheme()
                .obtainStyledAttributes(R.styleable.ViewStyle);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(
                        ta.getColor(R.styleable.ViewStyle_vs9MenuIconTint, getResources().getColor(R.color.colorAccent1)),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Releases the TypedArray once every icon has been tinted.
        ta.recycle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                super.finish();
                break;
            // Clearing stores an empty string, which reloadAdapter reads as no favourites, and
            // empties the visible rows.
            case R.id.action_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Избранное");
                builder.setMessage("Очистить избранное полностью?");
                builder.setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sharedPref = getSharedPreferences("kinozalcli", getApplicationContext().MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("strFavouritites", "");
                        editor.apply();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("Не очищать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setCancelable(true);
                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly.
        super.finish();
    }
}
