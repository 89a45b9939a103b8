package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * The charts of the brick management pages: the XY curve of an ADC mapper.
 */
public class PrepareManageBrickView extends PrepareView {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes data_adcmapper_<JS id>.json: the mapper's points, raw ADC value to mapped value.
	 */
	public void createJsonFileADCMapperXY(ADCMapperDataObject m) {
		String type = m.getReadingtype() == null || m.getReadingtype().isEmpty() ? "ADC" : m.getReadingtype();
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(m.getPoints().size(), type, "ADC -> " + type);
		for (Map.Entry<BigDecimal, BigDecimal> p : m.getPoints().entrySet()) {
			series.setDataInArray(0, p.getKey().toPlainString());
			series.setDataInArray(1, p.getValue().toPlainString());
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, "data_adcmapper_" + new IDGenerator().comformIDToJS(m.getUniqueId()) + ".json");
	}

	/**
	 * Writes js/custom_adcmapper_xy_<JS id>.js, drawing the mapper's curve into adcmapper_<JS id>.
	 */
	public void createJSFilesForZoomADCMapperXYList(String mapperUniqueId) {
		String jsid = new IDGenerator().comformIDToJS(mapperUniqueId);
		writeJSFile("custom_adcmapper_xy_" + jsid + ".js", "tmorChart('adcmapper_" + jsid + "', 'data_adcmapper_" + jsid + ".json', 'line');\n");
	}
}
