/*
 * Guards the settings screen with an optional password, and keeps RfidService running and bound
 * while the screen is visible. If the stored password is empty, or the launching intent carries
 * this process's random login token, the layout is shown at once. Otherwise a dialog checks the
 * input and, on a match, finishes and restarts the activity with the token attached. Only a
 * logged-in instance starts and binds the service in onStart. MainActivityConnection with classId
 * 0 then stores the binder and shows the settings fragment.
 */
package com.dortarix.rfid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.text.InputType.TYPE_CLASS_TEXT
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.dortarix.rfid.services.RfidService
import com.selveno.rfid.R
import java.util.UUID

/**
 * Generated once per process, so a relaunch that carries it is accepted only while the process
 * lives; a new process makes a new token and asks for the password again.
 */
private val loginToken: String = UUID.randomUUID().toString()

class MainActivity : AppCompatActivity() {
    // Set by MainActivityConnection once the bind completes.
    var service: RfidService.LocalBinder? = null
    val connection: ServiceConnection = MainActivityConnection(this, 0)
    // Gates the start and bind in onStart, and stays false while the password dialog is showing.
    var isLoggedIn = false

    override fun onBackPressed() {
        // Back only pops fragments; on the root settings screen it shows a hint instead of closing
        // the activity.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, "Exit the settings using the buttons in the top right!", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val password =
            getSharedPreferences(getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE)
                .getString("password", "")
        // A missing or empty password turns the check off. For example, with "1234" stored and no
        // token in the intent, the dialog is shown and no layout is set.
        if (password == null || password.isEmpty() || intent.getStringExtra("login") == loginToken) {
            isLoggedIn = true
            setContentView(R.layout.activity_main)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
        } else {
            MaterialDialog(this).show {
                title(text = "Password")
                message(text = "Enter password to access settings")
                cancelOnTouchOutside(false)
                // The dialog stays open after a wrong entry so the user can retry, and the input
                // callback dismisses it only on a match.
                noAutoDismiss()
                input(hintRes = null, prefillRes = null, inputType = TYPE_CLASS_TEXT) { matDialog, charSequence ->
                    val hasPassword = charSequence.toString() == password
                    if (hasPassword) {
                        matDialog.dismiss()
                        // The activity is finished and started again with its own launching intent
                        // plus the token, so the new onCreate takes the logged-in branch.
                        finish()
                        val loginIntent = intent
                        loginIntent.putExtra("login", loginToken)
                        startActivity(loginIntent)
                    } else
                        Toast.makeText(this@MainActivity, "Wrong password!", Toast.LENGTH_SHORT).show()
                }
                positiveButton(null)
                // Cancel closes the activity, because nothing else is shown until the user logs
                // in.
                negativeButton(android.R.string.cancel, click = { finish() } )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when {
        item.itemId == R.id.action_stop -> {
            val intent = Intent(this@MainActivity, RfidService::class.java)
            // This activity is still bound, so finish is needed to reach onStop and unbind before
            // the stopped service can end.
            stopService(intent)
            finish()
            super.onOptionsItemSelected(item)
        }
        item.itemId == R.id.action_exit -> {
            finish()
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        if (isLoggedIn) {
            val intent = Intent(this@MainActivity, RfidService::class.java)
            // Starting the service as well as binding it keeps it running after onStop unbinds.
            startService(intent)
            bindService(intent, connection, BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // runCatching swallows the exception unbindService throws when nothing was bound, as
        // happens for an instance that never logged in.
        runCatching {
            unbindService(connection)
        }
    }
}
