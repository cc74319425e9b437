/*
 * Drives the whole program through its Swing window. main starts it once for the class; the tests
 * then read the content pane's BorderLayout parts, paint the centre breakdown view into an image,
 * synthesize clicks on it and read the north details label. Every Swing access goes through
 * invokeAndWait, so it runs on the event thread and finishes before the test checks the result.
 */
package net.weltetec.SpaceWatch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import net.weltetec.SpaceWatch.data.JFileSystemObject;
import net.weltetec.SpaceWatch.data.JFileSystemObjectTest;
import net.weltetec.SpaceWatch.framework.JApplication;

// The start test reads the window as main left it; the click test comes back to it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JAppFrameTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() {
		JApplication.main(new String[0]);
	}

	static Component part(String where) {
		// The frame is a singleton, and its content pane is expected to use BorderLayout; the cast
		// fails otherwise.
		BorderLayout layout = (BorderLayout) JAppFrame.instance().getContentPane().getLayout();
		return layout.getLayoutComponent(where);
	}

	static JBreakdownView view() {
		return (JBreakdownView) part(BorderLayout.CENTER);
	}

	/**
	 * Paints the view as the window does, which also lays out its clickable labels. A paint that
	 * meets the worker rebuilding the shown folder's children fails, and is tried again.
	 */
	static BufferedImage paint() throws Exception {
		JBreakdownView view = view();
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		// At most three attempts, 50 ms apart; on the third failure the InvocationTargetException,
		// which wraps what paint threw, propagates.
		for (int attempt = 1; ; attempt++) {
			try {
				SwingUtilities.invokeAndWait(() -> view.paint(image.getGraphics()));
				return image;
			}
			catch (InvocationTargetException e) {
				if (attempt == 3) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	static void click(int x, int y, int button) throws Exception {
		JBreakdownView view = view();
		// A single-click MOUSE_CLICKED with no modifiers, dispatched straight to the view on the
		// event thread and awaited, so the view's handler has run before the caller checks the
		// shown folder.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, y, 1, false, button)));
	}

	static String details() throws Exception {
		AtomicReference<String> text = new AtomicReference<String>();
		// The label text is read on the event thread and carried back through the AtomicReference.
		SwingUtilities.invokeAndWait(() -> text.set(((JLabel) part(BorderLayout.NORTH)).getText()));
		return text.get();
	}

	/** Shows a folder node as the program makes one, and waits until the worker has sized it. */
	static JFileSystemObject showAndScan(File folder, long expectedSize) throws Exception {
		JFileSystemObject node = JFileSystemObjectTest.folderNode(folder);
		JAppFrame.instance().setFolderToDisplay(node);
		long deadline = System.currentTimeMillis() + 60000;
		// Polls every 20 ms for up to 60 seconds; if the worker never reaches the size, the
		// assertion after the loop reports the last one seen.
		while (node.trueSize != expectedSize && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(expectedSize, node.trueSize);
		return node;
	}

	@Test
	public void startShowsOneBarPerDrive() throws Exception {
		assertEquals("Space Watch v1.0 by Sample Studio", JAppFrame.instance().getTitle());
		JFileSystemObject machine = JFileSystemObject.thisMachine();
		assertSame(machine, view().getFolderToDisplay());
		assertTrue(details().startsWith("Breakdown of This Device "));

		Vector<String> roots = new Vector<String>();
		for (File root: File.listRoots()) {
			roots.add(root.getAbsolutePath());
		}
		Vector<String> drives = new Vector<String>();
		for (JFileSystemObject drive: machine.childObjects) {
			drives.add(drive.nativeFileOrFolder.getAbsolutePath());
		}
		// One drive node per file-system root is expected, in File.listRoots() order.
		assertEquals(roots, drives);

		BufferedImage image = paint();
		// Each drive gets an equal horizontal stripe: with a 600-pixel image and 3 drives, the
		// middle column is checked at y = 0, 200 and 400.
		int stripeHeight = image.getHeight() / drives.size();
		for (int index = 0; index < drives.size(); index++) {
			assertEquals("bar " + index, Color.BLACK.getRGB(), image.getRGB(image.getWidth() / 2, index * stripeHeight));
		}
	}

	@Test
	public void clickDigsIntoDriveAndUpGoesBack() throws Exception {
		JFileSystemObject machine = JFileSystemObject.thisMachine();
		JAppFrame.instance().setFolderToDisplay(machine);
		JFileSystemObject drive = machine.childObjects.firstElement();
		int stripeHeight = view().getHeight() / machine.childObjects.size();

		paint();
		// Here x = 8, halfway down the first stripe, is expected to hit the first drive's bar.
		click(8, stripeHeight / 2, MouseEvent.BUTTON1);
		assertSame(drive, view().getFolderToDisplay());
		assertTrue(details().startsWith("Breakdown of " + drive.nativeFileOrFolder.getAbsolutePath() + " "));

		paint();
		click(view().getWidth() / 2, view().getHeight() / 2, MouseEvent.BUTTON1);
		assertSame(machine, view().getFolderToDisplay());
		assertTrue(details().startsWith("Breakdown of This Device "));
	}

	@Test
	public void workerSizesShownFolderWithoutLinks() throws Exception {
		File root = temp.getRoot();
		JFileSystemObjectTest.makeFile(new File(root, "big"), 3000);
		File sub = temp.newFolder("sub");
		JFileSystemObjectTest.makeFile(new File(sub, "file"), 1000);
		File deeper = temp.newFolder("sub", "deeper");
		JFileSystemObjectTest.makeFile(new File(deeper, "file"), 500);
		// There are links to big and to sub, yet the expected total 3000 + 1000 + 500 = 4500
		// counts neither, so links must be neither followed nor sized.
		Files.createSymbolicLink(new File(root, "linkToFile").toPath(), new File(root, "big").toPath());
		Files.createSymbolicLink(new File(root, "linkToFolder").toPath(), sub.toPath());

		JFileSystemObject node = showAndScan(root, 4500);
		// Only big and sub remain as children, big first, and sub's 1500 includes the file inside
		// deeper.
		assertEquals(2, node.childObjects.size());
		assertEquals("big", node.childObjects.get(0).name);
		assertEquals("sub", node.childObjects.get(1).name);
		assertEquals(1500, node.childObjects.get(1).trueSize);
	}
}
