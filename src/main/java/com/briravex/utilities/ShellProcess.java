package com.briravex.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A shell process that stays open between commands. After each command the shell echoes an end
 * marker with the command's exit status to its output and the marker alone to its error output,
 * and both are read up to their marker, so each command's results are kept apart.
 */
public class ShellProcess {
	public enum RootMode {
		ROOT_REQUIRED("su"),
		ROOT_NOT_NEEDED("sh");
		
		private final String iCommand;
		
		RootMode(String command) {
			iCommand = command;
		}
	}
	
	/**
	 * Executes commands through the shell of the ShellProcess that handed it out. Calls from
	 * several threads run one after another.
	 */
	public class ShellProcessExecutor {
		private String iErrorOutput = null;
		
		public boolean execute(String command) {
			List<String> commands = new ArrayList<String>();
			commands.add(command);
			return execute(commands);
		}
		
		/**
		 * Runs every command, even after one fails, and returns true only when the shell is
		 * connected and each one exited with status 0. A shell that ends meanwhile is
		 * disconnected and gives false.
		 */
		public boolean execute(List<String> commands) {
			synchronized(ShellProcess.this) {
				boolean result = iConnected;
				List<String> errors = new ArrayList<String>();
				try {
					for (int i=0; (iConnected) && (i<commands.size()); i++) result &= (run(commands.get(i), null, errors) == 0);
				} catch (Exception e) {
					LogUtilities.show(this, e);
					disconnect();
					result = false;
				}
				iErrorOutput = (errors.isEmpty() ? null : StringUtilities.join(errors, "\n", "\n"));
				return result;
			}
		}
		
		/**
		 * The error output lines of the last execute call, or null when its commands wrote none.
		 */
		public String getErrorOutput() {
			return iErrorOutput;
		}
	}
	
	private static final String ROOT_USER_ID = "uid=0(";
	
	private final RootMode iRootMode;
	private final String iEndMarker;
	private final ShellProcessExecutor iExecutor;
	private Process iProcess = null;
	private Writer iInput = null;
	private BufferedReader iOutput = null, iErrorOutput = null;
	private boolean iConnected = false, iRoot = false;
	
	public ShellProcess(Context context, RootMode root_mode) {
		iRootMode = root_mode;
		iEndMarker = "--end-of-command-" + UUID.randomUUID().toString();
		iExecutor = new ShellProcessExecutor();
	}
	
	/**
	 * Reads lines up to the one holding the end marker and returns what follows the marker on it.
	 * Text a command left without a line break sits before the marker and is kept as a line.
	 */
	private String readUntilEndMarker(BufferedReader reader, List<String> lines) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null) throw new IOException("Shell process has ended");
			int i = line.indexOf(iEndMarker);
			if (i < 0) {
				if (lines != null) lines.add(line);
			} else {
				if ((lines != null) && (i > 0)) lines.add(line.substring(0, i));
				return line.substring(i + iEndMarker.length()).trim();
			}
		}
	}
	
	/**
	 * Runs one command and returns its exit status, adding its output and error output lines to
	 * the lists that aren't null.
	 */
	private int run(String command, List<String> output, List<String> errors) throws IOException {
		// $? is read right after the command, before the echo to the error output changes it
		iInput.write(String.format("%s\necho \"%s $?\"\necho \"%s\" >&2\n", command, iEndMarker, iEndMarker));
		iInput.flush();
		String status = readUntilEndMarker(iOutput, output);
		readUntilEndMarker(iErrorOutput, errors);
		return NumberUtilities.parseInt(status);
	}
	
	/**
	 * Starts the shell and asks it for its user. With ROOT_REQUIRED the connection is kept only
	 * when that user is root, so a missing or refused su leaves the process disconnected.
	 */
	public synchronized boolean connect() {
		if (! iConnected) {
			try {
				iProcess = new ProcessBuilder(iRootMode.iCommand).start();
				iInput = new OutputStreamWriter(iProcess.getOutputStream(), StandardCharsets.UTF_8);
				iOutput = new BufferedReader(new InputStreamReader(iProcess.getInputStream(), StandardCharsets.UTF_8));
				iErrorOutput = new BufferedReader(new InputStreamReader(iProcess.getErrorStream(), StandardCharsets.UTF_8));
				iConnected = true;
				List<String> output = new ArrayList<String>();
				// "id" prints "uid=0(root) ..." for root with coreutils, toybox and toolbox alike
				run("id", output, null);
				iRoot = (! output.isEmpty()) && output.get(0).startsWith(ROOT_USER_ID);
				if ((iRootMode == RootMode.ROOT_REQUIRED) && (! iRoot)) {
					LogUtilities.show(this, "Shell process hasn't root rights");
					disconnect();
				}
			} catch (Exception e) {
				LogUtilities.show(this, String.format("Can't start the shell process '%s'", iRootMode.iCommand), e);
				disconnect();
			}
		}
		return iConnected;
	}
	
	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception e) {
			// The stream may be broken already, ignored
		}
	}
	
	/**
	 * Can be called when not connected.
	 */
	public synchronized void disconnect() {
		iConnected = iRoot = false;
		if (iProcess != null) {
			try {
				iInput.write("exit\n");
				iInput.flush();
			} catch (Exception e) {
				// The shell may have ended already, ignored
			}
			close(iInput);
			close(iOutput);
			close(iErrorOutput);
			iProcess.destroy();
			iProcess = null;
			iInput = null;
			iOutput = iErrorOutput = null;
		}
	}
	
	public synchronized boolean isConnected() {
		return iConnected;
	}
	
	public synchronized boolean isRoot() {
		return iConnected && iRoot;
	}
	
	public ShellProcessExecutor getShellProcessExecutor() {
		return iExecutor;
	}
}
