/*
 * Holds the active theme name and, for each colour scheme, a map from themeable element to an
 * integer colour, plus a map of image resources. Subclasses fill these maps in loadColors, and
 * color() picks a map by the current name, so setTheme switches later lookups without reloading.
 * Name gives a display label through toString. It parses either constant names (toName) or display
 * labels (fromString), and both fall back to Standard.
 */
package uk.co.welvavel.common;

import android.content.Context;

import java.util.HashMap;

public abstract class AppTheme
{
	/**
	 * The current theme
	 */
	protected Name mName = Name.Standard;
	public Name getName()
	{
		return mName;
	}
	public void setTheme( Name newName )
	{
		mName = newName;
	}

	/**
	 * The themeable elements
	 */
	public enum Element
	{
		backgroundGradientFrom,
		backgroundGradientTo,
		lightText,
		medText,
		darkText,
		gaugeDarkBackground,
		active,
		averageIndicatorCenter,
		menu,
		menuArrow,
		liveVolume,
		emptyVolume,
		modeButtonSelected,
		instantIndicator,
		gaugeTick,
		menuText,
		premiumBackground,
		dialogBackground,
		dialogText,
		settingsDescText,
		dimTo,
		calibrationStatusText,
		minWidthIndicator,

		headerCellBackground,
		headerCellText
	}

	/**
	 * Color scheme maps
	 */
	protected HashMap< AppTheme.Element, Integer> standardColor = new HashMap<>();
	protected HashMap< AppTheme.Element, Integer> hcColor = new HashMap<>();
	abstract public void loadColors( Context context );

	/**
	 * The current color scheme
	 */
	public int color ( Element element )
	{
		// The map is chosen on every call, so values come from whatever loadColors put in each
		// map.
		switch ( mName )
		{
			case Standard:
				return standardColor.get( element );
			case HighContrast:
				return hcColor.get( element );
		}

		// Reached only for a name with no case above; both current constants are handled.
		return 0;
	}

	/**
	 * Image resources map and accessor
	 */
	public enum ImageRes
	{
		premium,
		listItemSelected
	}
	protected HashMap< AppTheme.ImageRes, Integer> imageRes = new HashMap<>();
	public int imageRes( ImageRes res )
	{
		return imageRes.get( res );
	}

	/**
	 * Use the Name enum to easily report/store theme names
	 *
	 */
	public enum Name
	{
		Standard, HighContrast;

		/**
		 * Display labels differ from constant names ("High Contrast" against HighContrast), so a
		 * stored label must be read back with fromString, not toName.
		 */
		@Override public String toString()
		{
			switch ( this )
			{
			case Standard:
				return "Standard";
			case HighContrast:
				return "High Contrast";

			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Parses a constant name such as "HighContrast"; valueOf throws on unknown or null input,
		 * which is caught and gives Standard.
		 */
		public static Name toName( String name )
		{
			try
			{
				return valueOf( name );
			}
			catch ( Exception ex )
			{
				return Standard;
			}
		}

		/**
		 * Matches display labels, e.g. "High Contrast" gives HighContrast; no match gives
		 * Standard.
		 */
		public static Name fromString( String str )
		{
			for ( Name f : values() )
			{
				if ( f.toString().contentEquals( str ) )
					return f;
			}

			return Standard;
		}
	}
}
