/*
 * Settings screen fragment that builds its preferences from the user data XML resource, rooted at
 * the rootKey the hosting screen supplies.
 */
package com.dortarix.rfid.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.selveno.rfid.R;
import com.takisoft.preferencex.PreferenceFragmentCompat;

public final class UserdataPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_userdata, rootKey);
    }
}
