/*
 * Continuous-scanning settings screen that forwards changes of the "continuous" checkbox and the
 * "continuous_delay" field to the service binder taken from MainActivity on attach. Each listener
 * returns putSetting's result, which decides whether the preference keeps the new value.
 */
package com.dortarix.rfid.settings

import android.content.Context
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference

import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.services.RfidService
import com.selveno.rfid.R
import com.takisoft.preferencex.PreferenceFragmentCompat

class ContinuousScanningPreferenceFragment : PreferenceFragmentCompat() {
    private var mService: RfidService.LocalBinder? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mService = (context as MainActivity).service
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_continuous_scanning, rootKey)

        findPreference<CheckBoxPreference>("continuous")?.apply {
            // Needs a bound service: mService and newValue must both be non-null when the user
            // changes the box.
            this.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    mService!!.putSetting(newValue!!, preference.key)
                }
        }

        findPreference<EditTextPreference>("continuous_delay")?.apply {
            // The summary shows the stored delay text.
            this.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            this.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    mService!!.putSetting(newValue!!, preference.key)
                }
        }
    }

    /**
     * Clearing the binder ends access to the service once the fragment leaves MainActivity.
     */
    override fun onDetach() {
        super.onDetach()
        mService = null
    }
}
