/*
 * Shows the details of one torrent release, which arrives as a TorrentItems in the "TorrentLink"
 * intent extra. onCreate loads the release page through LoadData on a BackgroundTask and parses
 * the HTML with regexes into an InfoMovie: names, ratings, description, similar releases,
 * comments, screenshots and poster. It then fills a four-tab pager on the UI thread. Parsing also
 * starts a second task that fetches the magnet link, which the clipboard menu item copies.
 * Favourites live as a Gson JSON array in the "kinozalcli" preferences, matched by title. The menu
 * saved by onCreateOptionsMenu is shared with the page-load callback and the favourites toggle.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ViewTorrentLink extends AppCompatActivity {
    private Context context;

    /**
     * Proxy prefix reported by the last LoadData request; it is stripped from fetched pages so the
     * links in them point directly at their targets.
     */
    private String strProxyURL;
    /**
     * Built by parseMovie on the background thread and read by the UI callbacks and menu; it stays
     * null until a page has loaded and been parsed.
     */
    private InfoMovie infoMovie;
    private TorrentItems torrentLink;
    private SharedPreferences sharedPrefs;
    /**
     * Whether the current title is in the saved favourites; it decides which way the star toggle
     * goes.
     */
    private Boolean setFavouritites = false;
    /**
     * Captured in onCreateOptionsMenu; item 0 is used as the favourites star and item 1 as the
     * copy button.
     */
    private Menu menu;

    private void loadMagnetLink(){
        // Requests the release's magnet hash by its id. If the reply looks unauthenticated, it
        // logs in and retries once.
        new BackgroundTask(ViewTorrentLink.this) {
            // A request that fails before an answer is read shows the link error.
            String response = "", answer = "Ошибка получения ссылки...";
            // Stays false only when a toast should be shown; a run that finds no list item leaves
            // it true and shows nothing.
            Boolean _allIsOk = false;

            @Override
            public void doInBackground() {
                String query;
                // The first request is not binary, uses the default access method and asks for
                // action=2 on the details endpoint for this id.
                LoadData loadData = new LoadData(getApplicationContext());
                loadData.setBinaryData(false);
                loadData.setAccessMethod("");
                query = "get_srv_details.php?id="+infoMovie.getIdMovie()+"&action=2";
                loadData.setQuery(query);
                try {
                    response = loadData.run();
                } catch (IOException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
                // A reply containing "signup", or an empty reply, is taken as not logged in;
                // runAuthorization is then run and the same query is repeated once.
                _allIsOk = true;
                if (response.contains("signup") || response.isEmpty()){
                    _allIsOk = false;
                    loadData.runAuthorization();
                }
                if (!_allIsOk){
                    loadData.setBinaryData(false);
                    loadData.setAccessMethod("");
                    query = "get_srv_details.php?id="+infoMovie.getIdMovie()+"&action=2";
                    loadData.setQuery(query);
                    try {
                        response = loadData.run();
                    } catch (IOException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // After the possible retry, an unauthenticated reply means authorization failed
                // and the magnet link stays as parseMovie left it.
                if (!response.contains("signup") && !response.isEmpty()) {
                    // Takes the first list item and captures the text after its first colon up to
                    // the closing tag, which is used as the info hash.
                    Pattern pat = Pattern.compile("<li>[\\s\\S]*?:([\\s\\S]*?)<\\/li>");
                    Matcher m = pat.matcher(response);
                    if (m.find()) {
                        String strOut = m.group(1);
                        if (!strOut.isEmpty()) {
                            // A captured " ABC123 " becomes "magnet:?xt=urn:btih:ABC123".
                            strOut = "magnet:?xt=urn:btih:" + strOut.trim();
                            infoMovie.setMagnetLink(strOut);
                        } else {
                            answer = "Ошибка получения ссылки...";
                            _allIsOk = false;
                        }
                    }
                } else{
                    answer = "Ошибка авторизации...";
                    _allIsOk = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (!_allIsOk) {
                    Toast.makeText(ViewTorrentLink.this, answer, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the light style to
        // apply to this activity's views.
        sharedPrefs = getSharedPreferences("kinozalcli", MODE_PRIVATE);
        Boolean useLightTheme = sharedPrefs.getBoolean("useLT", false);
        if (useLightTheme) {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        // The link, title and favourite identity all come from this extra, so the activity depends
        // on it being present.
        torrentLink = (TorrentItems) getIntent().getSerializableExtra("TorrentLink");
        setContentView(R.layout.activity_view_torrent_link);
        setTitle("");
        // Fetching and parsing run in doInBackground; building views and reading the menu wait for
        // onPostExecute on the UI thread.
        new BackgroundTask(ViewTorrentLink.this) {
            @Override
            public void doInBackground() {
                String response;
                LoadData loadData = new LoadData(getApplicationContext());
                loadData.setAccessMethod("");
                loadData.setQuery(torrentLink.getLink());
                try {
                    response = loadData.run();
                } catch (IOException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
                strProxyURL = loadData.getProxyUrl();
                response = response.replace(strProxyURL, "");
                response = response.replace("%3A", ":");
                response = response.replace("%2F", "/");
                parseMovie(response);
            }

            @Override
            public void onPostExecute() {
                setTitle(torrentLink.getTitle().trim());
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // If the download failed, doInBackground returned before parseMovie, so infoMovie
                // is null and only the "no data" toast is shown.
                if (infoMovie!=null) {
                    // Set the ViewPager _adapter onto the view pager
                    ViewPager viewPager = findViewById(R.id.viewpager);
                    try {
                        viewPager.setAdapter(new infoPageFragment(getSupportFragmentManager(), ViewTorrentLink.this, infoMovie));
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        Toast.makeText(ViewTorrentLink.this, "Ошибка получения данных", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    viewPager.setAdapter(new infoPageFragment(getSupportFragmentManager(), ViewTorrentLink.this, infoMovie));
                    TabLayout tabLayout = findViewById(R.id.sliding_tabs);
                    tabLayout.setupWithViewPager(viewPager);
                    // The star is reset to unchecked first and only checked when a saved favourite
                    // has exactly the same title. If the menu has not been inflated yet, the
                    // NullPointerException is caught and the icons are left as they are.
                    ArrayList<TorrentItems> favouritiesList = returnFavourityList();
                    setFavouritites = false;
                    try {
                        menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_unchecked));
                        for (TorrentItems item : favouritiesList) {
                            if (item.getTitle().equals(torrentLink.getTitle())) {
                                setFavouritites = true;
                                menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_checked));
                                break;
                            }
                        }
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                    try {
                        // Sets the copy icon explicitly so it is present before the tint loop
                        // below recolours all items.
                        menu.getItem(1).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.ic_content_copy));
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                    // Tints every menu icon with the theme colour, falling back to colorAccent1.
                    // mutate() keeps the tint from spreading to other users of the same drawable.
                    // Without a menu yet there is nothing to tint.
                    TypedArray a = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        Drawable drawable = menu.getItem(i).getIcon();
                        if (drawable != null) {
                            drawable.mutate();
                            drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_vs9MenuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    a.recycle();
                } else{
                    Toast.makeText(ViewTorrentLink.this, "Отсутствуют данные", Toast.LENGTH_SHORT).show();
                }
            }

            // Fills a fresh InfoMovie from the page HTML. The info list ends up ordered as rating
            // line, header fields, description, then extra fields.
            void parseMovie(String parsingText){
                infoMovie = new InfoMovie();
                String regex;
                Pattern pat;
                Matcher m;
                String strOut;
                ArrayList<String> infoMovieList = new ArrayList<>();
                ArrayList<String> galleryList = new ArrayList<>();
                ArrayList<String> commentList = new ArrayList<>();
                infoMovieList.clear();

                // The id is the value that follows the "ID" key in the link
                String tempString = torrentLink.getLink();
                // The id is read as the word after the first one containing "ID". For example,
                // "details.php?id=123" becomes "details.php?id&123" and splits into
                // "details.php?id" and "123"; the first uppercases to "DETAILS.PHP?ID", so the id
                // is "123".
                tempString = tempString.replace("=","&");
                strOut = "";
                String idMovie = "";
                String[] words = tempString.split("&");
                for (String word : words) {
                    // strOut still holds the previous word here, which is why the check comes
                    // before the assignment.
                    if (strOut.contains("ID")) {
                        idMovie = word.trim();
                        break;
                    }
                    strOut = word.trim().toUpperCase();
                }
                infoMovie.setIdMovie(idMovie);

                // The header block inside the h2 holds fields written as "<b>Label:</b> value<br";
                // a trailing "<br />" is appended so the last field also ends in "<br" and can
                // match.
                regex = "<div class=\"bx1 justify\">[\\s\\S]*?<h2>([\\s\\S]*?)<\\/h2><\\/div>";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    String headerText = m.group(1);
                    headerText += "<br />";
                    strOut = "";
                    regex = "<b>Название:<\\/b>([\\s\\S]*?)<br";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(headerText);
                    if (m.find()) {
                        strOut = m.group(1);
                    }
                    regex = "<b>Оригинальное название:<\\/b>([\\s\\S]*?)<br";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(headerText);
                    if (m.find()) {
                        // Title and original title are joined with "<br/>". When both are missing,
                        // the text of the h1 link is used instead.
                        if (strOut.isEmpty()) {
                            strOut = m.group(1);
                        } else {
                            strOut += "<br/>" + m.group(1);
                        }
                    }
                    if (strOut.isEmpty()) {
                        regex = "<h1><a href=\"[\\s\\S]*?>([\\s\\S]*?)<\\/a>";
                        pat = Pattern.compile(regex);
                        m = pat.matcher(headerText);
                        if (m.find()) {
                            strOut = m.group(1);
                        }
                    }
                    infoMovie.setNameMovie(strOut);
                    // The rating line is added first so it heads the info list.
                    strOut = getKP(parsingText);
                    if (!strOut.isEmpty())
                        infoMovieList.add(strOut);
                    // Every bold field except the two name fields is copied as "<b>…<br/>". The
                    // lowercase "название:<" test covers both labels, because the original-title
                    // label also ends with it.
                    regex = "<b>([\\s\\S]*?)<br";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(headerText);
                    while (m.find()) {
                        if(!m.group(1).toLowerCase().contains("название:<")) {
                            strOut = "<b>" + m.group(1) + "<br/>";
                            infoMovieList.add(strOut);
                        }
                    }
                }
                // The description paragraph becomes a single entry with a trailing "<br/>".
                regex = "<div class=\"bx1 justify\"><p>([\\s\\S]*?)<\\/p><\\/div>";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    strOut = m.group(1);
                    strOut+= "<br/>";
                    infoMovieList.add(strOut);
                }
                // The second details block contributes each of its bold fields as separate
                // entries.
                regex = "<div class=\"justify mn2 pad5x5\"[\\s\\S]*?>([\\s\\S]*?)<\\/div>";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    strOut = m.group(1);
                    regex = "<b>([\\s\\S]*?)<br";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(strOut);
                    while (m.find()) {
                        strOut = "<b>" + m.group(1) + "<br/>";
                        infoMovieList.add(strOut);
                    }
                }
                ArrayList<TorrentItems> torrentLinkArrayList = new ArrayList<>();
                // Only the text between the "similar releases" heading and "pad5x5" is searched,
                // so links elsewhere on the page are not picked up.
                regex = "Подобные раздачи <a href=([\\s\\S]*?)pad5x5";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    strOut = m.group(1);
                    // Groups are link path, title, then four class-marked cells; the third group
                    // is captured but not used, and the rest map to size, seeders and peers.
                    regex = "<a class=[\\s\\S]*?\\/([\\s\\S]*?)'>([\\s\\S]*?)<\\/a>[\\s\\S]*?class[\\s\\S]*?>([\\s\\S]*?)<["
                            + "\\s\\S]*?class[\\s\\S]*?>([\\s\\S]*?)<[\\s\\S]*?class[\\s\\S]*?>([\\s\\S]*?)<[\\s\\S]*?cl"
                            + "ass[\\s\\S]*?>([\\s\\S]*?)<";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(strOut);
                    while (m.find()) {
                        TorrentItems temp = new TorrentItems();
                        // The same path serves as both the page link and the download link; date
                        // and comments are left empty.
                        temp.setLink(m.group(1));
                        temp.setTitle(m.group(2));
                        temp.setDownloadLink(m.group(1));
                        temp.setSize(m.group(4));
                        temp.setSeeders(m.group(5));
                        temp.setPeers(m.group(6));
                        temp.setDate("");
                        temp.setComments("");
                        torrentLinkArrayList.add(temp);
                    }
                }
                // Each div with class "tx" is taken as one comment, in page order.
                regex = "<div class=\"tx\"[\\s\\S]*?>([\\s\\S]*?)<\\/div>";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                while (m.find()) {
                    strOut = m.group(1);
                    commentList.add(strOut);
                }
                infoMovie.setCommentsList(commentList);
                infoMovie.setTorrentLinkArrayList(torrentLinkArrayList);
                // The magnet link is reset before the fetch starts so the value that
                // loadMagnetLink sets later is not overwritten by this empty one.
                infoMovie.setMagnetLink("");
                loadMagnetLink();

                //Screenshots
                regex = "id=\"tbch[\\s\\S]*?showtab\\(([\\s\\S]*?),([\\s\\S]*?)\\)[\\s\\S]*?>([\\s\\S]*?)<";
                // Tab headers carry showtab(id, page) arguments; only a tab whose label contains
                // "скриншоты" is loaded, using those two values as id and pagesd.
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                while (m.find()) {
                    strOut = m.group(3);
                    if (strOut.toLowerCase().contains("скриншоты")) {
                        LoadData loadData = new LoadData(getApplicationContext());
                        loadData.setAccessMethod("");
                        String query = "get_srv_details.php?id="+m.group(1)+"&pagesd="+m.group(2);
                        loadData.setQuery(query);
                        String screenText;
                        try {
                            screenText = loadData.run();
                        } catch (IOException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            // Without the screenshots, the info list and poster are still set.
                            continue;
                        }
                        // Screenshot URLs are URL-decoded, and only entries containing "HTTP" in
                        // any case are kept, so relative sources are dropped.
                        strProxyURL = loadData.getProxyUrl();
                        screenText = screenText.replace(strProxyURL,"");
                        regex = "src=\"([\\s\\S]*?)\"";
                        pat = Pattern.compile(regex);
                        m = pat.matcher(screenText);
                        while (m.find()) {
                            try {
                                strOut = URLDecoder.decode(m.group(1), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                continue;
                            }
                            if (strOut.toUpperCase().contains("HTTP")) {
                                galleryList.add(strOut);
                            }
                        }
                    }
                }

                // The same list serves as both full images and thumbnails.
                infoMovie.setScreenShotsList(galleryList);
                infoMovie.setScreenShotsThumb(galleryList);
                infoMovie.setInfoMovieList(infoMovieList);
                //Poster
                regex = "<li class=\"img\"><a href[\\s\\S]*?<img src=\"([\\s\\S]*?)\"[\\s\\S]*?<\\/a>";
                // A poster path without "HTTP" is treated as relative and prefixed with the saved
                // "mirrorName" preference.
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    strOut = m.group(1);
                    if (!strOut.toUpperCase().contains("HTTP"))
                        strOut = sharedPrefs.getString("mirrorName", "")+strOut;
                    infoMovie.setLinkPoster(strOut);
                }
            }

            // Builds the rating line from a kinopoisk.ru link on the page, or returns "" when
            // there is no link, no numeric id, a non-200 reply or an I/O error.
            String getKP(String parsingText){
                String strOut = "", strKinopoisk = "";
                Pattern pat;
                Matcher m;
                String regex = "kinopoisk.ru([\\s\\S]*?)\"";
                pat = Pattern.compile(regex);
                m = pat.matcher(parsingText);
                if (m.find()) {
                    strOut = m.group(1);
                    // Uppercasing and removing "%2F" leaves the first digit run as the film id.
                    // For example, "/film%2F12345%2F" gives "12345" and a request for
                    // rating.kinopoisk.ru/12345.xml.
                    strOut = strOut.toUpperCase();
                    strOut = strOut.replaceAll("%2F","");
                    regex = "[0-9]+";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(strOut);
                    if (m.find()) {
                        strOut = "https://rating.kinopoisk.ru/"+m.group()+".xml";
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Request request = new Request.Builder().url(strOut).build();
                        Response response;
                        try {
                            response = okHttpClient.newCall(request).execute();
                            // Any status other than 200 yields an empty body, so no rating line is
                            // added.
                            if (response.code()==200) {
                                strOut = response.body().string();
                            }else{
                                strOut = "";
                            }
                            response.close();
                        } catch (MalformedURLException e) {
                            strOut = "";
                            e.printStackTrace();
                        } catch (IOException e) {
                            strOut = "";
                            e.printStackTrace();
                        }
                    } else {
                        strOut = "";
                    }
                } else {
                    strOut = "";
                }
                if (!strOut.isEmpty()){
                    strKinopoisk = "";
                    // Each match is split into a vote count and a rating. For example, a capture
                    // of "1234">7.5 loses its quotes, becomes 1234>7.5, and splits into "1234" and
                    // "7.5".
                    regex = "rating num_vote=([\\s\\S]*?)<";
                    pat = Pattern.compile(regex);
                    m = pat.matcher(strOut);
                    int i = 0;
                    strOut = "";
                    while (m.find()) {
                        String temp[] = m.group(1).replaceAll("\"","").split(">");
                        // A zero rating is skipped, but the counter still advances, so only the
                        // first match is labelled Kinopoisk and every later one IMDB.
                        if (Double.valueOf(temp[1]) != 0){
                            if (i==0)
                                strKinopoisk = strKinopoisk + "#####Кинопоиск:" + " <b>" + temp[1].trim() + "</b> "+"("+temp[0]+")"+" ";
                            else
                                strKinopoisk = strKinopoisk + "#####IMDB:" + " <b>" + temp[1].trim() + "</b> "+"("+temp[0]+")"+" ";
                        }
                        i++;
                    }
                }
                if (!strKinopoisk.trim().isEmpty()){
                    // The "#####" markers become line breaks in portrait and vanish in landscape.
                    // A result looks like "<b>Рейтинг</b>  <br/>Кинопоиск: <b>7.5</b> (1234)
                    // <br/>".
                    if (isPortraitOrientation()) {
                        strKinopoisk = strKinopoisk.replaceAll("#####", "<br/>");
                    } else {
                        strKinopoisk = strKinopoisk.replaceAll("#####", "");
                    }
                    strOut = "<b>Рейтинг</b>  " + strKinopoisk +"<br/>";
                }
                return strOut;
            }
        }.execute();
    }

    /**
     * Treats every orientation other than portrait, including undefined, as not portrait.
     */
    private boolean isPortraitOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // Storing the menu lets the page-load callback set the star and tint the icons once data
        // arrives.
        getMenuInflater().inflate(R.menu.torrent_menu, menu);
        return true;
    }

    /**
     * Returns a new list on each call; an empty or missing preference gives an empty list rather
     * than parsing "".
     */
    public ArrayList<TorrentItems> returnFavourityList(){
        ArrayList<TorrentItems> favourityList = new ArrayList<TorrentItems>();
        SharedPreferences prefs = getSharedPreferences("kinozalcli", MODE_PRIVATE);
        String strFavouritites = prefs.getString("strFavouritites", "");
        if (strFavouritites.isEmpty()) {
            return favourityList;
        }

        Gson gson = new Gson();
        TorrentItems[] torrentLinkList = gson.fromJson(strFavouritites, TorrentItems[].class);

        for (TorrentItems torrent : torrentLinkList) {
            favourityList.add(torrent);
        }

        return favourityList;
    }

    /**
     * Rewrites the favourites with this title removed; action 1 then re-adds it at the end, and
     * any other action leaves it removed. Removal stops after the first title match, so iteration
     * ends before the list is used again.
     */
    public void saveList(int action){
        ArrayList<TorrentItems> favourityList = returnFavourityList();
        SharedPreferences prefs = getSharedPreferences("kinozalcli", MODE_PRIVATE);

        for (TorrentItems item : favourityList){
            if (item.getTitle().equals(torrentLink.getTitle())){
                favourityList.remove(item);
                break;
            }
        }

        if (action==1){
            favourityList.add(torrentLink);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following returnFavourityList already sees the change.
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(favourityList);
        editor.putString("strFavouritites", json);
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The styled attributes are obtained for every item and recycled after all branches.
        TypedArray a = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        // Home returns result code 11 with an empty intent, the same as the back button.
        if (id==android.R.id.home){
            Intent data = new Intent();
            setResult(11,data);
            super.finish();
        }else if (id == R.id.action_clipboard) {
            if (infoMovie!=null) {
                // Pre-Honeycomb devices use the text clipboard; newer ones get a ClipData labelled
                // "Magnet link". The copied value is "" while the magnet fetch has not finished.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(infoMovie.getMagnetLink());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Magnet link", infoMovie.getMagnetLink());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(ViewTorrentLink.this, "Ссылка скопирована в буфер обмена", Toast.LENGTH_SHORT).show();
            }
        }else if (id == R.id.action_favorities) {
            Drawable drawable;
            // Flips the star state, saves it, and then tints the new icon, because a freshly
            // loaded drawable does not carry the earlier tint.
            if (setFavouritites) {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.star_unchecked));
                setFavouritites = false;
                saveList(0);
            } else {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.star_checked));
                setFavouritites = true;
                saveList(1);
            }
            drawable = menu.getItem(0).getIcon();
            drawable.mutate();
            drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_vs9MenuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
        }
        a.recycle();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back ends the activity with result code 11 and an empty intent.
        Intent data = new Intent();
        setResult(11,data);
        super.finish();
    }
}
