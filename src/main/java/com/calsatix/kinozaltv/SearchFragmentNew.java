package com.calsatix.kinozaltv;

import androidx.fragment.app.Fragment;

/**
 * The right-hand panel of the new list, which has no search form.
 */
public class SearchFragmentNew extends Fragment {
    public static SearchFragmentNew newInstance() {
        return new SearchFragmentNew();
    }
}
