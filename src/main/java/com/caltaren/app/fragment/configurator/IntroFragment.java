/*
 * Shows the first setup screen with focus on Next, and hides Back when ConfiguratorActivity does
 * not allow the intro step.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class IntroFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View nextButton = getView().findViewById(R.id.b_next);
        // Focus is set so that key navigation starts on Next.
        nextButton.requestFocus();

        // The fragment's own screen is checked here, and a false result hides its Back button.
        if(!((ConfiguratorActivity)getActivity()).canShowIntroFragment()){
            View backButton = getView().findViewById(R.id.b_back);
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setup_intro, container, false);
        TypefaceTools.setAppDefaultTypeface(layout);
        return layout;
    }
}
