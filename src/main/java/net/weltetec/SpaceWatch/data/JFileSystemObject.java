/*
 * Models the scanned storage tree: one machine node whose children are the file-system roots, with
 * folders and files below them. refreshContents lists a node's entries and keeps earlier folder
 * nodes so that their scanned subtrees survive. It hands each subfolder to an IScheduler, then
 * refreshSize sums sizes, derives shares and sort order, and repeats up the parent chain.
 * createThisMachine must run before any folder is refreshed, because scheduling reads the machine
 * node's isFirstPass flag.
 */
package net.weltetec.SpaceWatch.data;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import net.weltetec.SpaceWatch.interfaces.IScheduler;

/**
 * 
 * Represents either a sub-folder (of the current viewing folder) or a file
 *
 */
public class JFileSystemObject implements Comparable<JFileSystemObject> {
	
	/**
	 * When true, a root's share is its used space relative to the volume's capacity, not relative
	 * to its siblings.
	 */
	public static final boolean DISPLAY_ROOTS_AS_PERCENT_OF_TOTAL_SPACE = true;
	
	public String name = "";
	public File nativeFileOrFolder = null;
	
	public boolean isDirectory = false;
	public boolean isRootDriveOrFolder = false;
	public boolean isThisMachine = false;
	
	public long trueSize = 0;
	
	/**
	 * Size used for layout; refreshSize caps it at 90% of the parent's trueSize so that one child
	 * cannot fill the whole parent.
	 */
	public long displaySize = 0;
	
	public JFileSystemObject parentObject = null;
	public Vector<JFileSystemObject> childObjects = new Vector<JFileSystemObject>();
	
	public double percentOfWhole = 0;
	
	public int nestedLevel = 0;
	
	/**
	 * Read only on the machine node; while it is true, refreshContents schedules no folder at
	 * nestedLevel 5 or deeper.
	 */
	public boolean isFirstPass = false;
	
	public long totalSpace = 0;
	
	private static final int INITIAL_PASS_NESTING_LIMIT = 5;
	
	private static JFileSystemObject m_Instance = null; 
	
	public static void createThisMachine() {
		if (m_Instance == null) {
			m_Instance = new JFileSystemObject();
			m_Instance.name = "This Machine";
			m_Instance.isThisMachine = true;
			m_Instance.isFirstPass = true;
		}
	}
	
	public static JFileSystemObject thisMachine() {
		return m_Instance;
	}
	
	@Override
	public int compareTo(JFileSystemObject otherObject) {
		// Children of folders sort by descending share, largest first; roots under the machine
		// node and parentless nodes sort by name.
		if (this.parentObject != null && !this.parentObject.isThisMachine) {
			return Double.compare(otherObject.percentOfWhole, this.percentOfWhole);
		}
		else {
			return this.name.compareTo(otherObject.name);
		}
	}

	/**
	 * Reads the children's sizes as they already stand. Example: a parent total of 1000 with a
	 * 950-byte child gives 95%, so displaySize becomes 900 and percentOfWhole is then recomputed
	 * as 90.
	 */
	public synchronized void refreshSize() {
		trueSize = 0;
		for (JFileSystemObject object: childObjects) {
			trueSize += object.trueSize;
		}
		if (isRootDriveOrFolder && nativeFileOrFolder != null) {
			totalSpace = nativeFileOrFolder.getTotalSpace();
		}
		else {
			totalSpace = 0;
		}
		for (JFileSystemObject object: childObjects) {
			object.percentOfWhole = (trueSize > 0) ? object.trueSize * 100.0 / trueSize : 0;
			if (object.percentOfWhole > 90) {
				object.displaySize = (long)(90.0 * trueSize / 100.0);
			}
			else {
				object.displaySize = object.trueSize;
			}
		}
		if (DISPLAY_ROOTS_AS_PERCENT_OF_TOTAL_SPACE) {
			for (JFileSystemObject object: childObjects) {
				if (object.isRootDriveOrFolder && object.totalSpace>0) {
					// Used space of the volume; the larger of this and the scanned total is shown,
					// so a partly scanned drive still shows its known usage.
					long sizeToDisplay = object.nativeFileOrFolder.getTotalSpace() - object.nativeFileOrFolder.getFreeSpace();
					long trueSizeToDisplay = Math.max(object.trueSize, sizeToDisplay);
					object.percentOfWhole = trueSizeToDisplay * 100.0 / object.totalSpace;
				}
				else {
					object.percentOfWhole = (trueSize > 0) ? object.displaySize * 100.0 / trueSize : 0;
				}
			}
		}
		Collections.sort(childObjects);
		
		if (parentObject != null) {
			parentObject.refreshSize();
		}
	}

