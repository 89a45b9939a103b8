package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.MenuEntryDataObject;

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
 * Reads the menu definition xml/flexmenu.xml after validating it against xml/flexmenu.xsd.
 * An invalid file throws, so the caller paints no menu and grants no page.
 */
public class XMLFileMenuDefinitionReader {
	
	private static Logger logger = Logger.getLogger(XMLFileMenuDefinitionReader.class);
	
	private Schema schema;
	
	public XMLFileMenuDefinitionReader(File xsdfile) throws SAXException{
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schema = factory.newSchema(xsdfile);
	}
	
	/**
	 * Returns the menu entries in the order of the file.
	 */
	public ArrayList<MenuEntryDataObject> parse(File xmlfile) throws SAXException, IOException, ParserConfigurationException{
		schema.newValidator().validate(new StreamSource(xmlfile));
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(xmlfile);
		
		ArrayList<MenuEntryDataObject> retval = new ArrayList<MenuEntryDataObject>();
		NodeList entries = doc.getElementsByTagName("menuentry");
		for (int i = 0; i < entries.getLength(); i++){
			Element entry = (Element) entries.item(i);
			MenuEntryDataObject medo = new MenuEntryDataObject();
			medo.setLabel(textOf(entry, "label"));
			medo.setHreflinkto(textOf(entry, "hreflinkto"));
			medo.setBelongstomenu(textOf(entry, "belongstomenu"));
			medo.setShiroUserRoles(textOf(entry, "shirouserroles"));
			retval.add(medo);
		}
		logger.debug("MENU ENTRIES READ FROM [" + xmlfile + "]: " + retval.size());
		return retval;
	}
	
	private String textOf(Element entry, String tag){
		return entry.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
