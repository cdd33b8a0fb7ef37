/*
 * Moves and deletes files through a root shell. Each operation has two forms. One takes an already
 * connected ShellProcess and runs the commands. The other takes a Context, opens a ROOT_REQUIRED
 * shell, delegates to the first form and disconnects in a finally block. The String overloads only
 * wrap their paths in File objects. A command counts as successful only when the executor reports
 * success and there is no error output.
 */
package com.briravex.recyclebin;

import android.content.Context;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RootFileUtilities {
    
    // Wraps a path in single quotes so the shell takes it as one literal argument
    private static String quote(String path) {
        if (path == null) return null;
        // For example, a'b becomes 'a'\''b': the embedded quote closes the literal, adds an
        // escaped quote, then reopens the literal.
        return "'" + path.replace("'", "'\\''") + "'";
    }
    
    /**
     * Copies rather than moves: it creates the destination's parent directories, then copies src
     * recursively, leaving the source in place for the caller to remove, as the Context overload
     * does. Returns false without running anything when the shell is null, disconnected or not
     * root.
     */
    public static boolean move(ShellProcess shell_process, File src, File dest) {
        boolean done;
        
    	done = false;
    	if ((shell_process != null) && (shell_process.isConnected() == true) && (shell_process.isRoot() == true)) {
    		ShellProcess.ShellProcessExecutor sp_executor;
    		List<String> commands;
    		
    		sp_executor = shell_process.getShellProcessExecutor();
			commands = new ArrayList<String>();
			
			commands.add(String.format("mkdir -p %s", quote(dest.getParent())));
			commands.add(String.format("cp -R %s %s", quote(src.getPath()), quote(dest.getPath())));
			
			if ((sp_executor.execute(commands) == true) && (sp_executor.getErrorOutput() == null)) done = true;
    	}
		return done;
    }
    
    public static boolean move(Context context, File src, File dest) {
		boolean done;
    	
    	done = false;
    	try {
    		ShellProcess shell_process;
    		
    		// Each call opens and later disconnects its own shell; callers handling many files can
    		// connect once and use the ShellProcess overloads instead.
    		shell_process = new ShellProcess(context, ShellProcess.RootMode.ROOT_REQUIRED);
    		if (shell_process.connect() == true) {
    			try {
    				if (move(shell_process, src, dest) == true) done = true;
        		} catch (Exception e) {
        			LogUtilities.show(RootFileUtilities.class, e);
        		} finally {
        			shell_process.disconnect();
        		}
    		}
    	} catch (Exception e) {
			LogUtilities.show(RootFileUtilities.class, e);
    	} finally {
    		// The source is removed only when the copy succeeded
    		if (done == true) src.delete();
    	}
        return done;
    }
    
    public static boolean move(Context context, String src_path, String dst_path) {
    	return move(context, new File(src_path), new File(dst_path));
    }

    public static boolean move(ShellProcess shell_process, String src_path, String dst_path) {
    	return move(shell_process, new File(src_path), new File(dst_path));
    }
    
    public static boolean delete(ShellProcess shell_process, File file) {
        boolean done;
        
    	done = false;
    	if ((shell_process != null) && (shell_process.isConnected() == true) && (shell_process.isRoot() == true)) {
    		ShellProcess.ShellProcessExecutor sp_executor;
    		
    		sp_executor = shell_process.getShellProcessExecutor();
			
			// Removes the path recursively, so a directory goes with its contents; it needs the
			// same connected root shell as move.
			if ((sp_executor.execute(String.format("rm -R %s", quote(file.getPath()))) == true) && (sp_executor.getErrorOutput() == null)) done = true;
    	}
		return done;
    }
    
    public static boolean delete(Context context, File file) {
		boolean done;
    	
    	done = false;
    	try {
    		ShellProcess shell_process;
    		
    		shell_process = new ShellProcess(context, ShellProcess.RootMode.ROOT_REQUIRED);
    		if (shell_process.connect() == true) {
    			try {
        			if (delete(shell_process, file) == true) done = true;
        		} catch (Exception e) {
        			LogUtilities.show(RootFileUtilities.class, e);
        		} finally {
        			shell_process.disconnect();
        		}
    		}
    	} catch (Exception e) {
			LogUtilities.show(RootFileUtilities.class, e);
    	}
        return done;
    }
    
    public static boolean delete(Context context, String path) {
    	return delete(context, new File(path));
    }

    public static boolean delete(ShellProcess shell_process, String path) {
    	return delete(shell_process, new File(path));
    }
}
