/*
 * Serves the license-request page. After the base class's access check, it finds a reachable
 * offerings URL, trying a primary property and then an alternative. It then downloads the
 * offerings XML into the presentation xml folder and parses it, against features.xsd, into the
 * dropdown list. When the command is sendOffLicenseRequest, it flags a missing email. It also sets
 * a fresh request id plus timezone and timestamp attributes, forwards to
 * manage_licenserequest.jsp, and writes one timing line. getURLForOfferings signals failure with a
 * marker string instead of a URL, and doGet branches on that marker.
 */
package com.jalmefen.sensors.servlets.manage;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.config.xml.XMLOfferingsFeaturesReader;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.FeatureOfferingDataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPLicenseRequest
 */
public class JSPLicenseRequest extends JSPAbstractTMOR {
	
	private static final long serialVersionUID = 132342698604563141L;
	private static Logger logger = Logger.getLogger(JSPLicenseRequest.class);
	/**
	 * Named logger that receives one tab-separated timing line per doGet.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	/**
	 * Marker returned by getURLForOfferings when no offerings URL could be opened; it is not a
	 * URL.
	 */
	private static String URL_FEATURESXML_NOT_SUCCESSFULL = "ERROR - THE URL IS NOT VALID";
	       
    /**
     * @see JSPAbstractTMOR#JSPAbstractTMOR()
     */
    public JSPLicenseRequest() {
        super();
    }

	private ArrayList<String> readUploadFolderAndWriteFileList(HttpSession session){
		
		ArrayList<String> picList = readUploadFolderAndWriteFileList();
        session.setAttribute("uploadpics", picList);
        
        return picList;
	}

	private ArrayList<String> readUploadFolderAndWriteFileList() {
		
		ArrayList<String> picList = new ArrayList<String>();
    	String fileLocation = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload";
    	
    	File[] files = new File(fileLocation).listFiles();
    	for (File file : files) {
    	    if (file.isFile()) {
    	    	if(FileHandler.isAPictureFile(file.getName())){
    	    		if(file.getName().endsWith("_COMPRESSED.JPG")){
    	    			picList.add(file.getName());
    	    		}
    	    	}
    	    }
    	}

		return picList;
	}

	private ArrayList<String> readFolder(String filelocation) {
		
		ArrayList<String> picList = new ArrayList<String>();
    	String fileLocation = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload";
    	
    	File[] files = new File(fileLocation).listFiles();
    	for (File file : files) {
    	    if (file.isFile()) {
    	    	if(FileHandler.isAPictureFile(file.getName())){
    	    		picList.add(file.getName());
    	    	}
    	    }
    	}

		return picList;
	}

	/**
	 * @throws IOException 
	 * @throws ServletException 
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		logger.info("======>> @ LICENSE REQUEST PAGE PAGE doGet");
		// take start time for timing 
		long start = System.currentTimeMillis();
		
		// Starts empty, so the page gets an empty dropdown with length 0 when the offerings cannot
		// be fetched.
		ArrayList<FeatureOfferingDataObject> ml = new ArrayList<FeatureOfferingDataObject>();

		// The early return matters because a second forward on a response that is already
		// committed throws IllegalStateException.
		super.doGet(request, response);
		// the base has forwarded to the login page already
		if(!canUserAccessPage()){
			return;
		}
		
		// Opens a stream to test reachability only; nothing is read here.
		String urlOfFeaturesXML = this.getURLForOfferings();
		if(!urlOfFeaturesXML.equalsIgnoreCase(JSPLicenseRequest.URL_FEATURESXML_NOT_SUCCESSFULL)){

			request.setAttribute("canNotAccessTheURLForOfferingFile", false);
			// A parse failure yields null, which is replaced here so the later size() calls work.
			ml = this.obtainOffernigsList(urlOfFeaturesXML);
			if(ml==null){
				ml = new ArrayList<FeatureOfferingDataObject>();
			}
			for(int i=0;i<ml.size();i++){
				System.out.println("["+i+"]\t"+ml.get(i)+"\tEndprice: ["+ml.get(i).getEndPriceAsBigDecimal()+"]");
			}
			
			// Only null or empty email counts as invalid; a blank string of spaces passes.
			String command = obtainCommand(request);
			if(command!=null && command.equals("sendOffLicenseRequest")){
			
				String emailOftheGuy = request.getParameter("licenseReqEmail");
				if(emailOftheGuy==null || emailOftheGuy.isEmpty()) {
					request.setAttribute("inputnotvlid", true);
				}
				else {
					request.setAttribute("inputnotvlid", false);
				}
			}
			else {
				// first load of the page or someone called the post servlet directly
				request.setAttribute("inputnotvlid", false);
			}
		}
		else{
			// In this branch inputnotvlid is never set, and the URL shown is the primary property
			// even if the alternative was also tried.
			request.setAttribute("canNotAccessTheURLForOfferingFile", true);
			request.setAttribute("canNotAccessTheURLForOfferingFileURL", PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url"));
		}
		
		HttpSession session = request.getSession(true);
		// A new license request id is generated on every GET, including failed loads.
		request.setAttribute("licenseReqID", this.createLicenseRequestID());
		
		request.setAttribute("licenseTypeDropDownList", ml);
		request.setAttribute("licenseTypeDropDownListLength", ml.size());
		
		session.setAttribute("timezone3lettercode", PropertiesFileReader.getInstance().get3LetterTimeZoneCode());
		// The JVM default timezone, shown next to the configured three-letter code.
		session.setAttribute("tmorsystemtimezone", TimeZone.getDefault());
		
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		
		// Both timestamps come from the same system clock, read moments apart.
		session.setAttribute("currentTimeTSFromSystem",currentTime);
		long nowDate = new Date().getTime();
		Timestamp currentTimeFromDate = new Timestamp(nowDate);
		session.setAttribute("currentTimeTSFromDate",currentTimeFromDate);
		
        // The forward happens before the end time is taken, so the measured time includes
        // rendering the JSP.
        request. getRequestDispatcher("manage_licenserequest.jsp").forward(request, response);
        
        // take end time for timing 
        long end = System.currentTimeMillis();
        // Example: start 1000 and end 1250 give 250 ms.
        long time = end-start;
        // Fields: TIMING, label, elapsed ms, session id, start, end.
        loggerTiming.info("TIMING\tJSPLICENSE REQUEST PAGE.doGet()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end);
    	logger.info("<<====== @ LICENSE REQUEST PAGE PAGE doGet time="+time);
	}
	
	private String calcSystemID(){

		String retVal = "";
		try	{
			InetAddress[] mac = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < mac.length; i++)	{
				System.out.println(mac[i]);
				retVal += mac[i];
				
			}
		}
		catch (Exception exc){
			exc.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}
	
	/**
	 * Returns null when the parameter is absent; the initial empty string is always overwritten.
	 */
	private String obtainCommand(HttpServletRequest request) {
		String command = "";
		command = request.getParameter("command");
		logger.info("command "+command);
		return command;
	}

