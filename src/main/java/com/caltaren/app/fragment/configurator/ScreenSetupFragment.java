/*
 * Shows the screen-setup step. The setup button opens ScreenSettingsActivity inside the app, focus
 * starts on Next, and Back is always hidden. The layout is inflated with the app's default
 * typeface, the same way as in the other configurator fragments.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ScreenSettingsActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class ScreenSetupFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View setupButton = getView().findViewById(R.id.b_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit intent is used, so this always opens the app's own
                // ScreenSettingsActivity and never a system screen.
                startActivity(new Intent(getActivity(), ScreenSettingsActivity.class));
            }
        });
        getView().findViewById(R.id.b_next).requestFocus();
        // Back is hidden with no condition here, while the intro and connection steps ask
        // ConfiguratorActivity first.
        getView().findViewById(R.id.b_back).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setup_screen, container, false);
        TypefaceTools.setAppDefaultTypeface(layout);
        return layout;
    }
}
