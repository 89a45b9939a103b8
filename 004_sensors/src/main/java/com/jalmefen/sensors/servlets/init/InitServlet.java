/*
 * Runs the web application's startup work when the container initializes this servlet; doGet and
 * doPost do nothing. init() logs one sample message at each log4j level and starts a low-priority
 * background thread that runs this object's run(). While that thread works, init() copies picture
 * files into the presentation upload folder, sets permissions on two JSON files and logs its own
 * duration. run() opens up the document root's permissions, rebuilds per-sensor JSON data files
 * when a YES/NO property allows it, prepares the index view and updates the index counter file.
 * The two threads run at the same time, so the document root can be touched by both.
 */
package com.jalmefen.sensors.servlets.init;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.JSONFileUpdate;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPull;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Serves as its own Runnable, so the thread started in init() executes run() on this same instance
 * and reaches the same static loggers.
 */
public class InitServlet extends HttpServlet implements Runnable  {
	

	private static Logger logger = Logger.getLogger(InitServlet.class);
	private static final long serialVersionUID = 1L;
	private static final Logger loggerTiming = Logger.getLogger("timingLogger");
	private static Logger loggerFTP = Logger.getLogger("ftpTransferLogger");
	
	/**
	 * Holds the background loader thread; nothing joins it, so init() and request handling never
	 * wait for the preload to finish.
	 */
	Thread initialDataLoader;

	public InitServlet() {
		super();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}

	public void init() throws ServletException {
		//wir merken uns die zeit bei Eintritt ...
		long start = System.currentTimeMillis(); 
		super.init();
		
		
		logger.info("======> InitServlet.init()");
		
		loggingExamples();
		
		
		// No Heavy Load in init() Methode - delegate to separate thread ...
		// so we can start the webapplication without waiting for heavyLoad ...
		initialDataLoader = new Thread(this);
	    // Lowest priority, so the JSON rebuilding yields CPU to request threads while the
	    // application is already serving.
	    initialDataLoader.setPriority(java.lang.Thread.MIN_PRIORITY);
	    // Started before the copy and permission steps below, so those steps overlap with run();
	    // the time logged at the end of init() does not include the background work.
	    initialDataLoader.start();
	    
	    //copy all picture files from the 'pic.dir' folder to the './upload' folder so we can use them immideatelly for presentetion purposes
	    copyPictureFilesToUploadFolder();

		//change FilePermissions so XBEE user has access to the files
	    changeFilePermissionsForXBEEUser();		
		
		//wir merken uns die zeit bei Austritt ...
		long end = System.currentTimeMillis(); 
		
		//dauer der Operation in ms ...
		long time = end - start;
		
		// Writes a tab-separated header line to the timing log; the data row below fills only the
		// method and duration columns.
		loggerTiming.info("TIMING\t" + "METHOD\t" + "DURATION IN MS\t" + "SESSION ID\t" +  "START" + "\t" + "END");
		loggerTiming.info("TIMING\t" + "InitServlet.init()" + "\t" + time);
		
		
		loggerFTP.info("FTP FILE TRANSFER LOGGER LOADED SUCCESSFULLY");
		
		logger.info("<====== InitServlet.init()");
	}
	
