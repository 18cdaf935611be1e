/*
 * Shows the app preferences from the preferences XML in a PreferenceFragment placed over the
 * activity's content. Each preference's summary mirrors its value: all are refreshed on resume,
 * and one at a time on every shared preference change. The user name preference is prefilled from
 * the session profile. A change to it is written to the remote database under the profile's
 * account entry, and the session profile takes the new name only when that write's task reports
 * true.
 */
package com.torrovel.sharefav;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.torrovel.sharefav.session.SessionManager;
import com.pww.androidconnect.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, so the activity sets no layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content,
                        new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The listener registered here drives updateSummary for later changes; onResume only
            // covers the values present when the screen shows.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Prefilled only when the session holds a profile with a user id; otherwise the stored
            // preference text stays.
            EditTextPreference uname = (EditTextPreference) findPreference("username");
            if (SessionManager.getInstance().getUserProfile() != null && SessionManager.getInstance().getUserProfile().getUserid() != null) {
                uname.setText(SessionManager.getInstance().getUserProfile().getUserid());
            }
            uname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newName) {
                    // Returning false rejects the change, so the field keeps its old value unless
                    // the profile's getRm() is 1 and a database is available.
                    boolean accepted = false;
                    if (SessionManager.getInstance().getUserProfile() != null &&
                            SessionManager.getInstance().getUserProfile().getRm() == 1) {
                        final String userName = (String) newName;
                        if (SessionManager.getInstance().getUserProfile() != null &&
                            SessionManager.getInstance().getUserProfile().getRm() == 1) {
                            if (SessionManager.getInstance().getDatabase() != null) {
                                // The change is accepted as soon as the write is started, before
                                // its result is known. The session profile takes the new name only
                                // in the callback, when task.b() returns true.
                                SessionManager.getInstance().getDatabase()
                                        .a("accounts")
                                        .a(SessionManager.getInstance().getUserProfile().getFbid())
                                        .a("userid")
                                        .a((Object) userName)
                                        .a(new c_2<Void>() {
                                            @Override
                                            public void a(g<Void> task) {
                                                if (task.b()) {
                                                    SessionManager.getInstance().getUserProfile().setUserid(userName);
                                                }
                                            }
                                        });
                                accepted = true;
                            }
                        }
                    }
                    return accepted;
                }
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            // Refresh the summary of every preference, including those inside groups
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    for (int j = 0; j < preferenceGroup.getPreferenceCount(); ++j) {
                        Preference singlePref = preferenceGroup.getPreference(j);
                        updateSummary(singlePref, singlePref.getKey());
                    }
                } else {
                    updateSummary(preference, preference.getKey());
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = findPreference(key);
            updateSummary(preference, key);
        }

        /**
         * A preference of none of the three types keeps its summary. A null preference, as
         * findPreference gives for a key not on this screen, is ignored.
         */
        private void updateSummary(Preference preference, String key) {
            if (preference == null) {
                return;
            }

            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                // List preferences show the label of the chosen entry rather than its stored
                // value, and check boxes show "Y" or "N".
                listPref.setSummary(listPref.getEntry());
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference;
                preference.setSummary(editTextPref.getText());
            }

            if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkPref = (CheckBoxPreference) preference;
                String valueOfTheKey = checkPref.isChecked()?"Y":"N";
                preference.setSummary(valueOfTheKey);
            }
        }
    }
}
