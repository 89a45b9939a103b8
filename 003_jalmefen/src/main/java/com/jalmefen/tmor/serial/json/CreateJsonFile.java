package com.jalmefen.tmor.serial.json;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes one xbee response as a JSON file below the presentation document root, overwriting any
 * earlier content.
 */
public class CreateJsonFile {

    private static Logger logger = Logger.getLogger(CreateJsonFile.class);


    /**
     * This method writes the xbee response as a json file into the
     * presentation document root
     * @param bdo
     * The xbee response
     * @param jsonfilename
     * The name of the file to write
     */
    public void createXBeeResponseFile(XBeeDataTransportObject bdo, String jsonfilename) {
        logger.debug("---> CreateJsonFile.createXBeeResponseFile()");

        // transform the data to the json format we want
        ArrayList<JSONAbstract> jsonformwewant = TransformDataToJasonFileFormat.transform(bdo);

        
        // The file is opened before serialization. If it cannot be opened, the JSON is still built
        // and logged, and the method returns without writing anything.
        BufferedWriter bw = prepareFile(jsonfilename);
        JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("MM-dd-yyyy"), Date.class);
        // Only "data" and "lines" are named as collections to include, and every "class" property
        // is left out. Dates are written as MM-dd-yyyy.
        String val = serializer.include("data").include("lines").exclude("*.class").serialize(jsonformwewant);
        logger.debug(val);
        logger.debug(val);
        if (bw == null) {
            logger.debug("<--- CreateJsonFile.createXBeeResponseFile()");
            return;
        }
        try {
            bw.write(val);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logger.debug("<--- CreateJsonFile.createXBeeResponseFile()");
    }

    /**
     * Prepares the file
     * @param filename the filename
     * @return a buffered writer, or null if the file could not be opened
     */
    private static BufferedWriter prepareFile(String filename) {

        BufferedWriter bw = null;
        try {
            String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
            logger.debug("prepareFile("+filename+") to: "+docroot+filename);
            // The document root and the filename are joined without a separator, so the filename
            // must supply any separator the root lacks.
            File file = new File(docroot+filename);

            // if file doesnt exists, then create it
            if (!file.exists()) {
                    file.createNewFile();
            }
            // FileWriter without append truncates the file, and it creates the file if
            // createNewFile did not.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bw;
    }

}
