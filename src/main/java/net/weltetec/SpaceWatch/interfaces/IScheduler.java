package net.weltetec.SpaceWatch.interfaces;

import net.weltetec.SpaceWatch.data.JFileSystemObject;

/**
 * 
 * Interface for queueing folders to scan
 *
 */
public interface IScheduler {
	/**
	 * Adds a folder to the end of the refresh queue.
	 * 
	 * @param folder the folder to scan
	 */
	void scheduleForRefresh(JFileSystemObject folder);

	/**
	 * Inserts a folder into the refresh queue at the given position.
	 * 
	 * @param folder the folder to scan
	 * @param insertIndex position to insert into the queue
	 */
	void scheduleForRefresh(JFileSystemObject folder, int insertIndex);

	
	/**
	 * Called once a folder has been refreshed
	 * 
	 * @param folder folder that refreshed 
	 */
	void onRefreshComplete(JFileSystemObject folder);


}
