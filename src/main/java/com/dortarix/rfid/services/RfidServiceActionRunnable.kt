/*
 * Runs one UI action posted to a Handler, chosen by an integer code, and casts target and arg to
 * the types that code expects. The actions cover result and error toasts, a font callback,
 * finishing the scan screen, import feedback, an error dialog and a settings summary; any
 * unmatched code types arg out as key events. Passing a target or arg of the wrong type throws
 * ClassCastException on the handler thread.
 */
package com.dortarix.rfid.services

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.preference.Preference

import com.dortarix.rfid.ScanActivity
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.library.helpers.OutputHelper
import com.selveno.rfid.library.helpers.ScanResult

class RfidServiceActionRunnable(private var target: Any, private var action: Int, private var arg: Any?) : Runnable {

    override fun run() {
        /**
         * Runnable for actions posted to a Handler
         */
        when (this.action) {
            // Code 0 comes from RfidService.onScanResult and shows the tag id with its type on a
            // second line.
            0 -> {
                val context = (this.target as RfidService)
                val scanResult = (this.arg as ScanResult)
                Toast.makeText(
                    context,
                    scanResult.id + "\n(Type: " + scanResult.type + ")",
                    Toast.LENGTH_SHORT
                ).show()
            }

            2 ->{
                (this.target as ResourcesCompat.FontCallback).onFontRetrieved(this.arg as Typeface)//call onFontRetrieved
            }

            // Hides the progress bar, shows the "string" extra and returns it with RESULT_OK
            // before finishing the activity; a null intent yields a null string.
            3 -> {
                val scanActivity = (this.target as ScanActivity)
                val data = (this.arg as Intent?)
                scanActivity.progressBar.visibility = View.INVISIBLE
                scanActivity.textStatus.text = data?.getStringExtra("string")
                scanActivity.setScanResult(Activity.RESULT_OK, true, data?.getStringExtra("string"))
                scanActivity.finish()
            }
            4 -> {//RfidService.onUserError
                val context = (this.target as RfidService)
                val errorMessage = (this.arg as String)
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }
            5 -> {//closeDialogAndShowToast
                val progressDialog = (this.target as ProgressDialog)
                val fragment = (this.arg as RootPreferenceFragment)

                progressDialog.dismiss()
                Toast.makeText(fragment.requireContext(), "Settings imported successfully", Toast.LENGTH_SHORT).show()
            }
            6 -> {//showErrorDialog
                val fragment = (this.target as RootPreferenceFragment)
                val e = this.arg as Exception

                AlertDialog.Builder(fragment.requireContext()).setTitle("Error")
                    .setMessage(e.message ?: "Unknown error")
                    .setPositiveButton(android.R.string.ok, null).create().show()
            }
            7 -> {//handleScanResult
                val fragment = (this.target as RootPreferenceFragment)
                val scanResult = this.arg as ScanResult?

                val startScanButton = fragment.findPreference<Preference>("start_scan")
                // The summary is the result's toString, so a null result shows "null".
                startScanButton?.summary = scanResult.toString()
            }
            else -> {// output the data as key events
                // Reached by code 1 and by any code above 7.
                val outputHelper = (this.target as OutputHelper)
                outputHelper.handleResultWithKeyEvents(this.arg as String)

            }
        }
    }
}
