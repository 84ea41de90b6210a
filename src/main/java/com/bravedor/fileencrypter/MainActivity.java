/*
 * Runs the main screen: onCreate stores the activity in a static context, shows the layout, and
 * then either shows a root warning that can only close the app or sets up the UI. Setup asks for
 * storage write permission on API 23 and up, creates CryptoController's two static handlers, and
 * links a two-page ViewPager and a TabLayout in both directions. A denied permission result opens
 * a dialog that can ask again or exit. getCustomBase reads the base path from the "pref" file the
 * settings screen writes, and the options menu opens that screen.
 */
package com.bravedor.fileencrypter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.bravedor.fileencrypter.crypto.CryptoController;
import com.bravedor.fileencrypter.crypto.RootChecker;

/**
 * Main screen with two tabs. It also holds the static context used by getCustomBase.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned first thing in onCreate; used by getCustomBase and as the owner of every dialog
     * here, so those dialogs need onCreate to have run.
     */
    public static Context mainContext;

    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    // Provide 'Get Custom Base' (for use in customized position)
    public static String getCustomBase() {

        // The settings screen can be restored after the process died, before onCreate here runs.
        Context context = mainContext != null ? mainContext : EncrypterSettings.appContext;
        // If both contexts are null this throws. The fallback path matches the one the settings
        // screen shows, so both report the same value before anything is saved.
        SharedPreferences customPreference = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return customPreference.getString("CustomBase", "/sdcard/EncrypterData");

    }

    // Set Up view
    private void setupUi() {

        // Runtime permission requests exist only from API 23; older versions grant storage access
        // at install. Request code 0 is the case onRequestPermissionsResult checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

            }
        }

        // Set up crypto controller.
        CryptoController.resultHandler = new CryptoController.ResultHandler();
        // Each setupUi call replaces both static handlers with fresh instances.
        CryptoController.notificationHandler = new CryptoController.NotificationHandler();

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set Pager Adapter
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Tab Layout
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The two listeners keep tabs and pages in step: a swipe selects the matching tab, and a
        // tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // FAB Button
        ImageButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVersionInfo();
            }
        });

    }

    // Permission error dialog
    private void showPermissionDialog() {

        // Not cancelable, so the user must either retry or exit; a retry goes back through
        // onRequestPermissionsResult, which shows this dialog again if the permission is denied
        // once more.
        AlertDialog.Builder alert = new AlertDialog.Builder(mainContext);

        alert.setTitle("Warning!")
                .setMessage("In order to use function of this app, it is ESSENTIAL to grant a file read/write permission! Otherwise, it won't work at all!")
                .setCancelable(false)
                .setPositiveButton("Retry granting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alert.create().show();

    }

    private void showRootWarning() {

        // The only button calls finish and the dialog cannot be dismissed otherwise, so setupUi is
        // never reached on this path.
        AlertDialog.Builder alert = new AlertDialog.Builder(mainContext);

        alert.setTitle("ERROR!")
                .setMessage("You MUST UNROOT before using this app. Closing!")
                .setCancelable(false)
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        alert.create().show();

    }

    private void showVersionInfo() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mainContext);

        String appVersionName = "";
        // "" and -1 remain in the message if the package lookup throws.
        int appVersionCode = -1;
        // Get Version Code and Name
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionCode = info.versionCode;
            appVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Exception Occurred!
            e.printStackTrace();
        }

        alert.setTitle("Information")
                .setMessage("App version name is:"+appVersionName+"\nApp version code is:"+appVersionCode)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert.create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Context always first place.
        mainContext = this;

        // Enable views
        setContentView(R.layout.activity_main);

        // The root check runs before setupUi, so on a rooted device no permission request,
        // handlers or pager are set up.
        if(RootChecker.isRooted()) {

            showRootWarning();

        } else {
            // Set up UI, etc...
            setupUi();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.settings) {

            // Opens the settings screen, which writes the "CustomBase" value that getCustomBase
            // reads.
            Intent intent = new Intent(this, EncrypterSettings.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Dynamic Permission Result Handler
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {

            case 0:
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if(!(grantResults.length > 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    showPermissionDialog();

                }

        }

    }

    // Adapter for fragments in this activity.
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions other than 0 and 1 return null; getCount returning 2 means the pager only
            // asks for those two.
            Fragment fragment = null;

            switch(position) {

                case 0:
                    fragment = new StandardEncryptionFragment();
                    break;
                case 1:
                    fragment = new AdvancedEncryptionFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            /* # of We defined Fragments: 2 */
            return 2;
        }

    }

}
