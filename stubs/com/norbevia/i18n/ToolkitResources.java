// Stand-in for the maker's outside library, which cannot be had here (see README.md).
package com.norbevia.i18n;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the maker's i18n toolkit, which cannot be had here. It hands on to
 * java.util.Locale, Currency and TimeZone. Locale ids come normalized, like "en-us".
 */
public class ToolkitResources
{
	/** The name of a locale, in the display locale. */
	public static String getLocaleDescription(String localeId, String displayLocale)
	{
		return Locale.forLanguageTag(localeId).getDisplayName(Locale.forLanguageTag(displayLocale));
	}

	/** The name of a currency, in the display locale; an unknown code is given back as is. */
	public static String getCurrencyDescription(String currencyId, String displayLocale)
	{
		try
		{
			return Currency.getInstance(currencyId.toUpperCase(Locale.ROOT))
					.getDisplayName(Locale.forLanguageTag(displayLocale));
		}
		catch (IllegalArgumentException e)
		{
			return currencyId;
		}
	}

	/** Every time zone id mapped to its name in the display locale. */
	public static Map getTimeZoneDescriptions(String displayLocale)
	{
		Locale locale = Locale.forLanguageTag(displayLocale);
		Map descriptions = new TreeMap();
		String[] ids = TimeZone.getAvailableIDs();
		for (int i = 0; i < ids.length; i++)
			descriptions.put(ids[i], TimeZone.getTimeZone(ids[i]).getDisplayName(locale));
		return descriptions;
	}
}
