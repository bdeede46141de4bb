/*
 * Sends named calls to device-specific Plugin subclasses loaded by reflection. The static call
 * resolves the name, replacing USE_PLATFORM_CLASS with the detected platform label. getPlugin then
 * returns a cached instance, or creates one by class name through its no-argument constructor. The
 * subclass's call(param, params) does the work, and null is returned when no plugin loads.
 */
package br;

import java.util.Vector;

/**
 * for product-specific parts, which may complicate this app. Call: Plugin.call(Platform, Name, Params);
 */
public abstract class Plugin {

	private static Vector PLUGIN_LIST = new Vector();

	private static Vector MISSING_PLUGIN_NAMES_LIST = new Vector();

	// Platform checks
	static String[] PLATFORM_CLASSES = { "Nokia",
			"com.nokia.mid.ui.DeviceControl",
			"Siemens",
			"com.siemens.mp.game.Light",
			"Accompli",
			"com.mot.tcc.media.BackLight" };

	private static String myPLATFORM = null;

	public static String USE_PLATFORM_CLASS = "USE_PLATFORM_CLASS";

	/**
	 * only if currently not set, checks platform by probing for the
	 * platform-specific classes listed in PLATFORM_CLASSES
	 */
	public static void checkPlatform() {
		// PLATFORM_CLASSES holds pairs of a platform label and a probe class. The first probe
		// class that loads sets the label, and "" stays when none loads. Because the field is then
		// non-null, detection runs only once.
		if (myPLATFORM == null) {
			myPLATFORM = "";
			for (int i = 0, count = PLATFORM_CLASSES.length; i < count; i += 2)
				try {
					Class.forName(PLATFORM_CLASSES[i + 1]);
					myPLATFORM = PLATFORM_CLASSES[i];
					break;
				} catch (Throwable tr) {
				}
			System.out.println("Set Platform: '" + myPLATFORM + "'");
		}
	}

	public static Plugin getPlugin(String name) {
		if (MISSING_PLUGIN_NAMES_LIST.contains(name))
			return null;
		Plugin res = null;
		for (int i = 0, count = PLUGIN_LIST.size(); i < count; i++) {
			res = (Plugin) PLUGIN_LIST.elementAt(i);
			// Cached instances are matched by fully qualified class name, the same string that was
			// used to load them.
			if (res.getClass().getName().equals(name)) {
				return res;
			}
		}
		try {
			res = (Plugin) Class.forName(name).newInstance();
			PLUGIN_LIST.addElement(res);
			return res;
		} catch (Exception ex) {
			return null;
		}
	}

	public static Object call(String name, String param, Object[] params) {
		// This is a reference comparison, so only the USE_PLATFORM_CLASS constant itself triggers
		// platform detection.
		if (name == USE_PLATFORM_CLASS) {
			checkPlatform();
			name = myPLATFORM;
		}
		Object res = null;
		Plugin p = getPlugin(name);
		if (p != null)
			res = p.call(param, params);
		return res;
	}

	protected abstract Object call(String param, Object[] params);
}
