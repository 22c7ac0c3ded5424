/*
 * Supplies the calculator's two pager pages. Position 0 gets a new FirmasFragment titled from
 * R.string.firmas, and position 1 gets a new NotasFragment titled from R.string.notas. The index
 * constants tie each title and fragment to the same position, and getCount reports pagesCount.
 */
package com.ralrilia.poliplanner.calculator;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrilia.poliplanner.R;

public class CalculatorFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases handled below, because a position with no case gives a null
     * title and a null fragment.
     */
    private int pagesCount = 2;
    private Context mContext;

    public static final int FRAGMENT_FIRMAS_INDEX = 0;
    public static final int FRAGMENT_NOTAS_INDEX = 1;

    public CalculatorFragmentPagerAdapter(Context context, FragmentManager fm){
        super(fm);
        this.mContext = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;
        switch (position){
            case FRAGMENT_FIRMAS_INDEX:
                pageTitle = mContext.getString(R.string.firmas);
                break;
            case FRAGMENT_NOTAS_INDEX:
                pageTitle = mContext.getString(R.string.notas);
                break;
        }
        return pageTitle;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for an item only when no fragment exists yet for that
        // position, so each call builds a fresh instance.
        Fragment fragment = null;
        switch (position){
            case FRAGMENT_FIRMAS_INDEX:
                fragment = new FirmasFragment();
                break;
            case FRAGMENT_NOTAS_INDEX:
                fragment = new NotasFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
}
