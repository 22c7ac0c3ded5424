/*
 * Hosts every screen in the one content_main container. onCreate puts HomeFragment there once, as
 * a back stack entry named after its layout id. Each drawer choice pops back to that entry before
 * pushing its own fragment. Back first closes the drawer, then lets a MyFragment on screen consume
 * the press, and finishes the activity rather than popping the Home entry. The static helpers let
 * any class with a Context or Activity check connectivity or a permission, and ask for a
 * permission behind an explanatory dialog.
 */
package com.ralrilia.poliplanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralrilia.poliplanner.calculator.CalculatorFragment;
import com.ralrilia.poliplanner.home.HomeFragment;

/**
 * The app's only activity: a toolbar, the content_main container and the navigation drawer.
 * HomeFragment is the first entry of the back stack, under the name WizardFragment and
 * LoadScheduleFragment pop when they return home.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * String form of the home layout's resource id. popBackStack with this name and flags 0 pops
     * every entry above Home but keeps Home itself. StartAppTest pins these layout ids.
     */
    private static final String HOME_BACK_STACK_NAME = String.valueOf(R.layout.fragment_schedule_weekly_view_home);
    /**
     * Request code handed to ActivityCompat.requestPermissions; the platform echoes it back with
     * the user's answer to the activity.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private DrawerLayout mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on a first creation: after recreation the FragmentManager restores the back stack
        // itself, and adding here again would stack a second Home.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_main, new HomeFragment(), "HOME")
                    .addToBackStack(HOME_BACK_STACK_NAME)
                    .commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every entry starts again from Home, so the back stack never holds more than Home and
        // the screen chosen here.
        FragmentManager fm = getSupportFragmentManager();
        // The pop and the commit below are both queued and run in order, so the replace acts on
        // Home rather than on the screen being left.
        fm.popBackStack(HOME_BACK_STACK_NAME, 0);
        // Any other item id leaves this null, so only the pop happens and Home ends up shown.
        Fragment fragment = null;
        switch (item.getItemId()) {
            case R.id.nav_sections:
                fragment = new SectionsTakenFragment();
                break;
            case R.id.nav_calendar:
                fragment = new CalendarExamsFragment();
                break;
            case R.id.nav_calculator:
                fragment = new CalculatorFragment();
                break;
        }
        if (fragment != null) {
            // Unnamed entry above Home, so the count becomes 2 and the next Back pops straight to
            // Home.
            fm.beginTransaction().replace(R.id.content_main, fragment)
                    .addToBackStack(null).commit();
        }
        // Closed whether or not a fragment was pushed.
        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            return;
        }
        // The fragment currently in the container, which may be any of the pushed screens.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        // false means the fragment has handled the press itself
        if (fragment instanceof MyFragment && !((MyFragment) fragment).doBack()) {
            return;
        }
        // Home is the last entry: leaving it closes the app instead of showing an empty screen
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            // For example, Home plus Calculator gives a count of 2, so super pops back to Home; on
            // Home alone the count is 1 and the activity finishes.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * These six wrappers only pick the permission; the real work is in hasPermission and
     * requestPermission.
     */
    public static boolean hasWriteStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestWriteStroragePermisssion(Activity activity, String title, String message) {
        requestPermission(activity, title, message, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteCalendarPermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_CALENDAR);
    }

    public static void requestWriteCalendarPermisssion(Activity activity, String title, String message) {
        requestPermission(activity, title, message, Manifest.permission.WRITE_CALENDAR);
    }

    public static boolean hasReadCalendarPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CALENDAR);
    }

    public static void requestReadCalendarPermisssion(Activity activity, String title, String message) {
        requestPermission(activity, title, message, Manifest.permission.READ_CALENDAR);
    }

    public static boolean hasInternetConexion(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network still connecting also gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains why the permission is needed, then asks for it.
     */
    private static void requestPermission(final Activity activity, String title, String message,
                                          final String permission) {
        // The dialog has only an OK button, so dismissing it with Back or a touch outside never
        // asks for the permission. The answer arrives asynchronously on the given activity, not as
        // a return value.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission},
                                REQUEST_PERMISSIONS);
                    }
                })
                .show();
    }
}
