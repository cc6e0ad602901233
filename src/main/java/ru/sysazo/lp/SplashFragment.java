package ru.sysazo.lp;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashFragment extends Fragment {

    private Handler handler = new Handler();

    // Pops the back-stack entry that runSplash added, so the list under the splash shows.
    private Runnable hide = new Runnable() {
        public void run() {
            getFragmentManager().popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    // The delay runs only while the activity is in front, so the pop never comes after its state is saved.
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(hide, 2000);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(hide);
        super.onPause();
    }
}
