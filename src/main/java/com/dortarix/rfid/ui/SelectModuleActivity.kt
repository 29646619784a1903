/*
 * Lets the user choose an RFID module for this handset: onCreate keeps the moduleList entries
 * whose models include Build.MODEL, shows them in a RecyclerView, and on a click returns the
 * module name as the "module" extra with RESULT_OK. With no match, a dialog offers only an exit.
 * Module carries the display strings, the matching model names and the generator that builds the
 * RfidModule on request.
 */
package com.dortarix.rfid.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.divider.MaterialDividerItemDecoration
import com.selveno.rfid.R
import com.selveno.rfid.library.modules.RfidModule

class SelectModuleActivity : AppCompatActivity() {

    companion object {
        /**
         * One entry per generator, in the order of generators. Names are unique: the service finds
         * a module by name and saves it as the "module" setting.
         */
        val moduleList: Array<Module> = arrayOf(
            Module("Elatec (Nautiz X2)", "Nautiz X2", "125 / 134.2 kHz", arrayOf("NAUTIZ_X2", "Nautiz X2"), generators[0]),
            Module("Radioforce IDH600 (Nautiz X21)", "Nautiz X21", "125 / 134.2 kHz", arrayOf("Nautiz X21", "NX21EE"), generators[1]),
            Module("IdTronic (Nautiz X2)", "Nautiz X2", "125 / 134.2 kHz", arrayOf("NAUTIZ_X2", "Nautiz X2"), generators[2]),
            Module("Radioforce IDH600 no wake (Nautiz X21)", "Nautiz X21", "125 / 134.2 kHz", arrayOf("Nautiz X21", "NX21EE"), generators[3]),
            Module("Agrident (Nautiz X6)", "Nautiz X6", "134.2 kHz", arrayOf("NAUTIZ_X6"), generators[4]),
            Module("Elatec (Nautiz X6)", "Nautiz X6", "125 / 134.2 kHz", arrayOf("NAUTIZ_X6"), generators[5]),
            Module("Agrident (Nautiz X6P)", "Nautiz X6P", "134.2 kHz", arrayOf("NAUTIZ_X6P"), generators[6]),
            Module("Elatec (Nautiz X6P)", "Nautiz X6P", "125 / 134.2 kHz", arrayOf("NAUTIZ_X6P"), generators[7]),
            Module("HF Mifare Agrident (X6 Pro)", "X6 Pro", "13.56 MHz", arrayOf("X6 Pro"), generators[8]),
            Module("HF Mifare Elatec (X6 Pro)", "X6 Pro", "13.56 MHz", arrayOf("X6 Pro"), generators[9]),
        )
    }

    /**
     * The modules made for this handheld (Build.MODEL).
     */
    fun getModuleList(): Array<Module> = moduleList.filter { Build.MODEL in it.models }.toTypedArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_module)

        // The match is exact and case-sensitive: for a model reported as "NAUTIZ_X2", entries 0
        // and 2 match, so the list offers Elatec and IdTronic.
        val modules = getModuleList()

        if (modules.isEmpty()) {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage("No support module for this device!")
                .setPositiveButton("Exit") { _, _ -> finish() }
                .create()
            alertDialog.show()
            // The return skips the list setup; Exit finishes the activity with no result set, so
            // the caller gets RESULT_CANCELED.
            return
        }

        val adapter = ModuleAdapter(modules, SelectModuleActivityClickHandler(this))
        findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(this)
            it.addItemDecoration(MaterialDividerItemDecoration(this, LinearLayoutManager.VERTICAL))
            it.adapter = adapter
        }
    }

    /**
     * Turns a row click into the activity result; the module name, not a list position, is
     * returned.
     */
    class SelectModuleActivityClickHandler(private val activity: SelectModuleActivity) {
        fun handle(module: String) {
            val data = Intent()
            data.putExtra("module", module)
            activity.setResult(Activity.RESULT_OK, data)
            // setResult must come before finish for the caller to receive the chosen module.
            activity.finish()
        }
    }

    /**
     * Works on the filtered array passed in, so positions refer to that order and not to
     * moduleList.
     */
    class ModuleAdapter(data: Array<Module>, private val onItemClickedListener: SelectModuleActivityClickHandler): RecyclerView.Adapter<ModuleAdapter.ViewHolder>() {
        private val localDataSet: Array<Module>

        init {
            localDataSet = data
        }

        /**
         * Looks up the four text views once per inflated row, so binding only sets text.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textViewModule: TextView
            val textViewDevice: TextView
            val textViewType: TextView
            val textViewFrequency: TextView

            init {
                textViewModule = view.findViewById(R.id.textViewModule)
                textViewDevice = view.findViewById(R.id.textViewDevice)
                textViewType = view.findViewById(R.id.textViewType)
                textViewFrequency = view.findViewById(R.id.textViewFrequency)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_module_item, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val currentItem = localDataSet[position]
            // The click listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            viewHolder.itemView.setOnClickListener {
                onItemClickedListener.handle(currentItem.module)
            }
            viewHolder.textViewModule.text = currentItem.module
            viewHolder.textViewDevice.text = currentItem.device
            // The type text is the same for every row; only the frequency column varies by entry.
            viewHolder.textViewType.text = "LF"
            viewHolder.textViewFrequency.text = currentItem.frequency
        }

        override fun getItemCount(): Int {
            return localDataSet.size
        }
    }

    /**
     * The generator stays private, so modules are built only through getModule.
     */
    class Module(
        val module: String,
        val device: String,
        val frequency: String,
        val models: Array<String>,
        private val generator: (Context, RfidModule.ScanResultListener, RfidModule.ModuleStatusListener?) -> RfidModule
    ) {
        fun getModule(
            context: Context,
            listener: RfidModule.ScanResultListener,
            moduleStatusListener: RfidModule.ModuleStatusListener?
        ): RfidModule {
            // Each call runs the generator again, giving a new RfidModule with its own device
            // object.
            return generator(context, listener, moduleStatusListener)
        }
    }
}
