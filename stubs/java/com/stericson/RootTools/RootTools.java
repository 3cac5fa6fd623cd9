// Stand-in for RootTools (the rooted phone's su shell), which no registry serves: runs the commands
// in this machine's sh.
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootTools {

	/** Runs command with sh -c, waits until it ends and returns its output lines. */
	public static List<String> sendShell(String command, int timeout) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("sh", "-c", command)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		process.waitFor();
		return lines;
	}

	/** Whether an su binary is on the PATH. */
	public static boolean isRootAvailable() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "su").canExecute()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the shell runs as uid 0. */
	public static boolean isAccessGiven() {
		try {
			return sendShell("id -u", 0).contains("0");
		} catch (Exception e) {
			return false;
		}
	}
}
