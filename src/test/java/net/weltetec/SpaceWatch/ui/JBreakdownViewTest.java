package net.weltetec.SpaceWatch.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.weltetec.SpaceWatch.data.JFileSystemObjectTest;

public class JBreakdownViewTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() {
		JAppFrameTest.startProgram();
	}

	/** Colour of the pie halfway out at the given angle, clockwise from the top. */
	static int pieColour(double angle) throws Exception {
		BufferedImage image = JAppFrameTest.paint();
		double distance = (Math.min(image.getWidth(), image.getHeight()) - 10) / 4.0;
		int x = image.getWidth() / 2 + (int)(distance * Math.sin(Math.toRadians(angle)));
		int y = image.getHeight() / 2 - (int)(distance * Math.cos(Math.toRadians(angle)));
		return image.getRGB(x, y);
	}

	@Test
	public void rightClickTogglesLastOnePercent() throws Exception {
		File root = temp.getRoot();
		JFileSystemObjectTest.makeFile(new File(root, "large"), 1000000);
		JFileSystemObjectTest.makeFile(new File(temp.newFolder("smallA"), "file"), 3000);
		JFileSystemObjectTest.makeFile(new File(temp.newFolder("smallB"), "file"), 1000);
		JAppFrameTest.showAndScan(root, 1004000);

		// The large file is capped at 90% (0 to 324 degrees); the rest is the white slice.
		assertEquals(Color.WHITE.getRGB(), pieColour(342));
		assertEquals(Color.RED.getRGB(), pieColour(300));

		// Only the small folders fill the circle: smallA from 0 to 270, smallB from 270 to 360.
		JAppFrameTest.click(10, 10, MouseEvent.BUTTON3);
		assertEquals(Color.GREEN.getRGB(), pieColour(342));
		assertEquals(Color.RED.getRGB(), pieColour(250));

		JAppFrameTest.click(10, 10, MouseEvent.BUTTON3);
		assertEquals(Color.WHITE.getRGB(), pieColour(342));
	}
}