	/**
	 * Rebuilds the machine node's children from the system roots and reuses existing root nodes by
	 * name; it neither sums sizes nor schedules anything.
	 */
	private void refreshDriveList() {
		HashMap<String, JFileSystemObject> prevSubdirs = new HashMap<String, JFileSystemObject>();
		for (JFileSystemObject object: childObjects) {
			if (object.isRootDriveOrFolder) {
				prevSubdirs.put(object.name, object);
			}
		}
		childObjects.removeAllElements();
		File[] roots = File.listRoots();
		if (roots == null) {
			roots = new File[0];
		}
		for (File file: roots) {
			String rootName = file.getName();
			// A root's name can be empty, so its absolute path serves as both label and reuse key.
			if (file.getName().length() == 0) {
				rootName = file.getAbsolutePath();
			}
			JFileSystemObject object = null;
			if (prevSubdirs.containsKey(rootName)) {
				object = prevSubdirs.get(rootName);
			}
			else {
				object = new JFileSystemObject();
				object.name = rootName;
				object.nativeFileOrFolder = file;
				object.isRootDriveOrFolder = true;
				object.totalSpace = file.getTotalSpace();
				object.trueSize = object.totalSpace - file.getFreeSpace();
				object.percentOfWhole = object.trueSize * 100.0 / object.totalSpace;
					
				object.parentObject = this;
			}
			object.nestedLevel = nestedLevel + 1;
			childObjects.add(object);
		}
	}
	
	public void refreshContents(IScheduler scheduler) {
		if (nativeFileOrFolder == null) {
			refreshDriveList();
			return;
		}
		// Folder nodes are carried over by name with their scanned children and sizes; file nodes
		// are rebuilt from the current listing.
		HashMap<String, JFileSystemObject> prevSubdirs = new HashMap<String, JFileSystemObject>();
		for (JFileSystemObject object: childObjects) {
			if (object.isDirectory) {
				prevSubdirs.put(object.name, object);
			}
		}
		childObjects.removeAllElements();
		File[] files = nativeFileOrFolder.listFiles(); 
		if (files == null) {
			files = new File[0];
		}
		int insertIndex = 0;
		for (File file: files) {
			String filename = file.getName();
			if (file.isDirectory() && (filename.equals("..") || filename.equals(".") || file.getAbsolutePath().equals(nativeFileOrFolder.getParent()))) {
				continue;
			} else {
				try {
					File can;
					if (file.getParent() == null) {
						can = file;
					} else {
						File p = file.getParentFile().getCanonicalFile();
						can = new File(p, file.getName());
					}
					// The parent is canonicalised first, so the two forms differ only when the
					// entry itself resolves somewhere else.
					if (!can.getCanonicalFile().equals(can.getAbsoluteFile())) {
						continue;  // reject symbolic links
					}
				} catch (Exception e) {
					continue; // skip entries whose path can't be resolved
				}
			}
			JFileSystemObject object = null;
			if (file.isDirectory() && prevSubdirs.containsKey(file.getName())) {
				object = prevSubdirs.get(file.getName());
			}
			else {
				object = new JFileSystemObject();
				object.name = file.getName();
				object.nativeFileOrFolder = file;
				object.isDirectory = file.isDirectory();
				object.isRootDriveOrFolder = file.getParentFile() == null;
				// Folders start at zero and gain size only when their own scan reports back
				// through refreshSize.
				object.trueSize = file.isDirectory()? 0: file.length();
			}
			object.parentObject = this;
			object.nestedLevel = nestedLevel + 1;
			
			childObjects.add(object);
			
			//during the first pass, only schedule folders above the initial nesting limit
			boolean scheduleNestedLevels = !JFileSystemObject.thisMachine().isFirstPass || object.nestedLevel < INITIAL_PASS_NESTING_LIMIT;
			if (object.isDirectory && scheduler != null && scheduleNestedLevels) {
				scheduler.scheduleForRefresh(object, insertIndex++);
			}
		}
		refreshSize();		
	}

	/**
	 * True for the node itself or for any node reached by following parentObject links upward from
	 * otherFolder.
	 */
	public boolean isAncestorOf(JFileSystemObject otherFolder) {
		
		if (this == otherFolder) {
			return true;
		}
		JFileSystemObject parentFolder = otherFolder.parentObject;
		while (parentFolder != null) {
			if (this == parentFolder) {
				return true;
			}
			else {
				parentFolder = parentFolder.parentObject;
			}
		}
		return false;
	}
	
}
