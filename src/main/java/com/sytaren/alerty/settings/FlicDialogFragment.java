/*
 * Builds one page of the Flic pairing pager in FlicDialog, whose adapter passes the page index as
 * the "position" argument. All five pages share one layout; the index picks the top bar colour,
 * title, image and status text. FlicDialog moves the pager to 1 when the old SDK finds a private
 * button, to 2 when a button is discovered, to 3 when pairing completes and to 4 when the new SDK
 * reports result 2. Page 0 is shown first, while scanning.
 */
package com.sytaren.alerty.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.alerty.enterprise.R;

/**
 * Fragment - used in flic dialog to specify all steps of the configuration progress
 */
public class FlicDialogFragment extends Fragment {

    /**
     * A new view is built each time the pager asks for this page; getArguments is never null here
     * because FlicDialog's adapter sets the bundle on every fragment it creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate UI and components
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.accessories_flic_popup, container, false);
        View flic_top_bar = root.findViewById(R.id.flic_top_bar);
        TextView flic_title = (TextView) root.findViewById(R.id.flic_title);
        ImageView flic_image = (ImageView) root.findViewById(R.id.flic_image);
        TextView flic_main_text = (TextView) root.findViewById(R.id.flic_main_text);
        TextView flic_status = (TextView) root.findViewById(R.id.flic_status);

        // Get position and create content based on it
        int position = getArguments().getInt("position");
        // The adapter's count of 5 keeps position in 0..4; any other value would leave the
        // layout's own default content showing.
        if (position == 0) {
            flic_top_bar.setBackgroundColor(0xff424242);
            flic_title.setText(R.string.settings_accessories_flic_search_title);
            flic_image.setImageResource(R.drawable.flic_search);
            // The main text is cleared on every page, so the status line is the only text message.
            flic_main_text.setText("");
            flic_status.setText(R.string.settings_accessories_flic_search_status);
        } else if (position == 1) {
            flic_top_bar.setBackgroundColor(0xffFF2D55);
            flic_title.setText(R.string.settings_accessories_flic_private_title);
            flic_image.setImageResource(R.drawable.flic_search);
            flic_main_text.setText("");
            flic_status.setText(R.string.settings_accessories_flic_private_status);
        } else if (position == 2) {
            flic_top_bar.setBackgroundColor(0xff4cd964);
            flic_title.setText(R.string.settings_accessories_flic_connecting_title);
            flic_image.setImageResource(R.drawable.flic_connecting);
            flic_main_text.setText("");
            flic_status.setText(R.string.settings_accessories_flic_connecting_status);
        } else if (position == 3) {
            flic_top_bar.setBackgroundColor(0xff4cd964);
            flic_title.setText(R.string.settings_accessories_flic_connected_title);
            flic_image.setImageResource(R.drawable.flic_connected);
            // Only the connected page (3) makes the image tappable; a tap closes the whole pairing
            // activity, just like the close button.
            flic_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
            flic_main_text.setText("");
            flic_status.setText(R.string.settings_accessories_flic_connected_status);
        } else if (position == 4) {
            flic_top_bar.setBackgroundColor(0xffFF2D55);
            flic_title.setText(R.string.settings_accessories_flic_nobluetooth_title);
            flic_image.setImageResource(R.drawable.flic_no_bluetooth_icon);
            flic_main_text.setText("");
            flic_status.setText(R.string.settings_accessories_flic_nobluetooth_text);
        }

        // On click for closing dialog
        root.findViewById(R.id.flic_close).setOnClickListener(new View.OnClickListener() {
            // Finishing the host activity runs FlicDialog.onDestroy, which cancels both button
            // scans.
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        return root;
    }

}
