package com.jalmefen.sensors.config.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What the XML readers share: the file is validated against its XSD before it is read; an invalid
 * file throws.
 */
public abstract class XMLSchemaValidatedReader {

	private Schema schema;

	protected XMLSchemaValidatedReader(File xsdfile) throws SAXException{
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schema = factory.newSchema(xsdfile);
	}

	/**
	 * The elements with the tag, in the order of the file.
	 */
	protected NodeList readElements(File xmlfile, String tag) throws SAXException, IOException, ParserConfigurationException{
		schema.newValidator().validate(new StreamSource(xmlfile));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		return dbf.newDocumentBuilder().parse(xmlfile).getElementsByTagName(tag);
	}

	protected static String textOf(Element element, String tag){
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
