package com.dortarix.rfid.settings;

import com.selveno.rfid.R;
import com.takisoft.preferencex.PreferenceFragmentCompat;

/**
 * Shows the data manipulation settings screen, built from the settings_data_manipulation XML
 * resource.
 */
public final class DataManipulationPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferencesFix(String str) {
        setPreferencesFromResource(str, R.xml.settings_data_manipulation);
    }
}
