/*
 * After sign-in, checks the app version and then either opens the counterparty selection or starts
 * a board for a found session key.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrovel.sharefav.session.SessionManager;
import com.pww.androidconnect.R;

public class StartFragment extends BFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onSignedIn() {
        // Nothing continues unless the version check reports ok; only then does onAuthSuccess pick
        // between the two screens.
        checkVersion(new VersionCallback() {
            @Override
            public void onVersionOk() {
                onAuthSuccess(new LoginCallback() {
                    @Override
                    public void onNone() {
                        openSelectCounterParty();
                    }

                    @Override
                    public void onFound(String sessionKey) {
                        startBoard(sessionKey);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDeviceId();
        // generateDeviceId runs only when SessionManager holds no saved sessions, whether that
        // value is null or empty; otherwise only loadDeviceId runs.
        if ((SessionManager.getInstance().getSavedSessions() == null) || SessionManager.getInstance().getSavedSessions().isEmpty()) {
            generateDeviceId();
        }
    }
}
