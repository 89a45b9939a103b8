/*
 * Turns the vendor's offerings file into FeatureOfferingDataObject values. The inherited
 * readElements validates the file against the XSD given to the constructor and then collects every
 * feature element. Each feature's name, description and end price are copied as trimmed text.
 */
package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.FeatureOfferingDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the licence offerings file of the vendor (xml/offerings.xml) after validating it against
 * xml/features.xsd. An invalid file throws.
 */
public class XMLOfferingsFeaturesReader extends XMLSchemaValidatedReader {

	private static Logger logger = Logger.getLogger(XMLOfferingsFeaturesReader.class);

	/**
	 * Loading the schema here makes a broken XSD fail at construction, before any file is read.
	 */
	public XMLOfferingsFeaturesReader(File xsdfile) throws SAXException{
		super(xsdfile);
	}

	/**
	 * Returns the offerings in the order of the file.
	 */
	public ArrayList<FeatureOfferingDataObject> parse(File xmlfile) throws SAXException, IOException, ParserConfigurationException{
		ArrayList<FeatureOfferingDataObject> retval = new ArrayList<FeatureOfferingDataObject>();
		NodeList features = readElements(xmlfile, "feature");
		for (int i = 0; i < features.getLength(); i++){
			Element feature = (Element) features.item(i);
			FeatureOfferingDataObject fodo = new FeatureOfferingDataObject();
			fodo.setName(textOf(feature, "name"));
			fodo.setDescription(textOf(feature, "description"));
			// The end price stays text, exactly as it is written in the file.
			fodo.setEndprice(textOf(feature, "endprice"));
			retval.add(fodo);
		}
		logger.debug("OFFERINGS READ FROM [" + xmlfile + "]: " + retval.size());
		return retval;
	}
}
