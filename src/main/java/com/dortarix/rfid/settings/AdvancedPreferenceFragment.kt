/*
 * Advanced settings screen that loads the XML layout and then appends the preferences supplied by
 * the current RFID module, reached through the service binder that MainActivity holds.
 */
package com.dortarix.rfid.settings

import android.content.Context
import android.os.Bundle

import androidx.preference.PreferenceScreen

import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.services.RfidService
import com.selveno.rfid.R
import com.takisoft.preferencex.PreferenceFragmentCompat

class AdvancedPreferenceFragment : PreferenceFragmentCompat() {

    private var mService: RfidService.LocalBinder? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be MainActivity; the binder is read once here and cleared in onDetach.
        mService = (context as MainActivity).service
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_advanced, rootKey)

        findPreference<PreferenceScreen>("advanced_settings")?.apply {
            // Without a binder only the XML preferences show; with one, rfidModule must be
            // non-null.
            mService?.also {
                val preferences = it.rfidService.rfidModule!!.advancedSettings
                for (p in preferences) {
                    this.addPreference(p)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        mService = null
    }
}