	/**
	 * Tries the primary URL property. On a MalformedURLException, UnknownHostException or other
	 * IOException it tries the alternative property once. It returns the URL string that opened,
	 * or the failure marker.
	 */
	private String getURLForOfferings(){
		
		String urlStr = "";;
		URL website = null;
		ReadableByteChannel rbc = null;

		try {
			
			urlStr = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url");
			website = new URL(urlStr);

			// Opening the stream is the reachability test; the channel is not read.
			rbc = Channels.newChannel(website.openStream());
		} catch (MalformedURLException e) {
			logger.error("ERROR: CAN NOT REACH features.xml FILE - URL IS MALFORMED", e);
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");
			
			try{
				urlStr = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);

				rbc = Channels.newChannel(website.openStream());
			}
			catch(MalformedURLException ex){
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
				urlStr="";
			}
			catch(Exception exc){
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr = "";;
			}
		} catch (UnknownHostException eu) {
			logger.error("ERROR: CAN READ features.xml FILE - UNKNOWN HOST ", eu);  
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");

			try{
				urlStr = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);

				rbc = Channels.newChannel(website.openStream());
			}
			catch(MalformedURLException ex){
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
				urlStr="";
			}
			catch(Exception exc){
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr = "";;
			}
		} catch (IOException eux) {
			logger.error("ERROR: CAN READ features.xml FILE - IO EXCEPTION ", eux);  
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");

			try{
				urlStr = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);

				rbc = Channels.newChannel(website.openStream());
			}
			catch(MalformedURLException ex){
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
				urlStr="";
			}
			catch(Exception exc){
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr = "";;
			}
		}

		// Example: the primary is unreachable and the alternative parses but fails to open, so
		// website is set, rbc stays null, and the marker is returned in place of "".
		if(website==null || rbc==null){
			urlStr = JSPLicenseRequest.URL_FEATURESXML_NOT_SUCCESSFULL;
		}
		
		return urlStr;
	}
	
	/**
	 * Downloads the offerings file and parses it. The result is null when parsing throws.
	 */
	private ArrayList<FeatureOfferingDataObject> obtainOffernigsList(String urlStr){
		
		ReadableByteChannel rbc;
		URL website;
		FileOutputStream fos;
		String xmlOfferingFileNameAndPath = "";

		try {
			
			// The argument is overwritten here, so the download always uses the primary URL
			// property, whatever getURLForOfferings returned.
			urlStr = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url");
			website = new URL(urlStr);

			rbc = Channels.newChannel(website.openStream());
			// Writes a copy named information.html, relative to the JVM working directory.
			fos = new FileOutputStream("information.html");
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			
			String xmlDir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"xml"+File.separator;
			
			// The file goes to offerings.xml inside the presentation xml folder, the same folder
			// as the schema.
			xmlOfferingFileNameAndPath = xmlDir+System.getProperty("file.separator")+"offerings.xml";
			// Fetches the same URL a second time, this time straight into the XML file that is
			// parsed below.
			FileUtils.copyURLToFile(website, new File(xmlOfferingFileNameAndPath));

		} catch (MalformedURLException e) {
			logger.error("ERROR: CAN NOT REACH features.xml FILE - URL IS MALFORMED", e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error("ERROR: CAN NOT REACH features.xml FILE - SOMETHING WENT WRONG", e);
			e.printStackTrace();
		}

        // make a file object for the resource
		String xmldir =  ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"xml"+File.separator;
        // Schema used to validate the downloaded offerings file.
        File xsdfile = new File(xmldir + System.getProperty("file.separator") + "features.xsd");
        
        ArrayList<FeatureOfferingDataObject> offeringList = null;
		try {
			// create a new reader instance
	        XMLOfferingsFeaturesReader offeringXml = new XMLOfferingsFeaturesReader(xsdfile);
	        // Any exception from the reader is caught below, and the method returns null, which
	        // doGet turns into an empty list.
	        offeringList = offeringXml.parse(new File(xmlOfferingFileNameAndPath));
		} catch (Exception rd) {
			rd.printStackTrace();
		}
		
		return offeringList;
	}
	
	
	private String createLicenseRequestID(){
		String retval = "";
		// Asks a new IDGenerator for one request id per call.
		retval = new IDGenerator().createRequestID();
		return retval;
	}
}
