package com.ralrilia.poliplanner;

import android.support.v4.app.Fragment;

/**
 * Fragment that handles the back button itself. MainActivity asks the fragment shown first;
 * false means the fragment already handled the press.
 */
public abstract class MyFragment extends Fragment {

    public abstract boolean doBack();
}
