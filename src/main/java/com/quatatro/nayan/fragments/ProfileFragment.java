/*
 * Inflates the profile layout and fills four text views from a fresh AppSession each time the view
 * is created. The values shown are what the session held when the tab's view was built, and
 * nothing here refreshes them later.
 */
package com.quatatro.nayan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;

/**
 * The signed-in driver's name, email, mobile and address.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // getActivity() is non-null here, because onCreateView runs only while the fragment is
        // attached.
        AppSession appSession = new AppSession(getActivity());
        ((TextView) view.findViewById(R.id.tvProfileName)).setText(appSession.getUserName());
        ((TextView) view.findViewById(R.id.tvProfileEmail)).setText(appSession.getEmail());
        ((TextView) view.findViewById(R.id.tvProfileMobile)).setText(appSession.getMobile());
        ((TextView) view.findViewById(R.id.tvProfileAddress)).setText(appSession.getAddress());
        return view;
    }
}
