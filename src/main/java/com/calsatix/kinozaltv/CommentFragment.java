/*
 * Shows one page of a movie's details; only page index 3 fills a list with the movie's comments,
 * rendered from HTML, while any other index returns the inflated layout with nothing added.
 * newInstance stores the page index and the serializable InfoMovie in the arguments, and onCreate
 * reads them back before onCreateView uses them. Click and key listeners repaint the visible rows
 * so that the clicked or selected row alone gets a dark grey background.
 */
package com.calsatix.kinozaltv;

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

import androidx.fragment.app.Fragment;

public class CommentFragment  extends Fragment {

    private int mPage;
    private InfoMovie infoMovie;

    public static CommentFragment newInstance( int page,InfoMovie mv ) {

        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putInt( "index", page );
        args.putSerializable("MV",mv );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments infoMovie stays null and mPage stays 0, so onCreateView skips the
        // comments branch.
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }
    }

    private boolean isPortraitOrientation(){
        boolean onPortret=false;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            onPortret=true;
        }
        else
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            onPortret=false;
        }
        return onPortret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v1 = inflater.inflate(R.layout.fragment_comments, container, false);


        if (mPage == 3) {

            final ListView listViewComm = v1.findViewById(R.id.listViewComments);

            ArrayAdapter<Spanned> commentsAdapter = new ArrayAdapter(getActivity(),R.layout.list_item);

            for (String s:infoMovie.getCommentsList()) {
                // Html.fromHtml turns each comment's markup into styled Spanned text, which the
                // adapter shows as is.
                commentsAdapter.add(Html.fromHtml(s));
            }


            listViewComm.setAdapter(commentsAdapter);


            listViewComm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // The ListView holds views only for visible rows, so child i stands for adapter
                   // position getFirstVisiblePosition() + i; with row 5 first visible, clicking
                   // position 7 darkens child 2 and clears the rest.
                   for (int i=0;i<listViewComm.getChildCount();i++){
                        if(position==listViewComm.getFirstVisiblePosition()+i){
                            listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        }else{
                            listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                }
            });

            listViewComm.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    for (int i=0;i<listViewComm.getChildCount();i++) {
                        // The highlight follows the list's selected position, which D-pad keys
                        // move on a TV remote.
                        if (listViewComm.getFirstVisiblePosition() + i == listViewComm.getSelectedItemPosition()) {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        }else {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    // Returning false leaves the key event to the ListView, so scrolling and
                    // selection keep working.
                    return false;
                }
            });



        }



        return v1;
    }
}
