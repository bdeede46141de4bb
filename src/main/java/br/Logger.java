/*
 * Collects log messages in memory when enabled by init and keeps a shared key/value table.
 * getHashLog renders that table as "key=value" lines in the Hashtable's own unspecified order.
 */
package br;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Logger {
	private static Vector msgs = null;
	public static Hashtable LOG = new Hashtable();
	/**
	 * enables message collection if active, disables it otherwise
	 */
	public static void init(boolean active) {
		msgs = active ? new Vector() : null;
	}
	public static boolean isActive() {
		return msgs != null;
	}
	/**
	 * Always prints the message, and also stores it after init(true).
	 */
	public static void log(String msg) {
		System.out.println("Log: " + msg);
		if (msgs != null) {
			msgs.addElement(msg);
		}
	}
	public static Vector getMessages() {
		return msgs;
	}
	public static String getHashLog()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		Enumeration keys = LOG.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Object val = LOG.get(key);
			sb.append(key).append('=').append(val).append('\n');
		}
		return sb.toString();
	}
}
