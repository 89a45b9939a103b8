package com.jalmefen.sensors.util;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a JPEG again with a lower quality, next to the original as NAME_COMPRESSED.JPG.
 */
public class JPEG_FileCompressor {

	/**
	 * @param quality 0 (smallest) to 1 (best)
	 * @return the path of the compressed file
	 */
	public static String compress(String source, float quality) throws IOException {
		String target = JPEG_Resizer.nameWithPart(source, CONTSTANTINTERFACE.FILENAME_PART_COMPRESSED);
		write(JPEG_Resizer.readRGB(new File(source)), new File(target), quality);
		return target;
	}

	static void write(BufferedImage image, File target, float quality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		target.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(target);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			out.close();
			writer.dispose();
		}
	}
}
