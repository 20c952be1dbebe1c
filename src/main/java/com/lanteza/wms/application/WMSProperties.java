/*
 * Typed getters over Properties; the default applies only when the name is absent.
 */
package com.lanteza.wms.application;

import java.util.Properties;

/**
 * The application's settings as text; load them from a .properties file with load().
 */
public class WMSProperties extends Properties
{
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getProperty(name);
		// Only "true", in any case, counts as true; "yes" gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		String value = getProperty(name);
		// Non-numeric text throws NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
