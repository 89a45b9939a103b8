/*
 * Writes every stored brick value into a new semicolon-separated UTF-8 file in the download
 * folder, and deletes such files by name. createDownload first maps all bricks by technical id,
 * then reads the values page by page and labels each row with its brick's readable id. deleteFile
 * looks up the same folder through getDownloadFolder.
 */
package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The export files of the download page: one CSV of every stored brick value, in the folder
 * downloaddata.foldername of the doc root.
 */
public class PrepareDataDownload {

	private static Logger logger = Logger.getLogger(PrepareDataDownload.class);

	/**
	 * The doc root and the property value are joined as plain strings with no separator added, so
	 * one of them must supply it.
	 */
	private File getDownloadFolder() {
		return new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION
				+ PropertiesFileReader.getInstance().getProperty("downloaddata.foldername"));
	}

	/**
	 * Writes a new export file, read from the database DOWNLOAD_PAGESIZE values at a time.
	 */
	public File createDownload() throws IOException {
		// Loading all bricks once lets each value row find its readable id in the map instead of
		// querying the database per row.
		HashMap<String, BricksDataObject> bricks = new HashMap<String, BricksDataObject>();
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			bricks.put(bdo.getUniqueId(), bdo);
		}
		File folder = getDownloadFolder();
		folder.mkdirs();
		// The name carries the time down to milliseconds, so each export gets its own file and
		// earlier ones are kept.
		File export = new File(folder, "tmor_values_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".csv");
		BricksValueFacade bvf = new BricksValueFacade();
		Writer out = new OutputStreamWriter(Files.newOutputStream(export.toPath()), StandardCharsets.UTF_8);
		try {
			out.write("brickuniqueid;createdtimestamp;readingtype;readingvalue;translatedvalue\n");
			int first = 0;
			List<BricksValueDataObject> page;
			do {
				page = bvf.findBrickValuePage(first, CONTSTANTINTERFACE.DOWNLOAD_PAGESIZE);
				for (BricksValueDataObject bvdo : page) {
					BricksDataObject bdo = bricks.get(bvdo.getBrickstuniqueId());
					// A value whose technical id matches no brick in the map is written with that
					// technical id instead.
					out.write((bdo == null ? bvdo.getBrickstuniqueId() : bdo.getBrickuniqueid()) + ";" + bvdo.getCreatedtimestamp() + ";"
							+ bvdo.getReadingtype() + ";" + bvdo.getReadingvalue() + ";"
							+ (bvdo.getTranslatedvalue() == null ? "" : bvdo.getTranslatedvalue()) + "\n");
				}
				// Paging stops at the first page shorter than DOWNLOAD_PAGESIZE: with a size of
				// 500 and 1200 values the pages hold 500, 500 and 200. With exactly 1000 values, a
				// third, empty page is read before the loop ends.
				first += page.size();
			} while (page.size() == CONTSTANTINTERFACE.DOWNLOAD_PAGESIZE);
		} finally {
			// Runs even when a query or write throws, so the file handle is released; the partly
			// written file stays in the folder.
			out.close();
		}
		logger.info("DOWNLOAD FILE CREATED [" + export + "]");
		return export;
	}

	/**
	 * Deletes the export file of this name in the download folder.
	 */
	public boolean deleteFile(String name) {
		// File.delete returns false when the file is missing or cannot be removed; the name is
		// joined to the folder as given.
		boolean deleted = new File(getDownloadFolder(), name).delete();
		logger.info("DOWNLOAD FILE [" + name + "] DELETED: " + deleted);
		return deleted;
	}
}
