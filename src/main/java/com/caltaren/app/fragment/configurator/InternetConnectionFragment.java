/*
 * Checks internet access as one step of a setup flow and shows the result. onActivityCreated finds
 * the views, keeps the icon's background animation and links the setup button to the system
 * settings screen. Each onStart puts the screen back into its checking state and starts a fresh
 * ConnectionCheckTask. The task polls ResolveService on a background thread and reports once
 * through onProgressUpdate, which stops the animation, swaps in a success or failure icon and
 * enables Next only on success. The views and the animation are fields shared between the
 * lifecycle methods and the task.
 */
package com.caltaren.app.fragment.configurator;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.api.json.ResolveService;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class InternetConnectionFragment extends Fragment {

    /**
     * Taken once from the icon's background, so onStart can put it back after onProgressUpdate has
     * cleared that background.
     */
    private AnimationDrawable connectingAnimation;
    private TextView statusText;
    /**
     * The check started by the latest onStart, kept so the next onStart can cancel it.
     */
    private ConnectionCheckTask connectionTask;
    private ImageView connectingIcon;
    private View setupButton;
    private View backButton;
    private Button nextButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout must give iv_connecting an AnimationDrawable background, or the cast below
        // throws ClassCastException.
        connectingIcon = (ImageView)getView().findViewById(R.id.iv_connecting);
        connectingAnimation = (AnimationDrawable)connectingIcon.getBackground();

        statusText = (TextView)getView().findViewById(R.id.tv_connection_status);
        backButton = getView().findViewById(R.id.b_back);
        nextButton = (Button)getView().findViewById(R.id.b_next);
        setupButton = getView().findViewById(R.id.b_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for system settings stops this fragment, and returning runs onStart
                // again, which repeats the check.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        // Back is hidden whenever ConfiguratorActivity says the display settings step cannot be
        // shown.
        if(!((ConfiguratorActivity)getActivity()).canShowDisplaySettingsFragment()){
            backButton.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setup_connection, container, false);
        TypefaceTools.setAppDefaultTypeface(layout);
        return layout;
    }

    @Override
    public void onStart() {
        // Undoes what onProgressUpdate set: Next is made unfocusable and greyed, and focus goes
        // back to the setup button.
        if(connectingAnimation != null){
            statusText.setText(getResources().getString(R.string.connection_setup_explanation));
            nextButton.setFocusable(false);
            nextButton.setTextColor(getResources().getColor(R.color.text_color_inactive));
            setupButton.requestFocus();
            // onProgressUpdate set the background to null and an image on top, so both must be
            // reset before the animation can show again.
            connectingIcon.setImageBitmap(null);
            connectingIcon.setBackground(connectingAnimation);
            connectingAnimation.start();
        }

        // An AsyncTask instance can execute only once, so every start needs a new one. The check
        // of an earlier start is cancelled, so its late result cannot overwrite this one.
        if (connectionTask != null)
            connectionTask.cancel(true);
        connectionTask = new ConnectionCheckTask();
        connectionTask.execute((Void[])null);
        super.onStart();
    }


    private class ConnectionCheckTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean answered = false;
            int connAttempts = 0;
            while (!isCancelled()) {
                // A status of 2 means the check should be retried, and any other status ends the
                // loop with an answer.
                int connectionStatus = ResolveService.Init.create().checkInternetConnection();
                if (connectionStatus != 2) { // есть или нет интернета - не важно, в зависимости от этого и подберется нужная иконка
                    answered = true;
                    // For example, status 0 publishes 1 and gives the success screen, while status
                    // 1 publishes 2 and gives the failure screen.
                    publishProgress(connectionStatus == 0 ? 1 : 2); // 1 - связь есть, 2 - нет
                    break;
                }
                // Attempts 1 to 9 each sleep 2000 ms, and a tenth result of 2 publishes 3 with no
                // sleep. That is at most nine sleeps (18 s) plus the time of ten calls. A
                // cancelled task finishes its current sleep and leaves at the next loop check.
                if(++connAttempts < 10){ // пытаемся делать попытки соединения в течение 20 секунд
                    SystemClock.sleep(2000);
                }else{
                    publishProgress(3);
                    break;
                }
            }

            return answered;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // Without an activity the fragment is detached, and getResources would throw
            // IllegalStateException.
            if (getActivity() == null){
                return;
            }

            connectingAnimation.stop();
            if(values[0] == 1){
                connectingIcon.setBackground(null);
                connectingIcon.setImageResource(R.drawable.connection_animation_ok);
                statusText.setText(getResources().getString(R.string.connection_ok));
                nextButton.setFocusable(true);
                nextButton.setTextColor(getResources().getColor(R.color.text_color_active));
                nextButton.requestFocusFromTouch();
            }else{
                connectingIcon.setBackground(null);
                connectingIcon.setImageResource(R.drawable.connection_animation_fail);
                statusText.setText(getResources().getString(R.string.connection_err));
                setupButton.requestFocus();
            }
        }
    }
}
