/*
 * Hands out WMSLogger instances and keeps a per-thread map of global log values. WMSLogger's event
 * line drains the map, so values put on one thread appear only in that thread's next event line.
 */
package com.lanteza.wms.logging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loggers on java.util.logging, and the global log values that the next event line of this
 * thread carries.
 */
public class WMSLoggerFactory
{
	/**
	 * Insertion-ordered, so the values print in the order they were first put.
	 */
	protected static ThreadLocal<Map<String, Object>> globalLogValues = ThreadLocal.withInitial(LinkedHashMap::new);

	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getName());
	}

	public static void putGlobalLogValue(String name, Object value)
	{
		globalLogValues.get().put(name, value);
	}

	public static boolean isGlobalLogValueSet(String name)
	{
		return globalLogValues.get().containsKey(name);
	}

	/**
	 * The global log values of this thread, which are cleared.
	 */
	static Map<String, Object> takeGlobalLogValues()
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>(globalLogValues.get());
		globalLogValues.get().clear();
		return values;
	}
}
