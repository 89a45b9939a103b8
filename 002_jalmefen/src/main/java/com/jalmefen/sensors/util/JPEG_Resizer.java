package com.jalmefen.sensors.util;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Sizes of JPEG pictures, smaller copies and thumbnails (NAME_THUMB.JPG, THUMB_WIDTH wide).
 */
public class JPEG_Resizer {

	public static final int THUMB_WIDTH = 160;

	private static final float QUALITY = 0.75f;

	public static int readImageWidth(File picture) throws IOException {
		return readRGB(picture).getWidth();
	}

	public static int readImageHight(File picture) throws IOException {
		return readRGB(picture).getHeight();
	}

	/**
	 * Writes the picture scaled to width x height to target.
	 * @return the path written
	 */
	public static String resizeImage(File source, String target, int width, int height) throws IOException {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(readRGB(source), 0, 0, width, height, null);
		g.dispose();
		JPEG_FileCompressor.write(scaled, new File(target), QUALITY);
		return target;
	}

	/**
	 * @return the path of the thumbnail written next to the picture
	 */
	public static String resizeImageToThumb(String source) throws IOException {
		File picture = new File(source);
		BufferedImage image = readRGB(picture);
		int height = Math.max(1, Math.round((float) image.getHeight() * THUMB_WIDTH / image.getWidth()));
		return resizeImage(picture, nameWithPart(source, CONTSTANTINTERFACE.FILENAME_PART_THUMB), THUMB_WIDTH, height);
	}

	/**
	 * PATH/NAME.JPG (any case of the ending) to PATH/NAME&lt;part&gt;.JPG.
	 */
	static String nameWithPart(String path, String part) {
		String stem = path.toUpperCase().endsWith(".JPG") ? path.substring(0, path.length() - 4) : path;
		return stem + part + ".JPG";
	}

	static BufferedImage readRGB(File picture) throws IOException {
		BufferedImage image = ImageIO.read(picture);
		if (image == null) {
			throw new IOException("NOT A PICTURE [" + picture + "]");
		}
		return image;
	}
}
