package net.weltetec.SpaceWatch.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.weltetec.SpaceWatch.data.JFileSystemObject;
import net.weltetec.SpaceWatch.framework.JApplication;

/** In a JVM of its own, so the program starts here with its first pass. */
public class JAppFrameFirstPassTest {

	@Test
	public void drivesAreReadInTheFirstPass() throws Exception {
		JApplication.main(new String[0]);
		JFileSystemObject machine = JFileSystemObject.thisMachine();
		JFileSystemObject drive = machine.childObjects.firstElement();
		long deadline = System.currentTimeMillis() + 60000;
		while (drive.childObjects.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(1);
		}
		// Read after the drive has children: the first pass only ever turns off, so it was on then.
		assertTrue("first pass still on once the drive is read", machine.isFirstPass);
	}
}
