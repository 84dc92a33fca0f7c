/*
 * Shows a movie's screenshots as a strip of thumbnails above a ViewPager of full-size images.
 * newInstance packs a page index and the InfoMovie into the arguments, and onCreate reads the
 * thumbnail and full-size link lists from them. onCreateView adds one Glide-loaded thumbnail per
 * thumbnail link, and onViewCreated attaches the pager adapter and the previous and next buttons.
 * Thumbnail index i moves the pager to page i, so the two lists are matched by index.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {
    private static final String ARG_PAGE = "index";
    private InfoMovie infoMovie;
    private ViewPager viewPagerGallery;
    private ArrayList<String> image_link_array_thumb;
    private ArrayList<String> image_link_array;
    private LinearLayout thumbLayot;
    private int mPage;

    public GalleryFragment() {
        // Required empty public constructor
    }

    /**
     * InfoMovie is Serializable, which lets it travel inside the argument Bundle.
     */
    public static GalleryFragment newInstance(int page, InfoMovie inf) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putSerializable("MV", inf);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link lists are set only when arguments exist, as they do when newInstance is used;
        // onCreateView reads the thumbnail list unconditionally.
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt(ARG_PAGE);
            image_link_array_thumb = infoMovie.getScreenShotsThumb();
            image_link_array = infoMovie.getScreenShotsList();
        }
    }

    private boolean isPortraitOrientation() {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        thumbLayot = view.findViewById(R.id.container);

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < image_link_array_thumb.size(); i++) {

            // Each thumbnail view is inflated without a parent and then added to the container
            // row.
            View convertView = mInflater.inflate(R.layout.item_image_gallery, null, false);
            ImageView imgView = convertView.findViewById(R.id.img_thumb);
            // The listener captures this thumbnail's index i as the page to show.
            imgView.setOnClickListener(onChangePageClickListener(i));
            // Shows a placeholder while the image loads and an error image if loading fails.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.placeholder(R.drawable.placemark);
            requestOptions = requestOptions.error(R.drawable.error_img);

            Glide.with(getActivity())
                    .setDefaultRequestOptions(requestOptions)
                    .load(image_link_array_thumb.get(i))
                    .into(imgView);

            thumbLayot.addView(convertView);

        }

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager is assigned here, after onCreateView; the thumbnail listeners read it only
        // when clicked, by which time it is set.
        viewPagerGallery = view.findViewById(R.id.view_pager_gallery);

        View btnPrev = view.findViewById(R.id.btn_prev);
        View btnNext = view.findViewById(R.id.brn_next);

        // Flag 0 steps back one page, and any positive flag steps forward one page.
        btnPrev.setOnClickListener(onClickListener(0));
        btnNext.setOnClickListener(onClickListener(1));

        ViewPagerGalleryAdapter adapter = new ViewPagerGalleryAdapter(getChildFragmentManager(), image_link_array);
        viewPagerGallery.setAdapter(adapter);


    }

    private View.OnClickListener onClickListener(final int flag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps stay within 0..count-1; for example, with 5 pages and page 4 showing, next
                // does nothing, and on page 0 previous does nothing.
                if (flag > 0) {
                    if (viewPagerGallery.getCurrentItem() < viewPagerGallery.getAdapter().getCount() - 1) {
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem() + 1);
                    }
                } else {
                    if (viewPagerGallery.getCurrentItem() > 0) {
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem() - 1);
                    }
                }
            }
        };
    }

    private View.OnClickListener onChangePageClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPagerGallery.setCurrentItem(position);
            }
        };
    }


}
