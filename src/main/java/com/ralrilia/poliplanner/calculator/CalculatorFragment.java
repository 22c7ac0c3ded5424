/*
 * Builds the calculator screen from a ViewPager whose tab fragments come from a
 * CalculatorFragmentPagerAdapter, with the TabLayout bound to that pager. Both the floating button
 * and the help menu item act on whichever tab is showing. currentTab fetches that page's fragment
 * from the adapter, and the call is forwarded as fabClicked or showTuto. Anything that is not a
 * FirmasFragment is treated as a NotasFragment.
 */
package com.ralrilia.poliplanner.calculator;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilia.poliplanner.R;

/**
 * Calculator screen: the Firmas and Notas tabs, a FAB that computes on the tab shown and a help
 * action that explains it.
 */
public class CalculatorFragment extends Fragment {

    private ViewPager mViewPager;
    private CalculatorFragmentPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the help item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar title is set each time the view is built, so it is restored when Back
        // returns here.
        View rootView = inflater.inflate(R.layout.fragment_calculator, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.nav_calculator));

        // The child manager nests the tab fragments inside this one, so they are removed together
        // with it when the drawer replaces the screen.
        mPagerAdapter = new CalculatorFragmentPagerAdapter(getContext(), getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(mViewPager);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time, not at creation, because the user may have swiped to
                // the other tab.
                Fragment tab = currentTab();
                if (tab instanceof FirmasFragment) {
                    ((FirmasFragment) tab).fabClicked();
                } else {
                    ((NotasFragment) tab).fabClicked();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calculator_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            Fragment tab = currentTab();
            if (tab instanceof FirmasFragment) {
                ((FirmasFragment) tab).showTuto();
            } else {
                ((NotasFragment) tab).showTuto();
            }
            return true;
        }
        // Every item other than help falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /* The fragment of the tab shown; the adapter hands back the one it already made */
    private Fragment currentTab() {
        return (Fragment) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }
}
