/*
 * Supplies a pager with one gallery page per string in the given list, building each page fragment
 * on demand from the string at its position.
 */
package com.calsatix.kinozaltv;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerGalleryAdapter extends FragmentStatePagerAdapter {
    //список страниц для отображения
    private ArrayList<String> imageList;

    @Override
    public int getCount() {
        //общее количество страниц
        return imageList.size();
    }

    public ViewPagerGalleryAdapter(FragmentManager fragmentManager, ArrayList<String> imageList) {
        super(fragmentManager);
        // The list is stored, not copied, so the page count follows later changes to it; it must
        // not be null, as getCount reads its size.
        this.imageList = imageList;
    }

    @Override
    public Fragment getItem(int position) {
        //передаем ссылку
        return Page_gallery_fragment.newInstance(imageList.get(position));
    }
}
