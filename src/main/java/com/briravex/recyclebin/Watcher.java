/*
 * Watches chosen folder trees and keeps every matching file open through a native descriptor, so
 * that a file's contents can still be copied out after it is deleted. The public watch resets all
 * state, then walks each root, giving each folder a live FileObserver and opening each file, up to
 * a limit taken from the process's open-file limit. Observer events add new entries or pass
 * deletions to onFileDeleted, which asks the listener for a target path and queues the descriptor.
 * A single FilePreserver task drains that queue, copies the content, and then closes the
 * descriptor. The maps, flags and limit are static and guarded by iSynchronizationObject, while
 * the queue is guarded by its own list.
 */
package com.briravex.recyclebin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Watcher {
	private static final boolean DETAILED_LOG = true;
	private static final long SIZEOF_MB = 1024 * 1024;
	/**
	 * Descriptors kept back for the application itself. They are subtracted from the native
	 * open-file limit, so a limit of 1024 leaves 864 watchable files.
	 */
	private static final int APPLICATION_NEEDED_FILES_COUNT = 160;
	
	public static interface OnWatcherEventListener {
		public void onWatcherStarted(boolean iAllFilesCouldBeWatched);
		public void onWatchForNewFile(String iPathname, boolean iCorrectlyWatched);
		/**
		 * Returns the path the content should be copied to, or null to skip preservation, in which
		 * case the descriptor is closed at once.
		 */
		public String onFileDeletionStarted(String iPathname);
		public void onFileDeletionEnded(String iOldPathname, String iNewPathname, boolean iSuccessful);
		/**
		 * Returns true to go on copying a file over the size threshold. iFirstRequest is true only
		 * for the first such file in one FilePreserver run.
		 */
		public boolean onFileSizePreservationNeedsConfirmation(String iPathname, long iSize, boolean iFirstRequest);
	}
	
	/**
	 * Its descriptor is the only handle that keeps a deleted file's content readable, so closing
	 * it gives that content up.
	 */
	private class WatchedFile {
		public final int iFileDescriptor;
		
		WatchedFile(int iFileDescriptor) {
			super();
			this.iFileDescriptor = iFileDescriptor;
		}
		
		public void stopWatching() {
			closeFile(iFileDescriptor);
		}
	}
	
	/**
	 * Starts watching in its constructor. Events that arrive before the folder is stored in the
	 * map wait on iSynchronizationObject, because every caller of watch holds that lock.
	 */
	private class WatchedFolder extends FileObserver {
		private final String iPathname;

		public WatchedFolder(String iPathname) {
			super(iPathname);
			this.iPathname = iPathname;
			startWatching();
		}
		
		private void onWatchForNewFile(String iPathname) {
			// Watches the new entry and, for a folder, its whole subtree. A failure clears
			// iWatchingForAll, which then stays false until the public watch runs again.
			boolean iCorrectlyWatched = watch(iPathname, DETAILED_LOG);
			iWatchingForAll = iWatchingForAll & iCorrectlyWatched;
			iListener.onWatchForNewFile(iPathname, iCorrectlyWatched);
			LogUtilities.show(this, String.format(iCorrectlyWatched ? "Watch structures restarted (watching for %d files)" : "Watch structures partially restarted (watching for %d files)", iWatchedFiles.size()));
		}
		
		// Media files inside folders holding a .nomedia file are skipped unless the user settings allow them
		private boolean iswatchableFileByExtension(String iPathname) {
			// With the preference off, the parents are walked upward until a .nomedia is found.
			// For example, /a/b/x.jpg with /a/.nomedia present gives false, while /a/b/x.txt gives
			// true.
			if (!ApplicationPreferences.getBoolean(iContext, ApplicationPreferences.WATCH_FOR_MEDIA_IN_NOMEDIA_FOLDERS_KEY, ApplicationPreferences.WATCH_FOR_MEDIA_IN_NOMEDIA_FOLDERS_DEFAULT)) {
				String iExtension = FileUtilities.getFileExtension(iPathname).toLowerCase();
				if (iExtension.length() == 0) return true;
				File iFile = new File(iPathname).getParentFile();
				while (iFile != null) {
					if ((new File(iFile, ".nomedia")).exists()) {
						if (ApplicationPreferences.IMAGE_FILE_EXTENSIONS.contains(iExtension)) return false;
						if (ApplicationPreferences.VIDEO_FILE_EXTENSIONS.contains(iExtension)) return false;
						if (ApplicationPreferences.AUDIO_FILE_EXTENSIONS.contains(iExtension)) return false;
						return true;
					}
					iFile = iFile.getParentFile();
				}
				return true;
			}
			return true;
		}
		
		private boolean iswatchableFileBySize(long iFileSize) {
			// The limit is the preference value times its multiplier, and zero or less means no
			// limit. With a product of 5,000,000, a file of exactly 5,000,000 bytes is refused,
			// since the test is strict.
			long iMaximumExpectedFileSize = ApplicationPreferences.getInteger(iContext, ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY, ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_DEFAULT) * ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_MULTIPLIER;
			if (iMaximumExpectedFileSize <= 0) return true;
			if (iFileSize < iMaximumExpectedFileSize) return true;
			return false;
		}
		
		private void onFileDeleted(String iPathname, int iEvent) {
			boolean iWatchObject = false;
			LogUtilities.show(this, String.format("Background service has detected the deletion of %s", iPathname));
			// Taking the entry out first means this method now owns the descriptor: it either goes
			// into the queue or is closed below.
			WatchedFile iWatchedFile = iWatchedFiles.remove(iPathname);
			// A folder that is deleted or moved away stops being watched, with the folders under
			// it, so a folder made again at its path is watched anew.
			for (String iFolder : new ArrayList<String>(iWatchedFolders.keySet()))
				if (FileUtilities.isSuccessor(iFolder, iPathname)) iWatchedFolders.remove(iFolder).stopWatching();
			// The key set is copied before the loop, so that folders can be removed while
			// iterating.
			if (iWatchedFile != null) {
				if (isWatchableFileOperation(iEvent) == true) {
					if (iswatchableFileByExtension(iPathname) == true) {
						// The size comes from the descriptor, because the path no longer exists.
						if (iswatchableFileBySize(getFileSize(iWatchedFile.iFileDescriptor)) == true) {
							String iNewPathPlusName = iListener.onFileDeletionStarted(iPathname);
							if (iNewPathPlusName != null) {
								iWatchObject = true;
								boolean iTaskStarted = false;
								// The task is created and the item added under the same lock the
								// task uses for its empty check. So either a running task picks
								// the item up, or a new task is started here.
								synchronized(iPreservedFiles) {
									if (iFilePreserver == null) {
										iTaskStarted = true;
										iFilePreserver = new FilePreserver();
									}
									iPreservedFiles.add(new PreservedFile(iWatchedFile, iPathname, iNewPathPlusName));
									// Only a newly created task is executed, so at most one
									// preserver runs at a time.
									if (iTaskStarted) AsyncTaskUtilities.execute(iFilePreserver);
								}
							}
						} else {
							LogUtilities.show(this, "File size exceeds the limits specified by the user settings");
					    }
					} else {
						LogUtilities.show(this, "File is in a folder that contains a .nomedia file");
				    }
				} else {
					LogUtilities.show(this, "File can't be preserved due to the delete operation");
				}
				// The descriptor is kept open only while a preservation is pending
				if (iWatchObject == false) iWatchedFile.stopWatching();
			} else LogUtilities.show(this, "File isn't monitorized to prevent deletion events");
		}
		
		@Override
		public void onEvent(int iEvent, String iFileName) {
			// iWatching being false drops events that arrive after unwatch.
			synchronized(iSynchronizationObject) {
				if (iWatching) {
					// New entries get watched; entries leaving the folder are handled as deletions
					switch(iEvent & FileObserver.ALL_EVENTS) {
					case FileObserver.CREATE:
					case FileObserver.MOVED_TO:
						// The path is built as folder plus name, the same form as the keys stored
						// by watch for children of this folder.
						onWatchForNewFile(String.format("%s/%s", iPathname, iFileName));
						break;
					case FileObserver.MOVED_FROM:
					case FileObserver.DELETE:
						onFileDeleted(String.format("%s/%s", iPathname, iFileName), iEvent);
						break;
				} }
			}
		}
		
		private boolean isWatchableFileOperation(int iEvent) {
			return true;
		}
	}
	
	/**
	 * Pairs a queued descriptor with the deleted path and the target path. FilePreserver closes
	 * the descriptor once the item is handled.
	 */
	private class PreservedFile {
		public final WatchedFile iWatchedFile;
		public final String iOldPathPlusName;
		public final String iNewPathPlusName;
		
		PreservedFile(WatchedFile iWatchedFile, String iOldPathPlusName, String iNewPathPlusName) {
			this.iWatchedFile = iWatchedFile;
			this.iOldPathPlusName = iOldPathPlusName;
			this.iNewPathPlusName = iNewPathPlusName;
		}
	}
	
	// Copies the contents of deleted files, still reachable through their open descriptors, to their new location
	private class FilePreserver extends AsyncTask<Void, Void, Void> {

		/**
		 * Kept per task instance, so each new run asks again with iFirstRequest true.
		 */
		private boolean iFileSizeWarningShowed = false;
		
		/**
		 * Probes whether the target is writable by creating and deleting an empty file; any file
		 * already at that path is deleted first. An exception from these calls gives false.
		 */
		private boolean canCreate(File iFile) {
			try {
				iFile.delete();
				iFile.createNewFile();
				iFile.delete();
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}
		
		@Override
		protected Void doInBackground(Void... iParameters) {
			boolean iLoop = true;
			while (iLoop == true) {
				PreservedFile iTmpPreservedFile = null;
				synchronized(iPreservedFiles) {
					if (iPreservedFiles.isEmpty() == true) {
						iFilePreserver = null;
						iLoop = false;
					} else iTmpPreservedFile = iPreservedFiles.remove(0);
				}
				if (iTmpPreservedFile != null) {
					boolean iSkip = false;
					boolean iSuccess = false;
					long iSize = getFileSize(iTmpPreservedFile.iWatchedFile.iFileDescriptor);
					LogUtilities.show(this, String.format("Starting file preservation from %s to %s (size is %d bytes)", iTmpPreservedFile.iOldPathPlusName, iTmpPreservedFile.iNewPathPlusName, iSize));
					// The threshold is the constant in megabytes times 1,048,576. A value of 100
					// gives 104,857,600 bytes, and a file of exactly that size asks for
					// confirmation.
					if (iSize >= (ApplicationPreferences.MAX_AUTOMATICALLY_RECYCLED_FILES_SIZE_IN_MB * SIZEOF_MB)) {
						// A refusal skips the copy. The listener is still told, with failure, and
						// the descriptor is still closed.
						if (!iListener.onFileSizePreservationNeedsConfirmation(iTmpPreservedFile.iOldPathPlusName, iSize, !iFileSizeWarningShowed)) {
							LogUtilities.show(this, String.format("File preservation cancelled due their size (%d bytes)", iSize));
							iSkip = true;
						}
						iFileSizeWarningShowed = true;
					}
					if (!iSkip) {
						String iPathPlusName = iTmpPreservedFile.iNewPathPlusName;
						(new File(iTmpPreservedFile.iNewPathPlusName)).getParentFile().mkdirs();
						if (!canCreate(new File(iPathPlusName))) {
							LogUtilities.show(this, String.format("Can't create file at %s using normal methods", iPathPlusName));
							// With the external storage unavailable there is no tmp folder, and the copy
							// goes to the target as it is.
							File iTmpDir = iContext.getExternalFilesDir("tmp");
							if (iTmpDir != null) iTmpDir.mkdirs();
							if ((iTmpDir != null) && iTmpDir.exists()) {
								// The copy keeps the target's file name inside the application's
								// external tmp folder.
								iPathPlusName = (new File(iTmpDir, (new File(iPathPlusName)).getName())).getPath();
								LogUtilities.show(this, String.format("File pathname changed to %s", iPathPlusName));
						} }
						// The native copy returns a negative value on failure; otherwise the value
						// is logged as the number of bytes copied.
						int iResult = copyFile(iTmpPreservedFile.iWatchedFile.iFileDescriptor, iPathPlusName);
						iSuccess = iResult >= 0;
						if (iSuccess && !iPathPlusName.equals(iTmpPreservedFile.iNewPathPlusName)) {
							// A copy made in the tmp folder is moved to the real target through
							// the root shell, which connects on first use.
							iSuccess &= RootFileUtilities.move(getShellProcess(), iPathPlusName, iTmpPreservedFile.iNewPathPlusName);
						}
						LogUtilities.show(this, String.format(iSuccess ? "File has been preserved (%d bytes)" : "File can't be preserved", iResult));
					}
					iListener.onFileDeletionEnded(iTmpPreservedFile.iOldPathPlusName, iTmpPreservedFile.iNewPathPlusName, iSuccess);
					// Closed after the listener is told, whatever the outcome, which releases the
					// deleted content.
					iTmpPreservedFile.iWatchedFile.stopWatching();
				}
			}
			return null;
		}
		
	}
	
	private static final Object iSynchronizationObject = new Object();
	/**
	 * Keyed by canonical path. Being static, these maps are shared by every Watcher instance.
	 */
	private static final Map<String,WatchedFolder> iWatchedFolders = new HashMap<String,WatchedFolder>();
	private static final Map<String,WatchedFile> iWatchedFiles = new HashMap<String,WatchedFile>();
	private static boolean iWatching = false;
	/**
	 * True only when the last start, and every later new entry, was watched without hitting the
	 * limit or an open failure.
	 */
	private static boolean iWatchingForAll = false;
	/**
	 * Set in the constructor from the native limit minus the reserve.
	 */
	private static int iMaxWatchedFiles;
	private final Context iContext;
	private final OnWatcherEventListener iListener;
	private boolean iWatchForHiddenFiles;
	private List<String> iWatchedExtensions = new ArrayList<String>();
	private List<String> iUnwatchedFolders = new ArrayList<String>();
	/**
	 * Non-null only while a preservation task is running; guarded by iPreservedFiles.
	 */
	private FilePreserver iFilePreserver = null;
	private List<PreservedFile> iPreservedFiles = new ArrayList<PreservedFile>();
	private ShellProcess iShellProcess;
	
	/**
	 * The native library must be loaded before getMaxOpeneableFiles is called. The root shell is
	 * created here but only connects when a move needs it.
	 */
	Watcher(Context iContext, OnWatcherEventListener iListener) {
		super();
		System.loadLibrary("Watch");
		iShellProcess = new ShellProcess(iContext, ShellProcess.RootMode.ROOT_REQUIRED);
		iMaxWatchedFiles = getMaxOpeneableFiles() - APPLICATION_NEEDED_FILES_COUNT;
		LogUtilities.show(this, String.format("Max number of watchable files is %d", iMaxWatchedFiles));
		this.iContext = iContext;
		this.iListener = iListener;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Because the maps are static, this stops the watches shared by all instances.
		unwatch();
		super.finalize();
	}
	
	private ShellProcess getShellProcess() {
		if (iShellProcess.isConnected() == false) iShellProcess.connect();
		return iShellProcess;
	}
	
	/**
	 * Returns false only when the file limit is reached or a file can't be opened, which stops the
	 * walk. Every skipped entry returns true so that the walk goes on.
	 */
	private boolean watch(String iPathName, boolean iVerbose) {
		File iFileName = FileUtilities.getCanonicalFile(iPathName);
		if (iFileName != null) {
			if (iVerbose == DETAILED_LOG) LogUtilities.show(this, String.format("Trying to watch for %s", iPathName));
			if (iFileName.exists() == false) {
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to don't exists");
				return true;
			}
			if (FileUtilities.isSymLink(iPathName) == true) {
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to is a symbolic link");
				return true;
			}
			if ((iWatchForHiddenFiles == false) && (iFileName.isHidden())) {
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to is a hidden file (user settings)");
				return true;
			}
			if (iFileName.getName().equals(".nomedia")) {
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to .nomedia files aren't watched");
				return true;
			}
			if (iFileName.isDirectory()) {
				// Folders are matched by canonical path, so a folder reached twice through
				// different paths is watched once.
				if (iWatchedFolders.containsKey(iFileName.getPath())) {
					if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "Folder bypassed due to already in the watched folders list");
					return true;
				}
				if (iUnwatchedFolders != null) {
					for(String iUnwatchedFolder : iUnwatchedFolders)
						if (FileUtilities.isSuccessor(iFileName.getPath(), iUnwatchedFolder)) {
							if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "Folder bypassed due to is in the unwatched folders list");
							return true;
					}
				}
				// The folder's observer is stored before its children are scanned, so entries
				// created during the scan are reported.
				iWatchedFolders.put(iFileName.getPath(), new WatchedFolder(iFileName.getPath()));
				File[] iFiles = iFileName.listFiles();
				if (iFiles != null)
					for(File iFile : iFiles)
						if (watch(iFile.getPath(), iVerbose) == false) return false;
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, String.format("Watching for folder %s", iPathName));
			} else if (iFileName.isFile()) {
				if (iWatchedFiles.containsKey(iFileName.getPath())) {
					if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to already in the watched files list");
					return true;
				}
				boolean iWatchable = true;
				if (iWatchedExtensions != null) {
					// A "*" entry matches any file, and an empty list matches none, so then no
					// files are opened.
					iWatchable = false;
					String iExtension = FileUtilities.getFileExtension(iFileName.getName()).toLowerCase();
					for(String iWatchedExtension : iWatchedExtensions)
						if (iWatchedExtension.equals("*") ||
							(iExtension.compareToIgnoreCase(iWatchedExtension) == 0)) {
							iWatchable = true;
							break;
				} }
				if (iWatchable == true) {
					// Reaching the limit ends the walk with false instead of skipping just this
					// file.
					if (iWatchedFiles.size() == iMaxWatchedFiles) {
						if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to the maximum number of watchable files is reached");
						return false;
					}
					// Keeping the file open lets its contents be recovered after deletion
					int iFileDescriptor = openFile(iFileName.getPath());
					// The native open returns -1 on failure.
					if (iFileDescriptor == -1) {
						if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to the file can't be opened");
						return false;
					}
					iWatchedFiles.put(iFileName.getPath(), new WatchedFile(iFileDescriptor));
				} else if (iVerbose == DETAILED_LOG) LogUtilities.show(this, "File bypassed due to their extension isn't in the watchable extensions list (user settings)");
				if (iVerbose == DETAILED_LOG) LogUtilities.show(this, String.format("Watching for file %s", iPathName));
			}
		}
		return true;
	}
	
	/**
	 * Clears the old state, copies the options, and walks each root in order, stopping at the
	 * first root that fails. If nothing was watched at all, it unwatches and returns false; a
	 * partial start still returns true, with iWatchingForAll false.
	 */
	public boolean watch(List<String> iPathsNames, List<String> iWatchedExtensions, List<String> iUnwatchedFolders, boolean iWatchForHiddenFiles) {
		synchronized(iSynchronizationObject) {
			LogUtilities.show(this, "Starting watch structures");
			unwatch();
			ListUtilities.copy(this.iWatchedExtensions, iWatchedExtensions);
			ListUtilities.copy(this.iUnwatchedFolders, iUnwatchedFolders);
			this.iWatchForHiddenFiles = iWatchForHiddenFiles;
			boolean iSuccess = true;
			for(String iPathName : iPathsNames) {
				if (watch(iPathName, DETAILED_LOG) == false) {
					iSuccess = false;
					if (iWatchedFiles.size() == 0) {
						unwatch();
						LogUtilities.show(this, "Can't start watch structures");
						return false;
					}
					break;
			} }
			LogUtilities.show(this, String.format(iSuccess ? "Watch structures started (watching for %d files)" : "Watch structures partially started (watching for %d files)", iWatchedFiles.size()));
			iWatching = true;
			iWatchingForAll = iSuccess;
			iListener.onWatcherStarted(iWatchingForAll);
			return true;
		}
	}
	
	/**
	 * Closes the observers and the descriptors still in the maps. Descriptors already queued for
	 * preservation were taken out of the map and are left to FilePreserver.
	 */
	public void unwatch() {
		synchronized(iSynchronizationObject) {
			LogUtilities.show(this, "Destroying watch structures");
			for (WatchedFolder iWatchedFolder : iWatchedFolders.values()) iWatchedFolder.stopWatching();
			iWatchedFolders.clear();
			for (WatchedFile iWatchedFile : iWatchedFiles.values()) iWatchedFile.stopWatching();
			iWatchedFiles.clear();
			iWatchedExtensions.clear();
			iUnwatchedFolders.clear();
			iWatching = false;
	}	}
	
	public static boolean isWatching() {
		return iWatching;
	}
	
	/**
	 * Drops a single file, matched by canonical path, and closes its descriptor; a path that is
	 * not watched is ignored.
	 */
	public static void unwatchFile(File iFile) {
		synchronized(iSynchronizationObject) {
			if ((iFile = FileUtilities.getCanonicalFile(iFile.getPath())) != null) {
				WatchedFile iWatchedFile = iWatchedFiles.remove(iFile.getPath());
				if (iWatchedFile != null) iWatchedFile.stopWatching();
	}	}	}
	
	/**
	 * Returns watching flag, limit, watched-file count and all-watched flag in that order, with 1
	 * for true and 0 for false.
	 */
	public static int[] getWatchNumbers() {
		synchronized(iSynchronizationObject) {
			if (iMaxWatchedFiles == -1) iMaxWatchedFiles = getMaxOpeneableFiles() - APPLICATION_NEEDED_FILES_COUNT;
			return new int[] { iWatching?1:0, iMaxWatchedFiles, iWatchedFiles.size(), iWatchingForAll?1:0 }; 
	}	}
	
	/**
	 * Returns a descriptor that the native copy, size and close calls take.
	 */
	private native int openFile(String iPathName);
	private native int copyFile(int iFileDescriptor, String iPathName);
	private native void closeFile(int iFileDescriptor);
	private native long getFileSize(int iFileDescriptor);
	private static native int getMaxOpeneableFiles();
}
