import br.Plugin;

import com.nokia.mid.ui.DeviceControl;

/**
 * Nokia platform plug-in, loaded by Plugin when com.nokia.mid.ui.DeviceControl is there
 */
public class Nokia extends Plugin {

	/**
	 * Only "bglight" is handled; its Boolean sets light 0 to level 100 or 0.
	 */
	protected Object call(String param, Object[] params) {
		if ("bglight".equals(param))
			DeviceControl.setLights(0, ((Boolean) params[0]).booleanValue() ? 100 : 0);
		return null;
	}
}
