package com.briravex.utilities;

/**
 * A path checked through a shell, so it sees what the shell's user sees.
 */
public class ShellFile {
	private final String iPath;
	
	public ShellFile(String path) {
		iPath = path;
	}
	
	// Wraps the path in single quotes so the shell takes it as one literal argument
	private static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	/**
	 * False also when the executor's shell isn't connected.
	 */
	public boolean isDirectory(ShellProcess.ShellProcessExecutor executor) {
		return executor.execute(String.format("test -d %s", quote(iPath)));
	}
}
