/*
 * Holds the app's single theme and fills the colour tables kept by AppTheme from Android colour
 * resources. getInstance returns one object built when the class loads. loadColors must be called
 * with a Context before these tables hold any entries from this class; calling it again rebuilds
 * them from the current resources. Each standard colour has a high-contrast partner whose resource
 * name carries an hc_ prefix.
 */
package uk.co.welvavel.pm_android;

import android.content.Context;

import androidx.core.content.ContextCompat;

import uk.co.welvavel.common.AppTheme;

public class BrawTheme extends AppTheme {

    /**
     * Created eagerly when the class is first loaded, so getInstance needs no locking and returns
     * this same object every time.
     */
    private static BrawTheme INSTANCE = new BrawTheme();

    /**
     * The private constructor stops any other instance being made, so every caller shares one set
     * of colour tables.
     */
    private BrawTheme(){}

    public static BrawTheme getInstance(){
        return INSTANCE;
    }

    //-----------------------------
    //  Read colors from resources
    //-----------------------------
    public void loadColors(Context context) {
        // Clearing both maps first drops any element that an earlier call filled but this one does
        // not, so the tables hold exactly what the current resources give.
        standardColor.clear();
        // imageRes is not cleared here; its single entry below is simply overwritten on each call,
        // and any other image entries stay.
        hcColor.clear();

        // standard
        standardColor.put(Element.backgroundGradientFrom,ContextCompat.getColor(context, R.color.backgroundGradientFrom));
        // ContextCompat.getColor resolves each resource to a packed ARGB int, using the given
        // Context's theme on newer platforms, and throws if the resource does not exist.
        standardColor.put(Element.backgroundGradientTo,ContextCompat.getColor(context, R.color.backgroundGradientTo));
        standardColor.put(Element.lightText,ContextCompat.getColor(context, R.color.lightText));
        standardColor.put(Element.medText,ContextCompat.getColor(context, R.color.medText));
        standardColor.put(Element.darkText,ContextCompat.getColor(context, R.color.darkText));
        standardColor.put(Element.gaugeDarkBackground,ContextCompat.getColor(context, R.color.gaugeDarkBackground));
        standardColor.put(Element.active,ContextCompat.getColor(context, R.color.active));
        standardColor.put(Element.averageIndicatorCenter,ContextCompat.getColor(context, R.color.averageIndicatorCenter));
        standardColor.put(Element.menu,ContextCompat.getColor(context, R.color.menu));
        standardColor.put(Element.menuArrow,ContextCompat.getColor(context, R.color.menuArrow));
        standardColor.put(Element.liveVolume,ContextCompat.getColor(context, R.color.liveVolume));
        standardColor.put(Element.emptyVolume,ContextCompat.getColor(context, R.color.emptyVolume));
        standardColor.put(Element.modeButtonSelected,ContextCompat.getColor(context, R.color.modeButtonSelected));
        standardColor.put(Element.instantIndicator,ContextCompat.getColor(context, R.color.instantIndicator));
        standardColor.put(Element.gaugeTick,ContextCompat.getColor(context, R.color.gaugeTick));
        standardColor.put(Element.menuText,ContextCompat.getColor(context, R.color.menuText));
        standardColor.put(Element.premiumBackground,ContextCompat.getColor(context, R.color.premiumBackground));
        standardColor.put(Element.dialogBackground,ContextCompat.getColor(context, R.color.dialogBackground));
        standardColor.put(Element.dialogText,ContextCompat.getColor(context, R.color.dialogText));
        standardColor.put(Element.settingsDescText,ContextCompat.getColor(context, R.color.settingsDescText));
        standardColor.put(Element.dimTo,ContextCompat.getColor(context, R.color.dimTo));
        standardColor.put(Element.calibrationStatusText,ContextCompat.getColor(context, R.color.calibrationStatusText));
        standardColor.put(Element.minWidthIndicator,ContextCompat.getColor(context, R.color.minWidthIndicator));
        standardColor.put(Element.headerCellBackground,ContextCompat.getColor(context, R.color.headerCellBackground));
        standardColor.put(Element.headerCellText,ContextCompat.getColor(context, R.color.headerCellText));

        // high contrast
        hcColor.put(Element.backgroundGradientFrom,ContextCompat.getColor(context, R.color.hc_backgroundGradientFrom));
        // The high-contrast table covers the same 25 elements as the standard one, so the two
        // tables stay key-for-key alike.
        hcColor.put(Element.backgroundGradientTo,ContextCompat.getColor(context, R.color.hc_backgroundGradientTo));
        hcColor.put(Element.lightText,ContextCompat.getColor(context, R.color.hc_lightText));
        hcColor.put(Element.medText,ContextCompat.getColor(context, R.color.hc_medText));
        hcColor.put(Element.darkText,ContextCompat.getColor(context, R.color.hc_darkText));
        hcColor.put(Element.gaugeDarkBackground,ContextCompat.getColor(context, R.color.hc_gaugeDarkBackground));
        hcColor.put(Element.active,ContextCompat.getColor(context, R.color.hc_active));
        hcColor.put(Element.averageIndicatorCenter,ContextCompat.getColor(context, R.color.hc_averageIndicatorCenter));
        hcColor.put(Element.menu,ContextCompat.getColor(context, R.color.hc_menu));
        hcColor.put(Element.menuArrow,ContextCompat.getColor(context, R.color.hc_menuArrow));
        hcColor.put(Element.liveVolume,ContextCompat.getColor(context, R.color.hc_liveVolume));
        hcColor.put(Element.emptyVolume,ContextCompat.getColor(context, R.color.hc_emptyVolume));
        hcColor.put(Element.modeButtonSelected,ContextCompat.getColor(context, R.color.hc_modeButtonSelected));
        hcColor.put(Element.instantIndicator,ContextCompat.getColor(context, R.color.hc_instantIndicator));
        hcColor.put(Element.gaugeTick,ContextCompat.getColor(context, R.color.hc_gaugeTick));
        hcColor.put(Element.menuText,ContextCompat.getColor(context, R.color.hc_menuText));
        hcColor.put(Element.premiumBackground,ContextCompat.getColor(context, R.color.hc_premiumBackground));
        hcColor.put(Element.dialogBackground,ContextCompat.getColor(context, R.color.hc_dialogBackground));
        hcColor.put(Element.dialogText,ContextCompat.getColor(context, R.color.hc_dialogText));
        hcColor.put(Element.settingsDescText,ContextCompat.getColor(context, R.color.hc_settingsDescText));
        hcColor.put(Element.dimTo,ContextCompat.getColor(context, R.color.hc_dimTo));
        hcColor.put(Element.calibrationStatusText,ContextCompat.getColor(context, R.color.hc_calibrationStatusText));
        hcColor.put(Element.minWidthIndicator,ContextCompat.getColor(context, R.color.hc_minWidthIndicator));
        hcColor.put(Element.headerCellBackground,ContextCompat.getColor(context, R.color.hc_headerCellBackground));
        hcColor.put(Element.headerCellText,ContextCompat.getColor(context, R.color.hc_headerCellText));

        // images
        imageRes.put(ImageRes.listItemSelected,R.drawable.ic_braw_asset_tick);
    }
}
