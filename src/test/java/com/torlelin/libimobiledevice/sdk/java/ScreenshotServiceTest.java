/*
 * Takes a screenshot and decodes its bytes with ImageIO, expecting 320 by 568 pixels. ImageIO.read
 * returns null for an unrecognised format, so getWidth would then throw NullPointerException.
 */
package com.torlelin.libimobiledevice.sdk.java;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class ScreenshotServiceTest {

	@Test
	public void takesAScreenshotThatDecodes() throws IOException {
		byte[] data = new ScreenshotService(new Device()).takeScreenshot();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		assertEquals(320, image.getWidth());
		assertEquals(568, image.getHeight());
	}
}
