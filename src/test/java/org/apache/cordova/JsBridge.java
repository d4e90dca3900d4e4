/*
 * Calls a launched activity's plugins as cordova.js does and reads what they queued for
 * JavaScript. exec() and results() share the activity's one message queue, and the callback id
 * counter counts up for the bridge's life.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

/** Calls the plugins of a launched Cordova activity as cordova.js does, and reads their results. */
public class JsBridge {
	private final PluginManager plugins;
	private final NativeToJsMessageQueue queue;
	private int callbacks;

	public JsBridge(CordovaActivity activity) {
		plugins = activity.appView.pluginManager;
		queue = activity.appView.bridge.getMessageQueue();
		queue.setBridgeMode(0);
	}

	public CordovaPlugin plugin(String service) {
		return plugins.getPlugin(service);
	}

	/** Returns the messages the call sent back, each as "S|F, keep 1|0, status, callback id, payload". */
	public List<String> exec(String service, String action, String jsonArgs) {
		// Ids count up per bridge (cb1, cb2 and so on), which is how tests tell the answers to
		// successive calls apart.
		plugins.exec(service, action, "cb" + ++callbacks, jsonArgs);
		return results();
	}

	public List<String> results() {
		List<String> out = new ArrayList<String>();
		// Each queued message is encoded as its length, a space, then the message; a '*' marks
		// that more messages stay queued, and reading stops there. For example, "11 S01 cb1 sOK"
		// has its space at 2, so i = 3 + 11 = 14 and the message is "S01 cb1 sOK".
		String packed = queue.popAndEncode(false);
		for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*';) {
			int space = packed.indexOf(' ', i);
			i = space + 1 + Integer.parseInt(packed.substring(i, space));
			out.add(packed.substring(space + 1, i));
		}
		return out;
	}
}
