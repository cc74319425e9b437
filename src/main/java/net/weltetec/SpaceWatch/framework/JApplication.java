/*
 * Starts the program: creates the machine node, opens the main window, then shows that node, which
 * queues it to be scanned first.
 */
package net.weltetec.SpaceWatch.framework;

import net.weltetec.SpaceWatch.data.JFileSystemObject;
import net.weltetec.SpaceWatch.ui.JAppFrame;

/**
 * 
 * App entrypoint 
 *
 */
public class JApplication {
	
	public static final String APP_NAME = "Space Watch";
	public static final float APP_VERSION = 1.0f;
	public static final String APP_AUTHOR = "Sample Studio";
		
	public static void main(String[] args) {
		
		// Must come before JAppFrame.create, whose constructor scans the machine node.
		JFileSystemObject.createThisMachine();
		
		String caption = APP_NAME + " v" + APP_VERSION + " by " + APP_AUTHOR;
		JAppFrame.create(caption);
		
		JFileSystemObject thisMachine = JFileSystemObject.thisMachine();
		JAppFrame.instance().setFolderToDisplay(thisMachine);
	}

}
