package com.sytaren.alerty.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.utils.NonSwipeableViewPager;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;
import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;
import io.flic.poiclib.FlicScanWizard;

/**
 * Activity - scans for Flic buttons with both button sdks and shows the pairing steps in a view pager
 */
public class FlicDialog extends FragmentActivity {

    /**
     * Page indices match FlicDialogFragment positions: 0 searching, 1 private mode, 2 connecting,
     * 3 connected, 4 no Bluetooth.
     */
    private NonSwipeableViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fill the screen, anchored to the bottom
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Start from the window's current attributes so that only width, height and gravity change
        // and the rest of the theme's settings stay.
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wmlp);

        // Set content to be view page
        viewPager = new NonSwipeableViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's id, and a view built in code
        // has no id until one is set here.
        viewPager.setId(View.generateViewId());
        adapter = new FlicFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        setContentView(viewPager);


        // Scan with the old button sdk
        FlicManager.getManager().getScanWizard().start(new FlicScanWizard.Callback() {
            @Override
            public void onDiscovered(FlicScanWizard scanWizard, final String bdaddr, int rssi, final boolean isPrivate, int result) {
                // Change displayed fragment in the view page after scan - based on button mode
                if (isPrivate) {
                    // Page 1 shows the private-mode status text instead of the connecting page.
                    viewPager.setCurrentItem(1, true);
                } else {
                    viewPager.setCurrentItem(2, true);
                }
            }

            @Override
            public void onCompleted(FlicScanWizard scanWizard, final FlicButton button) {
                // Change displayed fragment in the view page after scan when finishing pairing
                viewPager.setCurrentItem(3, true);
                ((AlertyApplication) getApplicationContext()).addFlicButtonListener(button);

                // The service is stopped and started again after the listener is registered, so it
                // starts with the new button already added.
                AlertServicePS.actionStop(getApplicationContext());
                AlertServicePS.actionStart(getApplicationContext());

                // Stop the Flic 2 scan so its callbacks no longer drive the pager after a legacy
                // button has paired.
                Flic2Manager.getInstance().stopScan();
            }

            @Override
            public void onFailed(FlicScanWizard scanWizard, int reason) {}
            @Override
            public void onBLEConnected(FlicScanWizard scanWizard, String bdaddr) {}
        });


        // Start scan with new button sdk
        Flic2Manager.getInstance().startScan(new Flic2ScanCallback() {
            @Override
            public void onDiscovered(String bdaddr) {
                // Show the connecting page once a button is found
                viewPager.setCurrentItem(2, true);
            }

            @Override
            public void onConnected() {}

            @Override
            public void onComplete(int i, int i1, Flic2Button flic2Button) {
                // Only result 0 counts as a successful pairing. Result 2 (Bluetooth off) moves the pager
                // to page 4. Any other result leaves the current page showing.
                if (i == 0) {
                    // Change displayed fragment in the view page after scan when finishing pairing
                    viewPager.setCurrentItem(3, true);
                    ((AlertyApplication) getApplicationContext()).addFlic2ButtonListener(flic2Button);

                    AlertServicePS.actionStop(getApplicationContext());
                    AlertServicePS.actionStart(getApplicationContext());

                    // Cancel the legacy scan wizard so it cannot also complete and register a
                    // second button.
                    FlicManager.getManager().getScanWizard().cancel();
                } else if (i == 2) {
                    viewPager.setCurrentItem(4, true);
                }
            }

            @Override
            public void onDiscoveredAlreadyPairedButton(Flic2Button flic2Button) {
                //Ignore buttons already connected to this app
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Stop both scans so their callbacks do not outlive this screen
        FlicManager.getManager().getScanWizard().cancel();
        Flic2Manager.getInstance().stopScan();
        super.onDestroy();
    }

    private FlicFragmentPagerAdapter adapter;
    class FlicFragmentPagerAdapter extends FragmentPagerAdapter {

        public FlicFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment. The page position goes into its arguments, so it
            // survives when the fragment manager recreates the fragment.
            Bundle args = new Bundle();
            args.putInt("position", position);
            Fragment fragment = new FlicDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Five pages, with positions 0 to 4.
            return 5;
        }
    }

}
