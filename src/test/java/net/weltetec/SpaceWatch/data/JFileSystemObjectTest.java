/*
 * Checks how JFileSystemObject reads a real folder built in a temporary directory. It covers the
 * sizes and shares of children, a drive's share of capacity, what a second read keeps or rebuilds,
 * which child folders go to a scheduler, and ancestry. Each test makes files of exact lengths,
 * wraps the root with folderNode, calls refreshContents and inspects the resulting nodes by name.
 * The machine node is static and shared by all tests.
 */
package net.weltetec.SpaceWatch.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.weltetec.SpaceWatch.interfaces.IScheduler;

public class JFileSystemObjectTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void createMachine() {
		// Runs once per class so thisMachine() has a node, whose isFirstPass flag the scheduling
		// test reads and changes.
		JFileSystemObject.createThisMachine();
	}

	public static void makeFile(File file, long length) throws Exception {
		// setLength gives the file exactly the requested size without writing content, so the
		// expected sizes below are exact byte counts.
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(length);
		}
	}

	public static JFileSystemObject folderNode(File folder) {
		// Only the name, the native folder and the directory flag are set; every other field keeps
		// the node's default.
		JFileSystemObject node = new JFileSystemObject();
		node.name = folder.getName();
		node.nativeFileOrFolder = folder;
		node.isDirectory = true;
		return node;
	}

	static JFileSystemObject child(JFileSystemObject node, String name) {
		for (JFileSystemObject object: node.childObjects) {
			if (object.name.equals(name)) {
				return object;
			}
		}
		throw new AssertionError("no child " + name);
	}

	@Test
	public void largeChildIsDrawnAtNinetyPercent() throws Exception {
		makeFile(temp.newFile("small"), 50);
		makeFile(temp.newFile("large"), 950);
		JFileSystemObject node = folderNode(temp.getRoot());
		node.refreshContents(null);

		// Index 0 is expected to hold the largest child. With 50 + 950 = 1000 bytes, the large
		// file keeps its true size but is drawn at 900, which is 90% of the total, while the small
		// one is 50/1000 = 5%.
		JFileSystemObject large = node.childObjects.get(0);
		assertEquals("large", large.name);
		assertEquals(950, large.trueSize);
		assertEquals(900, large.displaySize);
		assertEquals(90.0, large.percentOfWhole, 1e-9);
		assertEquals(5.0, child(node, "small").percentOfWhole, 1e-9);
	}

	@Test
	public void driveShareIsUsedPartOfCapacity() throws Exception {
		makeFile(temp.newFile("file"), 1000);
		File folder = temp.getRoot();
		JFileSystemObject parent = new JFileSystemObject();
		JFileSystemObject drive = folderNode(folder);
		// Flagged as a root rather than a directory and given a parent, so the expected share
		// comes from the volume's used space over its total, not from the folder's contents.
		drive.isDirectory = false;
		drive.isRootDriveOrFolder = true;
		drive.parentObject = parent;
		parent.childObjects.add(drive);
		drive.refreshContents(null);

		long used = folder.getTotalSpace() - folder.getFreeSpace();
		assertEquals(folder.getTotalSpace(), drive.totalSpace);
		// At least the 1000-byte file counts as used; the 0.1 tolerance allows free space to move
		// between the node's reading and the test's.
		assertEquals(Math.max(1000, used) * 100.0 / folder.getTotalSpace(), drive.percentOfWhole, 0.1);
	}

	@Test
	public void rereadKeepsFoldersAndRebuildsFiles() throws Exception {
		File sub = temp.newFolder("sub");
		makeFile(new File(sub, "inner"), 200);
		File file = temp.newFile("file");
		makeFile(file, 100);
		JFileSystemObject node = folderNode(temp.getRoot());
		node.refreshContents(null);
		JFileSystemObject subNode = child(node, "sub");
		subNode.refreshContents(null);
		JFileSystemObject fileNode = child(node, "file");
		assertEquals(300, node.trueSize);

		// Between reads the file grows to 400 bytes: the sub-folder node must survive with its
		// contents, while the file node is replaced and the total becomes 200 + 400 = 600.
		makeFile(file, 400);
		node.refreshContents(null);
		assertSame(subNode, child(node, "sub"));
		assertEquals(200, subNode.trueSize);
		assertEquals("inner", subNode.childObjects.firstElement().name);
		assertNotSame(fileNode, child(node, "file"));
		assertEquals(400, child(node, "file").trueSize);
		assertEquals(600, node.trueSize);
	}

	@Test
	public void childFoldersAreScheduledInOrderUpToTheFirstPassLimit() throws Exception {
		temp.newFolder("a");
		temp.newFolder("b");
		temp.newFolder("c");
		temp.newFile("file");
		Vector<JFileSystemObject> folders = new Vector<JFileSystemObject>();
		Vector<Integer> indexes = new Vector<Integer>();
		IScheduler scheduler = new IScheduler() {
			public void scheduleForRefresh(JFileSystemObject folder) {
				scheduleForRefresh(folder, -1);
			}
			public void scheduleForRefresh(JFileSystemObject folder, int insertIndex) {
				folders.add(folder);
				indexes.add(insertIndex);
			}
			public void onRefreshComplete(JFileSystemObject folder) {
			}
		};
		JFileSystemObject node = folderNode(temp.getRoot());
		// At level 3 each of the three folders is expected at insert positions 0, 1, 2 with level
		// 4; the plain file is never scheduled.
		node.nestedLevel = 3;
		node.refreshContents(scheduler);
		assertEquals(Arrays.asList(0, 1, 2), indexes);
		for (JFileSystemObject folder: folders) {
			assertTrue(folder.isDirectory);
			assertEquals(4, folder.nestedLevel);
		}

		folders.clear();
		indexes.clear();
		// At level 4 the first pass schedules nothing; once isFirstPass is off, the same node
		// schedules all three again.
		node.nestedLevel = 4;
		node.refreshContents(scheduler);
		assertTrue(indexes.isEmpty());

		JFileSystemObject.thisMachine().isFirstPass = false;
		try {
			node.refreshContents(scheduler);
			assertEquals(Arrays.asList(0, 1, 2), indexes);
		}
		finally {
			// Restored in finally because the machine node is static and other tests rely on the
			// first pass being on.
			JFileSystemObject.thisMachine().isFirstPass = true;
		}
	}

	@Test
	public void ancestorsIncludeTheFolderItself() throws Exception {
		temp.newFolder("sub", "deeper");
		temp.newFolder("other");
		JFileSystemObject node = folderNode(temp.getRoot());
		node.refreshContents(null);
		JFileSystemObject sub = child(node, "sub");
		sub.refreshContents(null);
		JFileSystemObject deeper = child(sub, "deeper");

		// A node counts as its own ancestor, and ancestry runs only downward, never across
		// siblings.
		assertTrue(node.isAncestorOf(node));
		assertTrue(node.isAncestorOf(deeper));
		assertFalse(deeper.isAncestorOf(node));
		assertFalse(child(node, "other").isAncestorOf(deeper));
	}
}
