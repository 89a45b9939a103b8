/*
 * Seeds one brick with 501 temperature readings, starts Tomcat and checks three pages over HTTP as
 * admin. The CSV export is created, listed and deleted only inside its downloads folder. Text
 * posted to encrypt comes back as hex, which decrypt reverses with the master password. Uploaded
 * JPEGs are stored in the picture folder and under upload in the docroot, with thumbnail and
 * compressed copies. upload builds the multipart form by hand, and jpeg makes the pictures.
 */
package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.config.PropertiesFileReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data download, encrypt and picture upload through the web app, logged in as admin.
 */
public class DownloadEncryptUploadIT extends TMORWebAppTestBase {


	@BeforeClass
	public static void startTomcatOverOneBrick() throws Exception {
		Session session = openNewDatabase();
		brick(session, "DLBRICKT0", "0013a20040ffff02_T0", "TEMPERATURE", "pull");
		// one more than a page of the export
		for (int i = 0; i <= 500; i++) {
			// Each value equals its index, so the last export line ends in 500.000000.
			value(session, "DLV" + i, "DLBRICKT0", "TEMPERATURE", i, 1000000000000L + i * 1000L);
		}
		session.getTransaction().commit();
		session.close();
		startTomcat();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopTomcat();
	}

	@Test
	public void exportIsCreatedListedAndDeletedOnlyInItsFolder() throws Exception {
		login();
		// With ajax=1 the export is created, and the answer is the plain word success.
		assertEquals("success", body(post("download", "ajax=1")));
		Matcher m = Pattern.compile("<a href=\"downloads/(tmor_values_[0-9_]+\\.csv)\">").matcher(get("download"));
		assertTrue(m.find());
		File export = new File(docroot + "downloads/" + m.group(1));
		String csv = read(export);
		// The export has one line more than the 501 readings.
		assertEquals(502, csv.split("\n").length);
		assertTrue(csv.contains("\n0013a20040ffff02_T0;2001-09-09 01:46:40.0;TEMPERATURE;0.000000;\n"));
		assertTrue(csv.endsWith(";TEMPERATURE;500.000000;\n"));

		// This file lies one level above downloads; the ../ delete below must leave it in place,
		// or outside.delete() returns false.
		File outside = new File(docroot + "downloadit_outside.txt");
		Files.write(outside.toPath(), new byte[] { 1 });
		get("download?deleteFileWithName=../downloadit_outside.txt");
		assertTrue(outside.delete());
		// Deleting by plain name removes both the file and its link from the page.
		assertFalse(get("download?deleteFileWithName=" + export.getName()).contains(export.getName()));
		assertFalse(export.exists());
	}

	@Test
	public void textIsEncryptedWithTheMasterPassword() throws Exception {
		login();
		// The spaces around the text are dropped before encryption; below, + is a form-encoded
		// space, so that input is one blank and is reported as empty.
		String page = body(post("encrypt", "texttoencrypt=" + " secret text "));
		Matcher m = Pattern.compile("<span id=\"encryptedtext\">([0-9a-f]+)</span>").matcher(page);
		assertTrue(page, m.find());
		assertEquals("secret text", decrypt(m.group(1)));
		assertTrue(body(post("encrypt", "texttoencrypt=+")).contains("<span id=\"encryptedtext\">INPUT TEXT IS EMPTY</span>"));
	}

	/** The mirror of PasswordDerivatedSymetricEncyptorWithIV with the page's IV. */
	private static String decrypt(String hex) throws Exception {
		// These bytes are used whole (17 of them) as the PBKDF2 salt and cut by copyOf to their
		// first 16 as the AES IV; 65536 iterations give a 128-bit key.
		byte[] iv = "01234567890ABCEDF".getBytes(StandardCharsets.UTF_8);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
				PropertiesFileReader.getInstance().getProperty("masterpassword").toCharArray(), iv, 65536, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(java.util.Arrays.copyOf(iv, 16)));
		// Two hex digits make each byte, read with radix 16.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}

	@Test
	public void picturesAreStoredCompressedResizedAndThumbnailed() throws Exception {
		login();
		String pics = PropertiesFileReader.getInstance().getProperty("pic.dir");
		String[] names = { "uploadit_small", "uploadit_large" };
		try {
			// small: compressed; large (over 1 MB, a side over 2048 px): resized to a short side of 768 px
			assertTrue(upload("uploadit_small.jpg", jpeg(300, 200)).contains("Upload has been done successfully!"));
			assertTrue(upload("uploadit_large.jpg", jpeg(2100, 1200)).contains("Upload has been done successfully!"));
			for (String name : names) {
				assertTrue(new File(pics, name.toUpperCase() + ".JPG").isFile());
				assertTrue(new File(docroot + "upload/" + name.toUpperCase() + ".JPG").isFile());
				// Every thumbnail is 160 pixels wide.
				assertEquals(160, ImageIO.read(new File(docroot + "upload/" + name.toUpperCase() + "_THUMB.JPG")).getWidth());
			}
			assertEquals(300, ImageIO.read(new File(docroot + "upload/UPLOADIT_SMALL_COMPRESSED.JPG")).getWidth());
			BufferedImage large = ImageIO.read(new File(docroot + "upload/UPLOADIT_LARGE_COMPRESSED.JPG"));
			// 2100x1200 scaled to a short side of 768 gives 2100 * 768 / 1200 = 1344 by 768.
			assertEquals(1344 + "x" + 768, large.getWidth() + "x" + large.getHeight());
			// the compressed copies are the pictures a brick can be given
			assertTrue(get("bricks_manage?brickUID=0013a20040ffff02_T0").contains("<option value=\"UPLOADIT_LARGE_COMPRESSED.JPG\">"));
			// the upload form's page is the way back
			assertTrue(upload("uploadit_small.jpg", jpeg(30, 20)).contains("<a href=\"calibrate\">Back</a>"));
			// The same name uploaded again is kept as _1 beside the first.
			assertTrue(new File(docroot + "upload/UPLOADIT_SMALL_1.JPG").isFile());

			// the servlet writes its error, then throws: the answer breaks off after the text
			InputStream in = post("upload?iComeFrom=calibrate", "a=b").getInputStream();
			// Only the start of the broken-off answer is read.
			byte[] text = new byte[80];
			in.read(text);
			in.close();
			assertTrue(new String(text, StandardCharsets.US_ASCII).startsWith("Error: FILE UPLOAD ERROR"));
		} finally {
			// Runs in the finally block, so both folders are cleaned even when an assertion fails.
			for (File f : new File(pics).listFiles()) {
				if (f.getName().startsWith("UPLOADIT_")) {
					f.delete();
				}
			}
			for (File f : new File(docroot + "upload").listFiles()) {
				if (f.getName().startsWith("UPLOADIT_")) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Builds the multipart body with CRLF line ends: the opening boundary, part headers for field
	 * file with the given file name, a blank line, the JPEG bytes and the closing boundary with
	 * its trailing --.
	 */
	private String upload(String name, byte[] picture) throws Exception {
		String boundary = "----uploadit";
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		form.write(picture);
		form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		HttpURLConnection con = open("upload?iComeFrom=calibrate");
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = con.getOutputStream();
		out.write(form.toByteArray());
		out.close();
		return body(con);
	}

	/** Noise, so the JPEG stays large. */
	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The fixed seed gives the same pixels on every run.
		Random random = new Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
