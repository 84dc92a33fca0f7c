/*
 * Lists the torrents held in the InfoMovie's torrent link list, one coloured line each with title,
 * seeders/peers and size. Tapping a line opens ViewTorrentLink for that torrent. The InfoMovie
 * comes from the arguments written by newInstance and read back in onCreate. onCreateView fills
 * the adapter from that list in order, so a tapped position indexes the same list. A key listener
 * repaints row backgrounds to mark the selected row during key navigation.
 */
package com.calsatix.kinozaltv;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SameTorrentFragment extends Fragment {
    private InfoMovie infoMovie;
    private int mPage;

    /**
     * Uses the same argument keys as the info page: "index" for the page and "MV" for the
     * InfoMovie.
     */
    public static SameTorrentFragment newInstance(int page, InfoMovie infoMovie) {
        SameTorrentFragment fragment = new SameTorrentFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV",infoMovie);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }

    }

    private boolean isPortraitOrientation(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) return true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return false;
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_same,container,false);
        final ListView listViewSameTorrent = view.findViewById(R.id.ListViewSameTorrent);
        // The adapter holds Spanned values so each row keeps its colours; ArrayAdapter uses the
        // list_item layout as a TextView.
        ArrayAdapter<Spanned> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item);
        String stringTorrentItem;
        for (TorrentItems torrentItem : infoMovie.getTorrentLinkArrayList()) {
            // A row renders as "title (seeders/peers) size": the title near white, seeders green
            // and bold, peers dark red and bold, and size light blue and bold.
            stringTorrentItem =   "<font color=\"#F5FFFA\">" + torrentItem.getTitle() + "</font> ";
            stringTorrentItem +=  "(<font color=\"#228B22\"><b>" + torrentItem.getSeeders() + "</b></font>/";
            stringTorrentItem +=  "<font color=\"#8B0000\"><b>" + torrentItem.getPeers() + "</b></font>) ";
            stringTorrentItem +=  "<font color=\"#87CEFA\"><b>" + torrentItem.getSize() + "</b></font> ";
            arrayAdapter.add(Html.fromHtml(stringTorrentItem));
        }
        listViewSameTorrent.setAdapter(arrayAdapter);
        listViewSameTorrent.setLongClickable(true);

        listViewSameTorrent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                for (int i = 0;i < listViewSameTorrent.getChildCount();i++) {
                    if (position == i) {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

        });

        // Passes the session cookie and the TorrentItems at the tapped position.
        listViewSameTorrent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ViewTorrentLink.class);
                intent.putExtra("cookie", infoMovie.getCookie_connection());
                // Position indexes the torrent link list directly because the adapter was filled
                // from it in the same order.
                intent.putExtra("TorrentLink", infoMovie.getTorrentLinkArrayList().get(position));
                startActivity(intent);
            }
        });

        listViewSameTorrent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A ListView has children only for visible rows, so child i is adapter position
                // getFirstVisiblePosition() + i. The matching row turns dark gray and the rest
                // turn transparent.
                for (int i = 0; i < listViewSameTorrent.getChildCount(); i++) {
                    if (listViewSameTorrent.getFirstVisiblePosition() + i == listViewSameTorrent.getSelectedItemPosition()) {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // Returning false leaves the key to the ListView, which then moves the selection.
                // The listener also runs on key release, after the move, so the highlight follows
                // the new selection.
                return false;
            }
        });

        return view;
    }

}
