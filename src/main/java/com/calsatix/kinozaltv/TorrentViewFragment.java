/*
 * Fragment that lists torrents page by page: LoadData fetches browse.php with a query, and
 * parseTorrent pulls the rows out of the HTML with regular expressions. Query parameters live in
 * arrayParam as name=value strings, kept through setParam, setParamText, delParam and clearParam.
 * loadTorrentItems joins them, fetches and parses in a BackgroundTask, then either replaces the
 * adapter's list (fresh load from page 0) or appends the new page. A scroll listener asks for the
 * next page when the last row is fully visible, and isLoading keeps it from starting another
 * request while one is pending. The host activity must implement MainInterface, which supplies the
 * category menu and is told to open settings when a load yields no items.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentViewFragment extends Fragment {
    private Context context;
    private RecyclerView recViewTorrentList; // Recycle View List

    private TorrentItemsAdapter torrentListAdapter; // Adapter List
    private MainInterface mainInterface;
    /**
     * Set when a request starts and cleared when its results are applied; only the scroll listener
     * checks it.
     */
    boolean isLoading=false;
    /**
     * Entries blanked by delParam stay in the list and are skipped when the query is built.
     */
    ArrayList<String> arrayParam=new ArrayList<>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public static TorrentViewFragment newInstance() {
        return new TorrentViewFragment();
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement MainInterface.
        mainInterface=(MainInterface) context;
    }




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.torrent_view, container, false);
        recViewTorrentList = view.findViewById(R.id.recViewTorrentList);

        // The adapter reads the text size preference from the activity when it is built.
        torrentListAdapter = new TorrentItemsAdapter(getActivity());

        recViewTorrentList.setAdapter(torrentListAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recViewTorrentList.setLayoutManager(linearLayoutManager);

        torrentListAdapter.setOnTorrentListListener(new TorrentItemsAdapter.OnTorrentListListener() {
            @Override
            public void OnTorrentLinkLongClick(int pos) {
                return;
            }
            @Override
            public  void OnTorrentLinkKeyEvent(int pos){
                return;
            }
            @Override
            public void OnTorrentLinkClick(int pos) {
                // The tapped row is scrolled into view and its item is passed to ViewTorrentLink
                // under the key TorrentLink, with request code 11.
                recViewTorrentList.getLayoutManager().scrollToPosition(pos);
                final TorrentItems tli = torrentListAdapter.getTorrentLinkArrayList().get(pos);
                Intent intent= new Intent(getActivity(),ViewTorrentLink.class);
                intent.putExtra("TorrentLink",tli);
                startActivityForResult(intent,11);
            }
        });

        final SwipeRefreshLayout mSwRefresh = view.findViewById(R.id.swipe_refresh_layout);
        mSwRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once, and the list reloads from page 0.
                mSwRefresh.setRefreshing(false);
                loadTorrentItems(true);
            }
        });

        // load the next page once the last item is fully visible
        recViewTorrentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled also fires with dy 0 after layout changes, so paging only reacts to
                // real vertical scrolling.
                if (dy==0)
                {
                    return;
                }
                LinearLayoutManager layoutManager=(LinearLayoutManager) recyclerView.getLayoutManager();
                // Example: with 50 rows and row 49 fully visible, the page goes from 0 to 1,
                // "page=1" is stored, and the results are appended.
                if(!isLoading&&layoutManager!=null&&layoutManager.findLastCompletelyVisibleItemPosition()==torrentListAdapter.getItemCount()-1)
                {
                    torrentListAdapter.setCurrPage(torrentListAdapter.getCurrPage()+1);
                    setParam("page=",""+torrentListAdapter.getCurrPage());
                    loadTorrentItems(false);
                }

            }

        });
        // The first load starts from page 0 and replaces the list.
        loadTorrentItems(true);
        return view;
    }

    public  void setParam(String _name,String _param){
        // Matching is by substring, so every entry containing _name is replaced. Example:
        // ["s=x","page=1"] with ("page=","2") gives ["s=x","page=2"]; if nothing matches, the pair
        // is appended.
        Boolean find=false;
        for (int i = 0; i<arrayParam.size();i++) {
            if (arrayParam.get(i).indexOf(_name)!=-1) {
                arrayParam.set(i,_name+_param);
                find=true;
            }
        }
        if (!find) {
            arrayParam.add(_name+_param);
        }
    }

    public void setParamText(String param){
        // "s=abc" becomes setParam("s=","abc"). Text with no "=" throws
        // ArrayIndexOutOfBoundsException, and "a=b=c" keeps only b as the value.
        String[] text =param.split("=");
        setParam(text[0]+"=",text[1]);
    }

    public void delParam(String _name){
        for (int i = 0; i<arrayParam.size();i++) {
            if (arrayParam.get(i).indexOf(_name)!=-1) {
                // Blanking keeps the other entries at their indexes; the query builder skips empty
                // strings.
                arrayParam.set(i,"");
            }
        }

    }
    public void clearParam(){
        arrayParam.clear();
    }
    public boolean checkInternet(){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A connecting network also counts as available.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public void loadTorrentItems(Boolean needClear){
        // A fresh load resets paging to page 0 before the query is built.
        if (needClear) {
            torrentListAdapter.setCurrPage(0);
            setParam("page=",""+torrentListAdapter.getCurrPage());
        }
        String Query="";
        // Empty entries are skipped; for example, ["s=x","","page=0"] yields "s=x&page=0", which
        // becomes "?s=x&page=0" below.
        for (String s:arrayParam)
        {
            if (s.isEmpty()) {continue;}
            if (Query.isEmpty()) {Query+=s;} else {Query+="&"+s;}
        }
        // Without a connection a toast is shown and nothing else changes, since isLoading has not
        // been set yet.
        if (!checkInternet()) {
            Toast.makeText(context,"Отсутствует соединение с интернетом",Toast.LENGTH_SHORT).show();
            return;
        } else {
            Query=Query.isEmpty()?"":"?"+Query;
        }
        final String finalQuery = Query;
        // No further page is asked for until this one has arrived.
        isLoading=true;
        new BackgroundTask(getActivity())
        {
            ArrayList<TorrentItems> itemsArrayList=new ArrayList<>();
            @Override
            public void doInBackground() {

                LoadData loadData = new LoadData(context);
                loadData.setAccessMethod("browse.php");
                loadData.setQuery(finalQuery);
                String html = "";
                try {
                    // On an IOException or IndexOutOfBoundsException the method returns with
                    // itemsArrayList still empty.
                    html = loadData.run();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
                itemsArrayList=parseTorrent(html);
            }

            @Override
            public void onPostExecute() {
                isLoading=false;
                // An empty result, including one from a failed fetch, opens settings; on a fresh
                // load the empty list also replaces the rows.
                if (itemsArrayList.size()==0) {mainInterface.openSettings();}
                if (needClear) {
                    torrentListAdapter.setTorrentLinkArrayList(itemsArrayList);
                } else
                {
                    torrentListAdapter.addAll(itemsArrayList);
                }
                // This full refresh re-reads the text size, so it follows both the replace and the
                // append path.
                torrentListAdapter.myNotifyDataSetChanged();
            }
        }.execute();
    }

    public ArrayList<TorrentItems> parseTorrent(String _html)
    {
        final ArrayList<TorrentItems> itemArray = new ArrayList<>();
        // Only the first table of this class is parsed; without one, an empty list is returned.
        Pattern pBT=Pattern.compile("<table class=\"t_peer w100p\"([\\s\\S]*?)<\\/table>");
        Matcher mBT=pBT.matcher(_html);
        String table="";
        if (mBT.find()){
            table=mBT.group(1);
            // категории из меню для сопоставления по id
            GroupItems[] menuitemId= mainInterface.getDrawer_menu();

            // Group 2 is the link, 4 the title, 5 the comments, 6 the size, 7 and 8 the seeders
            // and peers, and 9 the date; group 1 is the image path that holds the category id.
            Pattern p = Pattern.compile("<img src=\"([\\s\\S]*?)\"[\\s\\S]*?<td class=\"nam\"><a href=\"([\\s\\S]*?)\"[\\s\\S]*?(\\s\\bclass=\"r\\d\")>([\\s\\S]*?)<\\/a><td class='s'>([\\s\\S]*?)<\\/td>[\\s\\S]*?<td class='s'>([\\s\\S]*?)<\\/td>[\\s\\S]*?<td class='sl_s'>([\\s\\S]*?)<\\/td>[\\s\\S]*?<td class='sl_p'>([\\s\\S]*?)<\\/td>[\\s\\S]*?<td class='s'>([\\s\\S]*?)<\\/td>");
            Matcher m=p.matcher(table);
            while (m.find())
            {
                TorrentItems ti = new TorrentItems();
                // This id stays 99999 if parsing fails. Example: an image path ending in
                // /cat/5.gif is decoded and lowercased, cut from "/cat/" to "/cat/5.gif", then to
                // "5.gif", then before ".gif" to "5", so the id is 5.
                int category_id=99999;
                try {
                    String img_a = URLDecoder.decode(m.group(1), "UTF-8").toLowerCase();
                    String cat_a = img_a.substring(img_a.indexOf("/cat/"),img_a.length());
                    cat_a=cat_a.replace("/cat/","");
                    cat_a=cat_a.substring(0,cat_a.lastIndexOf(".gif"));
                    category_id = Integer.parseInt(cat_a);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first menu item with that id sets the category link and name; with no match,
                // both stay unset.
                for (GroupItems Item: menuitemId)
                {
                    if (Item.id==category_id) {
                        ti.setCategoryLink("" + category_id);
                        ti.setCategoryName(Item.name);
                        break;
                    }
                }
                ti.setLink(m.group(2));
                ti.setTitle(m.group(4));
                ti.setDownloadLink(m.group(2));
                ti.setSize(m.group(6));
                ti.setSeeders(m.group(7));
                ti.setPeers(m.group(8));
                ti.setDate(m.group(9));
                ti.setComments(m.group(5));
                itemArray.add(ti);
            }
        }
        return itemArray;

    }
    public void setRefreshFont(){
        // Removing the row views forces every row to be rebuilt, so the re-read text size reaches
        // all of them.
        recViewTorrentList.removeAllViews();
        torrentListAdapter.myNotifyDataSetChanged();
    }

    public void clearCookieConnection(){
        // An empty cookiePass is written, and apply saves it without blocking the caller.
        SharedPreferences sharedPreferences = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cookiePass", "");
        editor.apply();
    }

}
