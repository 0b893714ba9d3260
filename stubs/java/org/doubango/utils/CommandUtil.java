// Stand-in for the doubango shell-command helper: the stand-in device runs no commands (its only
// caller pings the SIP server, and the stand-in contacts no address): every command gives no
// output lines, which callers read as a failed command.
package org.doubango.utils;

import java.util.ArrayList;
import java.util.List;

public class CommandUtil {

	public static List<String> execute(String command) {
		return new ArrayList<String>();
	}
}
