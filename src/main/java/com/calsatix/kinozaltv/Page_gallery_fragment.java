/*
 * Shows one gallery image. newInstance stores the URL-encoded image link in the arguments, and
 * onCreate copies it into image_link. onCreateView decodes it and loads it with Glide, which shows
 * a placeholder while loading and an error image on failure.
 */
package com.calsatix.kinozaltv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Page_gallery_fragment extends Fragment {
    /**
     * Image link as passed to newInstance, still URL-encoded.
     */
    private String image_link;

    public static Page_gallery_fragment newInstance(String linkImage) {
        Page_gallery_fragment fragment = new Page_gallery_fragment();
        Bundle args = new Bundle();
        args.putString("image_link", linkImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            image_link = getArguments().getString("image_link");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_image_gallery,container,false);
        // The argument stays encoded, so a view made again decodes it only once.
        String image_link = this.image_link;
        try {
            // Percent escapes and '+' are decoded, so "a%2Fb+c" becomes "a/b c"; if UTF-8 decoding
            // threw, the encoded text would be loaded as it is.
            image_link = URLDecoder.decode(image_link,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ImageView imageViewPager = view.findViewById(R.id.imageViewPager);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placemark);
        requestOptions.error(R.drawable.error_img);
        // Glide.with(this) ties the request to this fragment's lifecycle.
        Glide.with(this).setDefaultRequestOptions(requestOptions).load(image_link).into(imageViewPager);
        return view;
    }
}
