package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.MenuEntryDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the menu definition xml/flexmenu.xml after validating it against xml/flexmenu.xsd.
 * An invalid file throws, so the caller paints no menu and grants no page.
 */
public class XMLFileMenuDefinitionReader extends XMLSchemaValidatedReader {
	
	private static Logger logger = Logger.getLogger(XMLFileMenuDefinitionReader.class);
	
	public XMLFileMenuDefinitionReader(File xsdfile) throws SAXException{
		super(xsdfile);
	}
	
	/**
	 * Returns the menu entries in the order of the file.
	 */
	public ArrayList<MenuEntryDataObject> parse(File xmlfile) throws SAXException, IOException, ParserConfigurationException{
		ArrayList<MenuEntryDataObject> retval = new ArrayList<MenuEntryDataObject>();
		NodeList entries = readElements(xmlfile, "menuentry");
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
}
