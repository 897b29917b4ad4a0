/*
 * A fixed Help page that inflates fragment_help and talks to nothing else.
 */
package com.veldavel.meritcabsdriver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The drawer's Help page, shown in HomeScreen's settingsContainer. It only shows a help text.
 */
public class HelpFragment extends Fragment {

    public HelpFragment() {
    }

    /**
     * Implemented by HomeScreen. The help page calls nothing on its host, so it declares no
     * method.
     */
    public interface HelpFragmentListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
