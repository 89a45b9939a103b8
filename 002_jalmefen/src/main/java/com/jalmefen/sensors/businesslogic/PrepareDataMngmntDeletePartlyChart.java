package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The chart of a brick's values on which single points are marked (to delete or adjust them): the
 * values go in pages of PAGE_SIZE to data_valueswithids_<tech id>_<page>.json in the doc root, rows
 * [time in ms, reading value, value id]; js/custom_zoom_marking_<tech id>_<page>.js draws page n in
 * the element valuechart_<n> with js/tmor_marking.js.
 */
public class PrepareDataMngmntDeletePartlyChart extends PrepareDataMngmntDeletePartly {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareDataMngmntDeletePartlyChart.class);

	public static final int PAGE_SIZE = 1000;

	/**
	 * Writes the pages of the brick's values, oldest first; returns the count of pages.
	 */
	public int createJsonFileBrickValueWithIDS(String brickstuniqueId, int datacount) {
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId(brickstuniqueId);
		List<BricksValueDataObject> values = new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(brickstuniqueId));
		int pages = (values.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		for (int page = 1; page <= pages; page++) {
			List<BricksValueDataObject> part = values.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, values.size()));
			String[][] rows = new String[part.size()][];
			for (int i = 0; i < part.size(); i++) {
				BricksValueDataObject bvdo = part.get(i);
				rows[i] = new String[] { "" + bvdo.getCreatedtimestamp().getTime(), bvdo.getReadingvalue().toPlainString(), bvdo.getUniqueId() };
			}
			JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(0, bdo.getBricktype(), bdo.getBrickuniqueid() + " (" + page + "/" + pages + ")");
			series.setData(rows);
			ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
			content.add(series);
			JSONFileWriter.write(content, "data_valueswithids_" + brickstuniqueId + "_" + page + ".json");
		}
		logger.debug("VALUES WITH IDS OF [" + brickstuniqueId + "]: " + values.size() + " (COUNTED " + datacount + ") IN " + pages + " PAGES");
		return pages;
	}

	/**
	 * Writes the chart script of each page.
	 */
	public void createJSFilesForZoomMarkingBrickValueList(String brickstuniqueId, int pageCount) {
		for (int page = 1; page <= pageCount; page++) {
			File file = new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "js" + File.separator + "custom_zoom_marking_" + brickstuniqueId + "_" + page + ".js");
			String content = "tmorMarkingChart('valuechart_" + page + "', 'data_valueswithids_" + brickstuniqueId + "_" + page + ".json');\n";
			try {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				logger.error("ERROR: COULD NOT WRITE JS FILE [" + file + "]", e);
			}
		}
	}
}
