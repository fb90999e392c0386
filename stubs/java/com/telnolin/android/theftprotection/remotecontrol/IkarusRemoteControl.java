// Stand-in for the SDK's com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl:
// the commands an SMS "<name> <password>" may run, by name (RemoteControlReceiver looks them up).
package com.telnolin.android.theftprotection.remotecontrol;

import java.util.HashMap;
import java.util.Map;

public final class IkarusRemoteControl {
	private static final Map<String, IkarusRemoteCommand> COMMANDS = new HashMap<String, IkarusRemoteCommand>();

	private IkarusRemoteControl() {
	}

	public static synchronized void addCommand(String name, IkarusRemoteCommand command) {
		COMMANDS.put(name, command);
	}

	public static synchronized void removeCommand(String name) {
		COMMANDS.remove(name);
	}

	static synchronized IkarusRemoteCommand getCommand(String name) {
		return COMMANDS.get(name);
	}
}
