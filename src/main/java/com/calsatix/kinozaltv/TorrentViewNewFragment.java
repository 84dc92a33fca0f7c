package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentViewNewFragment extends Fragment {
    //формируем список для отображения
    private Context context;
    private String cookie_connection = "";

    private RecyclerView recViewTorrentList;
    private TorrentItemsTopAdapter torrentListAdapter;

    boolean isLoading = false; //идет ли загрузка
    ArrayList<String> arrayParam = new ArrayList<String>(); //параметры для поиска

    private MainInterface mainInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static TorrentViewNewFragment newInstance() {
        return new TorrentViewNewFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        //получаем указатель на интерфейс
        mainInterface = (MainInterface) context;
    }

    /**
     * Anything other than portrait, including an undefined orientation, counts as landscape and
     * gets the six-column grid.
     */
    private boolean isPortraitOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.torrent_view, container, false);
        recViewTorrentList = view.findViewById(R.id.recViewTorrentList);
        
        //создаем адаптер
        torrentListAdapter = new TorrentItemsTopAdapter(getActivity());
        //устанавливаем для списка адаптер
        recViewTorrentList.setAdapter(torrentListAdapter);
        //устанавливаем разметку списка
        if (isPortraitOrientation())
            recViewTorrentList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        else
            recViewTorrentList.setLayoutManager(new GridLayoutManager(getActivity(), 6));

        //подключим "слушка"
        torrentListAdapter.setOnTorrentListListener(new TorrentItemsTopAdapter.OnTorrentListListener() {
            // The position indexes the adapter's current list, so it must match the list most
            // recently set by onPostExecute.
            @Override
            public void OnTorrentLinkClick(int position) {
                // по нажатию на экран делаем перемотку на выбранный элемент
                recViewTorrentList.getLayoutManager().scrollToPosition(position);
                TorrentItems torrentLink = torrentListAdapter.getTorrentLinkArrayList().get(position);
                //запускаем окно с торрент файлом
                Intent intent = new Intent(getActivity(), ViewTorrentLink.class);
                intent.putExtra("TorrentLink", torrentLink);
                // 11 is the request code for this activity's result.
                startActivityForResult(intent, 11);
            }

            @Override
            public void OnTorrentLinkKeyEvent(int position) {

            }

            @Override
            public void OnTorrentLinkLongClick(int position) {

            }
        });

        //загружаем свайп и устанавливаем слушателя
        final SwipeRefreshLayout mSwRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // The spinner is hidden at once, so it never reflects the progress of the load it starts.
        mSwRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mSwRefresh.setRefreshing(false);
                loadTorrentItems();
            }
        });

        //грузим элементы по умолчанию
        loadTorrentItems();

        return view;
    }

    /**
     * This uses the context saved in onAttach, so it needs the fragment to be attached. A network
     * that is still connecting counts as available.
     */
    public boolean checkInternet(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Every call starts a new background request. Nothing stops two loads from running at once.
     */
    public void loadTorrentItems(){
        if(!checkInternet()){
            Toast.makeText(context, "Отсутствует соединение с интернетом", Toast.LENGTH_SHORT).show();
            return;
        }

        //новый поток для запроса в интернет
        new BackgroundTask(getActivity()) {
            //массив для хранения данных
            ArrayList<TorrentItems> itemsArrayList = new ArrayList<TorrentItems>();
            String answer = "Нет активных раздач, приносим извинения. Пожалуйста, уточните параметры поиска";

            @Override
            public void doInBackground() {
                //новый запрос
                LoadData loadData = new LoadData(context);
                //ссылка для страницы
                loadData.setAccessMethod("novinki.php");

                String html = "";
                try {
                    html = loadData.run();
                } catch (IOException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    answer = "Ошибка получения данных";
                    return;
                }

                //запарсим данные запроса через регулярку
                itemsArrayList = parseTorrent(html);
            }

            @Override
            public void onPostExecute() {
                //сообщим если нет актуальных раздач
                if(itemsArrayList.size() == 0)
                    Toast.makeText(context, answer, Toast.LENGTH_SHORT).show();

                torrentListAdapter.setTorrentLinkArrayList(itemsArrayList);

            }
        }.execute();
    }


    //метод разбора html документа с помощью регулярки
    public ArrayList<TorrentItems> parseTorrent(String htmlText){
        ArrayList<TorrentItems> itemsArrayList = new ArrayList<TorrentItems>();
        //разделяем сам листинг
        Pattern pattern = Pattern.compile("'mn1_content'([\\s\\S]*?)'men'");
        Matcher matcher = pattern.matcher(htmlText);
        if(matcher.find()) {
            String listing = matcher.group(1);
            //информация о зеркале использования
            // The context kept at attach: this runs on the load's thread, after a detach too.
            SharedPreferences settings = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);

            //теперь разделим парсинг каждого
            pattern = Pattern.compile("a href='([\\s\\S]*?)'[\\s\\S]*?'([\\s\\S]*?)'[\\s\\S]*?'([\\s\\S]*?)'");
            matcher = pattern.matcher(listing);
            // Each match takes the next three quoted values after an href. The first becomes the
            // link, the second the title, the third the category or image path.
            while (matcher.find()) {
                TorrentItems torrentItems = new TorrentItems();
                
                // This category value is replaced below by the possibly prefixed form.
                torrentItems.setCategoryName(matcher.group(3));
                torrentItems.setLink(matcher.group(1));
                torrentItems.setTitle(matcher.group(2));

                //обработка строки с типом
                String typeTorrent = matcher.group(3);
                //проведем проверку ссылки, в случае с прокси там с самого начала http стоит, в случае напрямую - там всего лишь относительный путь
                if(!typeTorrent.toUpperCase().contains("HTTP")) typeTorrent = settings.getString("mirrorName", "") + typeTorrent;
                torrentItems.setCategoryName(typeTorrent);

                //добавим к массиву
                itemsArrayList.add(torrentItems);
            }
        }

        return itemsArrayList;
    }

}
