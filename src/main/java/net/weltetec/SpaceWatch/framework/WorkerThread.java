package net.weltetec.SpaceWatch.framework;

import net.weltetec.SpaceWatch.data.JFileSystemObject;
import net.weltetec.SpaceWatch.interfaces.IScheduler;

/**
 * Background thread that keeps the UI responsive on storage devices with many
 * files, instead of doing the scanning in the event dispatch thread.
 * 
 * This class runs in a loop, taking whatever is set in the
 * "folderToRefresh" member variable and filling in its contents.
 * 
 * Child folders found during a refresh are passed to the scheduler
 * so they can be queued for scanning.
 *
 */
public class WorkerThread extends Thread {

	public boolean terminate = false;
	public JFileSystemObject folderToRefresh = null;
	public IScheduler scheduler = null;
	public boolean isBusy = false;
	
	public WorkerThread(IScheduler _scheduler) {
		super();
		folderToRefresh = null;
		scheduler = _scheduler;
	}

	@Override
	public void run() {
		// Loops and polls without sleeping. A folder is picked up when set by setFolderToRefresh.
		super.run();
		
		while (!terminate) {
			JFileSystemObject folder = getFolderToRefresh();
			if (folder != null) {
				isBusy = true;
				folder.refreshContents(scheduler);
				// The folder is cleared and isBusy is reset before the callback. The scheduler may
				// then hand over the next folder from inside onRefreshComplete.
				setFolderToRefresh(null);
				isBusy = false;
				
				// Runs on this worker thread, not the event dispatch thread.
				scheduler.onRefreshComplete(folder);
 			}
		}
	}
	
	public synchronized JFileSystemObject getFolderToRefresh() {
		return folderToRefresh;
	}
	
	public synchronized void setFolderToRefresh(JFileSystemObject folder) {
		folderToRefresh = folder;
	}
}
