/*
 * Shows the app's settings as a list of rows. When the app is locked, a premium row comes first,
 * followed by three switch rows and a dot-cut percentage row. Row positions are worked out once in
 * init and stored in itemLookup. getItemViewType and onBindViewHolder both rely on that map, so
 * position, cell type and content always agree. Binding reads the current values from the default
 * shared preferences and wires listeners that report changes to adapterListener. When locked,
 * every setting row is disabled and a tap on its overlay calls onPremium.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.PremiumCell
import kotlin.math.roundToInt

/**
 * Adapter for the settings list. Setting changes are reported through [SettingsAdapterListener].
 */
class PmSettingsAdapter(val adapterListener: SettingsAdapterListener,
                        val context: Context,
                        val activity: Activity,
                        val isUnlocked: Boolean) : RecyclerView.Adapter<GenericViewHolder>() {

    /**
     * Changes are only reported through this interface, because the adapter reads preferences but
     * never writes them.
     */
    interface SettingsAdapterListener {
        fun onThemeChanged(highContrast: Boolean)

        fun onVibrateChanged(vibrate: Boolean)

        fun onKeepScreenOnChanged(keepOn: Boolean)

        /**
         * dotCut is a fraction, not a percentage: an entry of 10 arrives as 0.1.
         */
        fun onDotCutChanged(dotCut: Double)

        fun onPremium()
    }

    // Row position of each setting; the premium row is only shown when locked (-1 otherwise)
    private val itemLookup = HashMap<String, Int>()

    /**
     * Positions are handed out in order. When locked: premium 0, theme 1, vibrate 2, screen 3,
     * dotCut 4. When unlocked: theme 0 through dotCut 3. The value -1 never equals a real
     * position, so the premium row never matches.
     */
    init {
        var preIndex = 0
        if (!isUnlocked) {
            itemLookup["premium"] = preIndex
            preIndex += 1
        } else {
            itemLookup["premium"] = -1
        }

        itemLookup["theme"] = preIndex
        preIndex += 1

        itemLookup["vibrate"] = preIndex
        preIndex += 1

        itemLookup["screen"] = preIndex
        preIndex += 1

        itemLookup["dotCut"] = preIndex
    }


    override fun getItemCount(): Int {
        // The count must equal the number of positions assigned in init: four setting rows, plus
        // the premium row when locked.
        return if (isUnlocked) 4 else 5
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The map returns Int?, which is compared to position with ==, so a missing key or -1
            // simply fails the match.
            itemLookup["premium"] == position -> PremiumCell.adapterViewTypeId

            itemLookup["theme"] == position
                    || itemLookup["vibrate"] == position
                    || itemLookup["screen"] == position -> LabelAndSwitchCell.adapterViewTypeId

            itemLookup["dotCut"] == position -> IntEntryCell.adapterViewTypeId

            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {

        // viewType comes from getItemViewType; any unknown type, including the 0 fallback, gets a
        // switch cell.
        when (viewType) {
            LabelAndSwitchCell.adapterViewTypeId -> {
                return GenericViewHolder(LabelAndSwitchCell(BrawTheme.getInstance(), parent.context))
            }

            IntEntryCell.adapterViewTypeId -> {
                // Only the integer entry cell also receives the activity.
                return GenericViewHolder(IntEntryCell(BrawTheme.getInstance(), parent.context, activity))
            }

            PremiumCell.adapterViewTypeId -> {
                return GenericViewHolder(PremiumCell(BrawTheme.getInstance(), parent.context))
            }

            else -> {
                return GenericViewHolder(LabelAndSwitchCell(BrawTheme.getInstance(), parent.context))
            }
        }
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Preferences are read again on every bind, so a rebound row shows the latest stored
        // value.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Reset default state
        if (holder.itemView is BaseCell) {
            // Cells are recycled between positions, so the old click listener and state are
            // cleared first; otherwise a row could keep a handler from its previous position.
            val baseCell = holder.itemView as BaseCell
            baseCell.setOnClickListener(null)
            baseCell.resetToDefaults()
        }

        // Each branch casts the itemView to the cell type chosen for the same position by
        // getItemViewType; a mismatch would throw a ClassCastException.
        when (position) {
            itemLookup["premium"] -> {
                val cell = holder.itemView as PremiumCell
                cell.title = "Unlock all features"
                cell.imageView.setImageResource(R.drawable.ic_braw_asset_update)
                cell.premiumBlurb = ("Upgrade to the premium version and " +
                        "unlock all the amazing features to take your piping to the next level.")
                cell.setOnClickListener{
                    adapterListener.onPremium()
                }
            }

            itemLookup["theme"] -> {
                val cell = holder.itemView as LabelAndSwitchCell
                cell.title = "HIGH CONTRAST THEME"
                cell.subTitle = "Use a high contrast theme for outdoor use"

                // In this branch the checked state is set before the listener is attached, so
                // setting it here does not call onThemeChanged.
                cell.switch.isChecked = prefs.getBoolean("use_hc_theme",  false) //default is off

                // While locked, the row is shown disabled and its overlay sends taps to onPremium
                // instead of changing the setting.
                cell.setCellEnabled(isUnlocked)

                if (isUnlocked) {
                    cell.switch.setOnCheckedChangeListener { _, b -> adapterListener.onThemeChanged(b) }
                } else {
                    cell.overlayView.setOnClickListener {
                        adapterListener.onPremium()
                    }
                }
            }

            itemLookup["vibrate"] -> {
                val cell = holder.itemView as LabelAndSwitchCell

                cell.title = "VIBRATE ON BEAT"
                cell.subTitle = "Vibrate the device on the beat"

                cell.switch.isChecked = prefs.getBoolean("vibrate_phone",  false) //default is off

                cell.setCellEnabled(isUnlocked)

                if (isUnlocked) {
                    cell.switch.setOnCheckedChangeListener { _, b -> adapterListener.onVibrateChanged(b) }
                } else {
                    cell.overlayView.setOnClickListener {
                        adapterListener.onPremium()
                    }
                }
            }

            itemLookup["screen"] -> {
                val cell = holder.itemView as LabelAndSwitchCell

                cell.title = "KEEP SCREEN ON"
                cell.subTitle = "Keep the screen on when in use"

                cell.switch.isChecked = prefs.getBoolean("keep_screen_on",  true) //default is on

                cell.setCellEnabled(isUnlocked)

                if (isUnlocked) {
                    cell.switch.setOnCheckedChangeListener { _, b -> adapterListener.onKeepScreenOnChanged(b) }
                } else {
                    cell.overlayView.setOnClickListener {
                        adapterListener.onPremium()
                    }
                }
            }

            itemLookup["dotCut"] -> {
                val cell = holder.itemView as IntEntryCell

                cell.title = "DOT CUT %"
                cell.subTitle = "The proportion of a cut to a dot. 10% default."

                cell.minValue = 1
                cell.maxValue = 99
                // The preference stores a fraction, which is shown as a whole percent: 0.1 becomes
                // 10, and 0.125 becomes 12.5, which roundToInt turns into 13.
                cell.value = (prefs.getFloat("dot_cut", 0.1f) * 100f).roundToInt()
                cell.showComboIndicator = false

                // Called only after min, max and value are all set, so the cell sees the complete
                // configuration.
                cell.updateFromData()

                cell.setCellEnabled(isUnlocked)

                if (isUnlocked) {
                    cell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                        override fun onValueChanged(newValue: Int) {
                            // Converts the percent back to a fraction: 25 becomes 0.25, which
                            // matches the form in which dot_cut is read.
                            adapterListener.onDotCutChanged(cell.value.toDouble() / 100.0)
                        }
                    })
                } else {
                    cell.overlayView.setOnClickListener {
                        adapterListener.onPremium()
                    }
                }
            }
        }
    }
}
