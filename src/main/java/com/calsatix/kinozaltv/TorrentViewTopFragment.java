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

public class TorrentViewTopFragment extends Fragment {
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

    public static TorrentViewTopFragment newInstance() {
        return new TorrentViewTopFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        //получаем указатель на интерфейс
        mainInterface = (MainInterface) context;
    }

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
            // The position indexes the list last set on the adapter.
            @Override
            public void OnTorrentLinkClick(int position) {
                // по нажатию на экран делаем перемотку на выбранный элемент
                recViewTorrentList.getLayoutManager().scrollToPosition(position);
                TorrentItems torrentLink = torrentListAdapter.getTorrentLinkArrayList().get(position);
                //запускаем окно с торрент файлом
                Intent intent = new Intent(getActivity(), ViewTorrentLink.class);
                // This sends the cookie from the last load. It is empty if that load failed or the
                // cookie was cleared.
                intent.putExtra("cookie", cookie_connection);
                intent.putExtra("TorrentLink", torrentLink);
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

    //установка параметров поиска
    public void setParam(String param, String value){
        Boolean contains = false;
        //просмотрим контейнер
        for(int i=0; i<arrayParam.size(); i++){
            int index = arrayParam.get(i).indexOf(param); //определим есть ли параметр в этой строке
            //если найден, то изменим на новое значение
            if(index != -1){
                arrayParam.set(i, param + value);
                contains = true;
            }
        }
        //добавляем
        if(!contains) arrayParam.add(param+value);
    }
    //установка параметра с текстом вида param=value
    public void setParamText(String text){
        // "a=b" becomes setParam("a=", "b"). Text without "=" throws
        // ArrayIndexOutOfBoundsException. With "a=b=c" only "b" is kept.
        String[] mas = text.split("=");
        setParam(mas[0] + "=", mas[1]);
    }
    //удаление параметра
    public void delParam(String param){
        //просмотрим контейнер
        for(int i=0; i<arrayParam.size(); i++){
            int index = arrayParam.get(i).indexOf(param); //определим есть ли параметр в этой строке
            //если найден, то очистим строку
            if(index != -1){
                // The entry is blanked, not removed, so list positions stay stable. Blank entries
                // are skipped when the query is built.
                arrayParam.set(i, "");
            }
        }
    }
    //сброс параметров
    public void clearParam(){
        arrayParam.clear();
    }

    public boolean checkInternet(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void loadTorrentItems(){
        //добавим параметры поиска
        //обязательно должен быть параметр t
        Boolean avail = false;
        for (String param : arrayParam){
            if(!param.isEmpty() && param.contains("t=")) avail = true;
        }
        //если  не задано по умолчанию, то подставим все
        if(!avail) arrayParam.add("t=0");
        //сформируем параметры
        String params = "";
        // Non-empty entries are joined with "&". For example ["s=x", "", "t=0"] gives "s=x&t=0",
        // which is sent as "?s=x&t=0". An empty result sends no query.
        for (String param : arrayParam){
            if(param.isEmpty()) continue;
            if(params.isEmpty()){
                params += param;
                continue;
            }
            params += "&" + param;
        }

        if(!checkInternet()){
            Toast.makeText(context, "Отсутствует соединение с интернетом", Toast.LENGTH_SHORT).show();
            return;
        }
        //формируем сами параметры если есть
        final String finalParams = (params.isEmpty())?"":"?"+params;

        //новый поток для запроса в интернет
        new BackgroundTask(getActivity()) {
            //массив для хранения данных
            ArrayList<TorrentItems> itemsArrayList = new ArrayList<TorrentItems>();

            @Override
            public void doInBackground() {
                //новый запрос
                LoadData loadData = new LoadData(context);
                //ссылка для страницы
                loadData.setAccessMethod("top.php");
                loadData.setQuery(finalParams);

                String html = "";
                try {
                    html = loadData.run();
                } catch (IOException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // The cookie is cleared on failure so that onPostExecute can tell a failed
                    // request from a page with no items.
                    cookie_connection = "";
                    return;
                }
                cookie_connection = loadData.getCookieStr();
                //запарсим данные запроса через регулярку
                itemsArrayList = parseTorrent(html);
            }

            @Override
            public void onPostExecute() {
                //если нет авторизации или сбой - отправляем в настройки авторизацию
                if(itemsArrayList.size() == 0)
                    if(cookie_connection.isEmpty())
                        mainInterface.openSettings();
                    else
                        //сообщим если нет актуальных раздач
                        Toast.makeText(context, "Нет активных раздач, приносим извинения. Пожалуйста, уточните параметры поиска", Toast.LENGTH_SHORT).show();

                torrentListAdapter.setTorrentLinkArrayList(itemsArrayList);

            }
        }.execute();
    }


    //метод разбора html документа с помощью регулярки
    public ArrayList<TorrentItems> parseTorrent(String htmlText){
        ArrayList<TorrentItems> itemsArrayList = new ArrayList<TorrentItems>();
        //разделяем сам листинг
        Pattern pattern = Pattern.compile("'mn1_content'([\\s\\S]*?)'clr'");
        Matcher matcher = pattern.matcher(htmlText);
        if(matcher.find()) {
            String listing = matcher.group(1);
            //информация о зеркале использования
            // The context kept at attach: this runs on the load's thread, after a detach too.
            SharedPreferences settings = context.getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);

            //теперь разделим парсинг каждого
            pattern = Pattern.compile("a href='([\\s\\S]*?)'[\\s\\S]*?'([\\s\\S]*?)'[\\s\\S]*?'([\\s\\S]*?)'");
            matcher = pattern.matcher(listing);
            // Each match takes the next three quoted values after an href: link, title, then
            // category or image path.
            while (matcher.find()) {
                TorrentItems torrentItems = new TorrentItems();
                
                // This value is replaced below by the possibly prefixed form.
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

    public String getCookieConnection(){
        return cookie_connection;
    }
    /**
     * After this, a click sends an empty cookie until the next successful load.
     */
    public void clearCookieConnection(){
        cookie_connection = "";
    }

}
