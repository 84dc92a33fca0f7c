/*
 * Shows one page of a torrent's details. For page 1 it fills in the title and the description
 * entries, split between the text beside the poster and the text below it, loads the poster, and
 * wires the play button to hand the magnet link to a torrent client. newInstance packs the page
 * number and the InfoMovie into the arguments, onCreate reads them back into mPage and infoMovie,
 * and onCreateView uses both. Text size, proxy use and the chosen client come from the
 * "kinozalcli" preferences. For any other page number the inflated layout is returned unfilled.
 */
package com.calsatix.kinozaltv;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InfoMovieFragment extends Fragment {
    /**
     * Page index from the "index" argument; only the value 1 makes onCreateView fill the layout.
     */
    private int mPage;
    /**
     * Movie details from the "MV" argument, read in onCreate; both onCreateView and the play
     * button handler read from it.
     */
    private InfoMovie infoMovie;

    /**
     * State goes into the argument Bundle rather than fields, because arguments are kept when the
     * system recreates the fragment.
     */
    public static InfoMovieFragment newInstance(int page, InfoMovie infoMovie) {
        InfoMovieFragment fragment = new InfoMovieFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV",infoMovie);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their defaults: mPage is 0, so onCreateView skips
        // filling, and infoMovie stays null.
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }

    }

    /**
     * Any orientation other than portrait counts as not portrait.
     */
    private boolean isPortraitOrientation(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) return true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return false;
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){

        SharedPreferences sharedPref;

        sharedPref = this.getContext().getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
        // Info text size in sp, 14 if never saved; it is applied to both description views.
        int textSizeInfo = sharedPref.getInt("textSizeInfo",14);

        View view = inflater.inflate(R.layout.fragment_info,container,false);
        // Only page 1 gets content; other pages return the bare inflated layout.
        if (mPage == 1) {

            Button buttonMagnet = view.findViewById(R.id.playButton);
            buttonMagnet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty magnet link does nothing: no chooser and no toast.
                    if (infoMovie.getMagnetLink().isEmpty()) {
                        return;
                    }

                    //запускаем торрент клиент
                    SharedPreferences sharedPref = getContext().getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
                    // Saved client package, or "-" when none has been chosen, which leads to the
                    // chooser branch below.
                    String packageNameTorrentClient = sharedPref.getString("packageName", "-");
                    List<ResolveInfo> activities;
                    String nameTorrentClient = "";

                    // Lists every activity that can VIEW the magnet URI; the result picks between
                    // the fallback, the saved client and a chooser.
                    activities = getContext().getPackageManager().queryIntentActivities(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink())),
                            0);

                    // No handler: offer a browsable VIEW chooser if something resolves it,
                    // otherwise share the link as plain text through a chooser.
                    if (activities.size() <= 0) {
                        //если нет assotiated
                        Uri magnetUri = Uri.parse(infoMovie.getMagnetLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, magnetUri).addCategory(Intent.CATEGORY_BROWSABLE);
                        Intent sendIntent = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, infoMovie.getMagnetLink());
                        try {
                            if(intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                            } else {
                                startActivity(Intent.createChooser(sendIntent,getString(R.string.sendMagnetLink)));
                            }
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (SecurityException ignored) {
                            try {
                                startActivity(Intent.createChooser(sendIntent,getString(R.string.sendMagnetLink)));
                            } catch (Exception ignored2){
                            }
                        }
                        return;
                    } else {
                        // With a saved client, its activity is looked up among the handlers so the
                        // intent can name an exact component.
                        if (!packageNameTorrentClient.equals("-")) {
                            for(ResolveInfo ri : activities) {
                                if (ri.activityInfo.packageName.equals(packageNameTorrentClient)) {
                                    nameTorrentClient = ri.activityInfo.name;
                                    break;
                                }
                            }
                            // The saved package has no activity among the current handlers, so a
                            // toast reports the failure instead of launching anything.
                            if (nameTorrentClient.isEmpty()) {
                                Toast toast = Toast.makeText(getContext(), "Ошибка отправки ссылки",Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            // Explicit component with the magnet URI as data; no action is set, so
                            // the component alone picks the target.
                            Intent intent = new Intent();
                            intent .setComponent(new ComponentName(packageNameTorrentClient,nameTorrentClient));
                            intent.setData(Uri.parse(infoMovie.getMagnetLink()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // No saved client: a chooser over all handlers lets the user pick each
                            // time.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink()));
                            intent.setData(Uri.parse(infoMovie.getMagnetLink()));
                            try {
                                startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            TextView infoPoster = view.findViewById(R.id.infoPoster);
            TextView infoFilm = view.findViewById(R.id.infoFilm);
            TextView textViewMovie = view.findViewById(R.id.textViewMovie);
            ImageView imageView = view.findViewById(R.id.imageView);

            String nameMovie = infoMovie.getNameMovie();
            textViewMovie.setText(Html.fromHtml(nameMovie), TextView.BufferType.SPANNABLE);
            // The size steps use the raw HTML length, tags included. For example, 250 characters
            // gives 14sp, while 150 or fewer keep the layout's own size.
            int lengthNameMovie = infoMovie.getNameMovie().length();

            if (lengthNameMovie > 300) textViewMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            else if (lengthNameMovie > 200) textViewMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            else if (lengthNameMovie > 150) textViewMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            ArrayList<String > listInfo = infoMovie.getInfoMovieList();
            int i,pSize,cPSize;

            // Portrait puts just enough entries beside the poster to pass 150 rendered characters
            // together with the title. For example, a title of 40 rendered characters and entries
            // of 50, 50 and 30 give running totals of 90, 140 and then 170 at i=2. So pSize is 2:
            // entries 0 and 1 go beside the poster, and entry 2 onward goes below.
            if (isPortraitOrientation()) {
                // If the total never passes 150, both sizes stay 0, so the text beside the poster
                // is empty and every entry goes below.
                pSize = 0;
                cPSize = 0;
                String tmpStr = "";
                for (i = 0; i < listInfo.size();i++) {
                    tmpStr = tmpStr.concat(listInfo.get(i));
                    if (Html.fromHtml(nameMovie).length() + Html.fromHtml(tmpStr).length() > 150) {
                        pSize = i;
                        cPSize = i;
                        break;
                    }
                }
            } else {
                // Landscape puts every entry beside the poster, leaves the lower text empty and
                // fixes the poster at 200×300 dp.
                pSize = listInfo.size();
                cPSize = listInfo.size();
                imageView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                        getResources().getDisplayMetrics());
                imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                        getResources().getDisplayMetrics());
            }

            // pSize and cPSize are equal in both branches, so the two loops split the list at one
            // index with no overlap or gap.
            String nTorrentDescription = "";
            for (i = 0; i < pSize;i++) {
                nTorrentDescription = nTorrentDescription.concat(listInfo.get(i));
            }

            infoPoster.setText(Html.fromHtml(nTorrentDescription), TextView.BufferType.SPANNABLE);
            infoPoster.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSizeInfo);

            nTorrentDescription = "";
            for (i = cPSize; i < listInfo.size();i++) {
                nTorrentDescription = nTorrentDescription.concat(listInfo.get(i));
            }
            infoFilm.setText(Html.fromHtml(nTorrentDescription), TextView.BufferType.SPANNABLE);
            infoFilm.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSizeInfo);

            // With the proxy off, poster URLs on the listed domains are fetched through LoadData
            // in the background. Other URLs, and every URL when the proxy is on, go straight to
            // Glide.
            Boolean useProxy = sharedPref.getBoolean("useProxy",false);
            if (!useProxy) {
                String urlPoster = infoMovie.getLinkPoster();
                // This is a substring match, so a domain anywhere in the URL, query included,
                // selects the background fetch.
                String[] domain={"kinozal.tv","kinozal.me","kinozal.guru"};
                Boolean requestHttps = false;
                for (int j=0;j<domain.length;j++)
                    if (urlPoster.contains(domain[j]))
                        requestHttps =true;
                if (!requestHttps) {
                    // Glide shows placemark while loading and error_img if the load fails.
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.placemark);
                    requestOptions.error(R.drawable.error_img);
                    Glide.with(this).setDefaultRequestOptions(requestOptions).load(infoMovie.getLinkPoster()).into(imageView);
                } else {
                    // response keeps its initial value when LoadData throws IOException or
                    // IndexOutOfBoundsException; onPostExecute passes it to Glide either way, while
                    // the page is still attached.
                    new BackgroundTask(getActivity()) {
                        String response="";
                        @Override
                        public void doInBackground() {
                            // The request is set to binary data with an empty access method, and
                            // its string result is what Glide is given as the load source.
                            LoadData loadData = new LoadData(imageView.getContext());
                            loadData.setBinaryData(true);
                            loadData.setAccessMethod("");
                            loadData.setQuery(infoMovie.getLinkPoster());
                            try {
                                response = loadData.run();
                            } catch (IOException | IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onPostExecute() {
                            // A page left before the poster arrived has nothing to show it in.
                            if (InfoMovieFragment.this.getContext() == null) return;
                            RequestOptions requestOptions = new RequestOptions();
                            requestOptions.placeholder(R.drawable.placemark);
                            requestOptions.error(R.drawable.error_img);
                            Glide.with(InfoMovieFragment.this.getContext()).setDefaultRequestOptions(requestOptions).load(response).into(imageView);
                        }
                    }.execute();
                }
            } else {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.placemark);
                requestOptions.error(R.drawable.error_img);
                Glide.with(this).setDefaultRequestOptions(requestOptions).load(infoMovie.getLinkPoster()).into(imageView);
            }

        }
        return view;
    }

}
