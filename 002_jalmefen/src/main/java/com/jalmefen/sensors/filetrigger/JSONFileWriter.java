package com.jalmefen.sensors.filetrigger;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import flexjson.JSONSerializer;

/**
 * Writes chart data as JSON into the TMOR doc root, where the pages' chart scripts read it.
 */
public class JSONFileWriter {

	private static Logger logger = Logger.getLogger(JSONFileWriter.class);

	/**
	 * The "data" arrays are written too; the class names are left out.
	 */
	public static void write(Object content, String filename) {
		String json = new JSONSerializer().include("*.data", "data").exclude("*.class").serialize(content);
		File file = new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + filename);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
			logger.debug("JSON FILE WRITTEN [" + file + "]");
		} catch (IOException e) {
			logger.error("ERROR: COULD NOT WRITE JSON FILE [" + file + "]", e);
		}
	}
}
