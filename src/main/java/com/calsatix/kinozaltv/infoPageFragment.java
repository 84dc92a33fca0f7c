/*
 * A pager adapter that creates four tab fragments once, in the constructor. Each fragment gets the
 * same InfoMovie and a numeric index from 1 to 4. The tab title and the fragment are looked up by
 * the same position.
 */
package com.calsatix.kinozaltv;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

//Класс для отображения основных страниц (вкладок)
public class infoPageFragment extends FragmentPagerAdapter {
    private Context context;
    //заголовки вкладок
    private String tabTitles[] = {"Описание", "Галерея", "Комментарии", "Похожие"};
    private Fragment[] childFragments;

    /**
     * Fragments are built eagerly and held for the adapter's lifetime, so getItem returns the same
     * instance on every call.
     */
    public infoPageFragment(FragmentManager fm, Context context, InfoMovie _infoMovie) {
        super(fm);
        this.context = context;
        childFragments = new Fragment[]{
                InfoMovieFragment.newInstance(1, _infoMovie),
                GalleryFragment.newInstance(2, _infoMovie),
                CommentFragment.newInstance(3, _infoMovie),
                SameTorrentFragment.newInstance(4, _infoMovie),
        };
    }

    //нужно переопределить, чтобы получить заголовок в наших пользовательских вкладках
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed in parallel with childFragments, so the two arrays must keep the same
        // order.
        return tabTitles[position];
    }

    //переопределяем метод, который возвращает нужный фрагмент
    @Override
    public Fragment getItem(int position) {
        return childFragments[position];
    }

    @Override
    public int getCount() {
        // The count comes from the fragment array, so any position outside 0 to 3 would fail both
        // lookups.
        return childFragments.length;
    }
}