	/**
	 * Writes one line per level from FATAL down to DEBUG, so the log shows which levels the
	 * current configuration lets through.
	 */
	protected void loggingExamples() {
		logger.info("----"+"> InitServlet.loggingExamples()");
		logger.info("SOME LOG4J LOGGING LEVEL TEST FOR PRESENTATION - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
		logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
		logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
		logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
		logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
		logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");
		logger.info("<----"+" InitServlet.loggingExamples()");
	}

	
	/**
	 * Copies each regular file in the pic.dir folder that FileHandler accepts as a picture into
	 * the presentation upload folder; subfolders are skipped.
	 */
	private void copyPictureFilesToUploadFolder() {
		String sourceFolder = PropertiesFileReader.getInstance().getProperty("pic.dir");
		
		File folder = new File(sourceFolder);
		// listFiles() returns null when pic.dir is not a readable directory, and the loop then
		// throws a NullPointerException out of init().
		File[] listOfFiles = folder.listFiles(); 
		int count = 0;
		for (File file : listOfFiles) {
		    if (file.isFile() && FileHandler.isAPictureFile(file.getName())) {
		    	count++;
		        String filename = file.getName();
		        // No separator is added between the doc root and "upload", so
		        // DOC_ROOT_PRESENTATION has to end with one: "/srv/pres/" and "a.jpg" give
		        // "/srv/pres/upload/a.jpg".
		        String targetFile = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "upload" + File.separator + filename;
		        FileHandler.copyFile(file.getAbsolutePath(), targetFile);
		    	logger.info("FILE COUNT [" + count + "]" + "\t" + "COPY FILE [" + filename + "] FROM [" + sourceFolder +"] TO [" + ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "upload" + "]");
		    }
		}
	}
	
	/**
	 * On systems that do not use a backslash separator, sets both JSON message files in the doc
	 * root to mode 664 so a process in the file's group can read and write them.
	 */
	private void changeFilePermissionsForXBEEUser() {
		
		logger.info("----> changeFilePermissionsForXBEEUser()");

		String fileseperator = System.getProperty("file.separator");

		// A backslash in file.separator is taken to mean Windows, where POSIX permissions do not
		// apply.
		if(fileseperator.contains("\\")) {
			logger.info("we run under WINDOWS - FilePermissions are not changed for XBEE user");
		} else {
			logger.info("we run under LINUX - so change FilePermissions vor XBEE user access");
			File file = null;
			
			//beide braucht der user/prozess xbee unter linux
			String[] filename = {"msg_command.json", "msg_event.json"};
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

			
			for (int i = 0; i < filename.length; i++) {
				
				// The file name is appended directly to the doc root, which therefore must end
				// with a separator.
				file = new File(docroot + filename[i]);
				
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();

				perms.add(PosixFilePermission.OWNER_READ); 
				perms.add(PosixFilePermission.OWNER_WRITE);
				perms.add(PosixFilePermission.GROUP_READ);
				perms.add(PosixFilePermission.GROUP_WRITE);
				// With the four permissions above, the set equals mode 664 (rw-rw-r--); group and
				// others get no execute bit.
				perms.add(PosixFilePermission.OTHERS_READ);

				try {
					Files.setPosixFilePermissions(file.toPath(), perms);
				} catch (IOException e) {
					// A missing file raises NoSuchFileException, which is an IOException, so it is
					// logged here and the loop goes on with the next file.
					logger.error("ERROR: IOException while CHANGING PERMISSIONS OF [" + filename[i] + "] FILE IN [" + docroot + "] - DO IT MANUALLY", e);
					e.printStackTrace();
				}
			}
		}
		
		logger.info("<---- changeFilePermissionsForXBEEUser()");
	}
	
	/**
	 * Returns at once on "/" separator systems; otherwise it needs the wtp.deploy system property
	 * and copies its SENSORS_PRESENTATION folder over the doc root.
	 */
	private void runningunderEclipse() {

		if(File.separator.equalsIgnoreCase("/")) {
			return;
		} else {
			String deployFoldr = System.getProperty("wtp.deploy");
			if(deployFoldr == null) {
				// Throws when wtp.deploy is not set, because the source folder path cannot be
				// built without it.
				throw new RuntimeException("ERROR: WE ARE SUPPOSED TO RUN ON WINDOWS BUT HAVe NO DEPLOY FOLDER IN PROPERTY wtp.deploy");
			}
			String srcDir = deployFoldr + File.separator + "SENSORS_PRESENTATION";
			String destDir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			
			// Both folders are checked before copying, so a wrong path fails with a clear message
			// instead of a copy error.
			if(!testIsDirecotry(srcDir)) {
				throw new RuntimeException("ERROR: ["+srcDir+"] IS NOT A DIRECTORY - CHECK PROPERTY wtp.deploy PLUS SENSORS_PRESENTATION (ECLIPSE PROJECt NAME)");
			}
			
			if(!testIsDirecotry(destDir)) {
				throw new RuntimeException("ERROR: ["+destDir+"] IS NOT A DIRECTORY - CHECK PROPERTY wtp.deploy");
			}
			
			//wir harken an die docroot den webcontent an um die lokale version zu positionieren
			try {
				// Copies the whole source tree into destDir, replacing files of the same name and
				// keeping files that exist only in destDir.
				FileUtils.copyDirectory(new File(srcDir), new File(destDir));
			} catch (IOException e) {
				logger.error("ERROR: TRYING TO COPY from docroot [" + srcDir + "] TO [" +destDir +"] BUT SOMETHING WENT WRONG - THIS ERROR SHOULD OLNY APPEAR ON WIN EVIRONMENT!!!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the path exists and is a directory; a missing path or a regular file
	 * gives false.
	 */
	private boolean testIsDirecotry(String dir) {
		boolean retval = false;
		File isDir = new File(dir);
		if(isDir.isDirectory()) {
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	
	/**
	 * On "/" separator systems, sets the doc root directory itself to mode 774 (rwxrwxr--); files
	 * inside it keep their permissions.
	 */
	private void changeFileSystemPermissions() {
		
		logger.info("----> InitServlet.changeFileSystemPermissions()");

		// Compares the whole separator string, so a separator that is neither "\" nor "/" falls
		// through to the last branch and changes nothing.
		if ("\\".equals(System.getProperty("file.separator"))) {

			logger.info("RUNNING ON WINDOWS SYSTEM - NO PERMISSIONS CHANGED");
			
		} else if ("/".equals(System.getProperty("file.separator"))) {
			
			logger.info("RUNNING ON UNIX SYSTEM - NEED TO GIVE GROUP WRITE RIGHTS TOO..");

			String docRoot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			File file = new File(docRoot);
			
			if(!file.isDirectory()) {
				// Also thrown when the doc root does not exist, since isDirectory() is then false;
				// the exception ends the background thread before any JSON file is built.
				throw new RuntimeException("ERROR: file [" + file + "] should be directory but is file");
			}
			
			logger.info("CHANGE FILEPERMISSIONS ON [" + file + "]");
			
			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();

			perms.add(PosixFilePermission.OWNER_READ); 
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_EXECUTE);

			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_WRITE);
			perms.add(PosixFilePermission.GROUP_EXECUTE);

			perms.add(PosixFilePermission.OTHERS_READ);

			try {
				String docRootPath = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				Files.setPosixFilePermissions(Paths.get(docRootPath), perms);
				logger.info("FILEPERMISSIONS ON [" + file + "] CHANGED");
			} catch (IOException e) {
				logger.error("ERROR: EXCEPTION OCCURED WHILE CHANGING FILEPERMISSIONS ON [" + file + "]");
				e.printStackTrace();
				logger.error(e);
			}
		} else {
			logger.info("RUNNING ON ... ? [" + System.getProperty("file.separator")+"]");
		}
		logger.info("<---- InitServlet.changeFileSystemPermissions()");
	}
	
	
	/**
	 * load all time series data to the index page for all pull sensors !
	 */
	private void preloadPullBrickJsonFiles() {
		logger.info("----"+"> InitServlet.preloadPullBrickJsonFiles()");
		
		// The value must be YES or NO in any letter case; any other value throws, and the
		// exception stops run() before the later steps.
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Pull BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPullBricks();
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while (bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				// The file name is "data_" plus the brick's unique ID passed through
				// comformIDToJS, plus ".json"; pull and push bricks share this pattern.
				String jsonfilename = "data_" + new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json";
				logger.debug("creating json file ["+jsonfilename+"] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
			}
		}
		else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPullBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
		}
		logger.info("<----"+" InitServlet.preloadPullBrickJsonFiles()");
	}
	
	
	
	
	/**
	 * load all time series data to the index page for all push sensors !
	 */
	private void preloadPushBrickJsonFiles() {
		logger.info("----"+"> InitServlet.preloadPushBrickJsonFiles()");
		
		// Reads the same preloadpullbrickjsonfiles property as the pull preload, so one switch
		// turns on or off all three preload steps.
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPushBricks();
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while (bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				// Push bricks are written with the same pull writer and the same min/max/avg
				// method as pull bricks.
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				String jsonfilename = "data_" + new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json";
				logger.debug("creating json file ["+jsonfilename+"] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
			}
		}
		else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
		}
		logger.info("<----"+" InitServlet.preloadPushBrickJsonFiles()");
	}
	
	
	/**
	 * load the two hours window data for all active push sensors that have values !
	 */
	private void preloadPushBrickJsonFilesShortView() {
		logger.info("----"+"> InitServlet.preloadPushBrickJsonFilesShortView()");
		
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPushBricks();
			Iterator<BricksDataObject> bl_it = bl.iterator();
			BricksValueFacade bvf = new BricksValueFacade();
			while (bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				// Bricks with no stored values are skipped, so they get no two-hour file.
				long count = bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
				if(count > 0) {
					// Active bricks (status 1) of type "01" go to the digital two-hour writer;
					// active bricks of any other type go to the plain two-hour writer.
					if(bdo.getStatus() == 1 && bdo.getBricktype().equals("01")) {
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDigitalDataJsonFile(bdo);
					}
					else if(bdo.getStatus() == 1 && !bdo.getBricktype().equals("01")) {
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDataJsonFile(bdo);
					}
					else if(bdo.getStatus() == 0 || bdo.getStatus() == -1) {
						// inactive bricks are skipped
					}
					else {
						// Reached only for a status other than 1, 0 or -1; the exception ends the
						// background thread and leaves the remaining bricks unprocessed.
						throw new RuntimeException("ERROR: BRICK ["+bdo+"] TYPE IS PUSH AND ACTIVE - BUT IT MUST BE EITHER ANALOG OR DIGITAL");
					}
				}
			}
		}
		else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
		}
		logger.info("<----"+" InitServlet.preloadPushBrickJsonFilesShortView()");
	}
	/**
	 * Heavy Load Intensive Method running in separate Thread ....
	 * 
	 */
	public void run() {
		
		//wir merken uns die zeit bei Eintritt ...
		long startime = System.currentTimeMillis(); 
		logger.info("=========================> InitServlet.run()");
		
		//hier muessen wir das dateisystem einstellen/anpassen
		changeFileSystemPermissions();

		//preloading JSONFiles for 'trend' and 'realtime' view ...
		preloadPullBrickJsonFiles();
		// Runs after the pull preload, so a push brick whose ID gives the same file name as a pull
		// brick replaces that pull brick's file.
		preloadPushBrickJsonFiles();
		// Writes the two-hour files after the long-range files for the same push bricks.
		preloadPushBrickJsonFilesShortView();
		
		//prepare the index view
		new PrepareIndexView();
		
		// Updated after the index view is prepared, as the last step of the startup work.
		JSONFileUpdate counterfile = new JSONFileUpdate();
		counterfile.updateIndexCounterJSONFile();
		
		//wir merken uns die zeit bei Austritt ...
		long endtime = System.currentTimeMillis(); 
		
		// Elapsed milliseconds are divided by 1000 with seven significant digits, so 12345 ms is
		// logged as 12.345 s.
		BigDecimal timeDiffMS = new BigDecimal(endtime-startime);
	    BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);
	    logger.info("DURATION ="+timeDiffS + " s");
		
		logger.info("<========================= InitServlet.run()");
	}
}
