package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.FeatureOfferingDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the licence offerings file of the vendor (xml/offerings.xml) after validating it against
 * xml/features.xsd. An invalid file throws.
 */
public class XMLOfferingsFeaturesReader {

	private static Logger logger = Logger.getLogger(XMLOfferingsFeaturesReader.class);

	private Schema schema;

	public XMLOfferingsFeaturesReader(File xsdfile) throws SAXException{
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schema = factory.newSchema(xsdfile);
	}

	/**
	 * Returns the offerings in the order of the file.
	 */
	public ArrayList<FeatureOfferingDataObject> parse(File xmlfile) throws SAXException, IOException, ParserConfigurationException{
		schema.newValidator().validate(new StreamSource(xmlfile));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(xmlfile);

		ArrayList<FeatureOfferingDataObject> retval = new ArrayList<FeatureOfferingDataObject>();
		NodeList features = doc.getElementsByTagName("feature");
		for (int i = 0; i < features.getLength(); i++){
			Element feature = (Element) features.item(i);
			FeatureOfferingDataObject fodo = new FeatureOfferingDataObject();
			fodo.setName(textOf(feature, "name"));
			fodo.setDescription(textOf(feature, "description"));
			fodo.setEndprice(textOf(feature, "endprice"));
			retval.add(fodo);
		}
		logger.debug("OFFERINGS READ FROM [" + xmlfile + "]: " + retval.size());
		return retval;
	}

	private String textOf(Element feature, String tag){
		return feature.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
