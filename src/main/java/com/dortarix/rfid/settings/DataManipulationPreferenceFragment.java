/*
 * Settings screen fragment that inflates its preference hierarchy from the data manipulation XML
 * resource, starting at whatever rootKey the host passes in.
 */
package com.dortarix.rfid.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.selveno.rfid.R;
import com.takisoft.preferencex.PreferenceFragmentCompat;

public final class DataManipulationPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_data_manipulation, rootKey);
    }
}
