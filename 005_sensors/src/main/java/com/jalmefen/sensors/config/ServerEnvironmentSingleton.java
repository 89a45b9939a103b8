/*
 * Finds the folders into which the batch and presentation web applications were deployed, and the
 * HTTP port, once at startup, so other code can read them from one shared instance. getInstance
 * builds the object on first use. Its constructor resolves the batch folder, derives the FTP
 * upload folder from it, then resolves the presentation folder. Each folder is found by walking a
 * deploy tree for directories whose name contains a WAR name and whose path contains a webapps
 * marker; the tree is rooted at the wtp.deploy system property when set, else at a fixed
 * per-platform root. isRunEnvLinux picks the platform, and the static determinePortNumber reads
 * the server's HTTP/1.1 connectors.
 */
package com.jalmefen.sensors.config;

import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.util.global.comperator.FileCreatedTimeStampNewestFirstComperator;
import com.jalmefen.util.global.comperator.FileNameDistanceSmallestFirstComperator;
import com.jalmefen.util.global.dto.FileNameDistanceToWARName;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ServerEnvironmentSingleton {

	/**
	 * Set only by getInstance. If the constructor throws BadApplicationConfiguration the
	 * assignment never happens, so the field stays null and the next getInstance call runs the
	 * whole search again.
	 */
	public static ServerEnvironmentSingleton instance = null;

	/**
	 * Fallback roots for the directory walks when the wtp.deploy property is absent; which one is
	 * used depends on isRunEnvLinux.
	 */
	private static final String LINUX_PROPERTY_PATH = "/usr/share/tomcat/webapps/";
	private static final String WINDOWS_PROPERTY_PATH = "C:\\workspace\\";
	/**
	 * WAR names are matched by substring, so "TMOR" also matches a "TMOR_BATCH" directory;
	 * determinePathOfNewlyDeployedWAR breaks such ties by edit distance.
	 */
	private static final String LINUX_TMOR_PRESENTATION_WAR_NAME = "TMOR";
	private static final String WINDOWS_TMOR_PRESENTATION_WAR_NAME = "SENSORS_PRESENTATION";
	private static final String LINUX_TMOR_BATCH_WAR_NAME = "TMOR_BATCH";
	private static final String WINDOWS_TMOR_BATCH_WAR_NAME = "SENSORS_BATCH";
	/**
	 * Both doc roots end with File.separator, so callers can append a file or folder name
	 * directly.
	 */
	public String DOC_ROOT_PRESENTATION = "";
	public String DOC_ROOT_BATCH = "";

	/**
	 * Derived from DOC_ROOT_BATCH in the constructor, e.g. "/usr/share/tomcat/webapps/TMOR_BATCH/"
	 * gives "/usr/share/tomcat/webapps/TMOR_BATCH/ftpupload/".
	 */
	public String FTP_UPLOAD_FOLDER = "";

	private static Logger logger = Logger.getLogger(ServerEnvironmentSingleton.class);

	public static ServerEnvironmentSingleton getInstance() {
		// Construction runs the directory searches; the log lines below read the fields only after
		// they have been filled.
		if (instance == null) {
			instance = new ServerEnvironmentSingleton();
			logger.info(
					"------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			logger.info("TMOR deploy directory for TMOR SERIAL - FilePath WINDOWS: C:\\workspace\\");
			logger.info("TMOR deploy directory for TMOR SERIAL - FilePath LINUX:   /usr/share/tomcat/webapps/");
			logger.info("TMOR deploy directory for TMOR BATCH  - FilePath WINDOWS: C:\\workspace\\");
			logger.info("TMOR deploy directory for TMOR PRESNETATION:              "
					+ System.getProperty("wtp.deploy") + System.getProperty("file.separator"));
			logger.info("*");
			logger.info("CURRENT DOC_ROOT_PRESENTATION: " + instance.DOC_ROOT_PRESENTATION);
			logger.info("CURRENT DOC_ROOT_BATCH:        " + instance.DOC_ROOT_BATCH);
			logger.info("CURRENT FTP_UPLOAD_FOLDER:     " + instance.FTP_UPLOAD_FOLDER);
			logger.info("SINGLETON INSTANCE:     \t\t" + instance);
			logger.info(
					"------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");

		}
		return instance;
	}

	/**
	 * The batch folder must be resolved before FTP_UPLOAD_FOLDER because that value is built from
	 * it; the presentation search is independent and runs last.
	 */
	public ServerEnvironmentSingleton() {
		logger.info("----> ServerEnvironmentSingleton()");
		logger.info("OBTAIN DOC_ROOT_BATCH");
		DOC_ROOT_BATCH = obtainTMORBatchDocRootFolder();
		logger.info("OBTAIN FTP_UPLOAD_FOLDER");
		FTP_UPLOAD_FOLDER = DOC_ROOT_BATCH + "ftpupload" + File.separator;
		logger.info("OBTAIN DOC_ROOT_PRESENTATION");
		DOC_ROOT_PRESENTATION = obtainTMORPresentationDocRootFolderShort();
		logger.info("<---- ServerEnvironmentSingleton()");
	}

	/**
	 * Walks every directory below the wtp.deploy folder when that property is set, otherwise below
	 * the platform root, whose name contains warName. Among those whose
	 * path also contains the platform's webapps marker, it picks the one with the smallest edit
	 * distance to warName. Returns the path without a trailing separator, or throws
	 * BadApplicationConfiguration.
	 */
	private String determinePathOfNewlyDeployedWAR(String warName) {
		// <<<====================================================================
		// RIGHT NOW ITS ASSUMED THAT WE HAVE 2 APPS ONLY, TMOR_BATCH AND
		// TMOR_PRESENTATION/TMOR_SERIAL
		// ===================================================================>>>
		logger.info("----> determinePathOfNewlyDeployedWAR(" + warName + ")");
		// Collects every directory below the root whose own name, not whole path, contains
		// warName.
		ArrayList<File> foundDirecories = new ArrayList<File>();
		String retVal = "";
		try {
			String wtpDeploy = System.getProperty("wtp.deploy");
			if (isRunEnvLinux()) {
				logger.info("isRunEnvLinux() =" + isRunEnvLinux());

				// Files.find with an unlimited depth visits the root itself and every directory
				// below it; the stream is closed by try-with-resources. A missing root raises an
				// IOException, which becomes BadApplicationConfiguration.
				try (Stream<Path> walk = Files.find(Paths.get(wtpDeploy != null ? wtpDeploy : LINUX_PROPERTY_PATH),
						Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(warName)) {
								logger.info("IS DIR " + ele.getAbsolutePath());
								foundDirecories.add(ele);
							} else {
								logger.info("IS FILE " + ele.getAbsolutePath());

							}
						});
				}

			} else {
				try (Stream<Path> walk = Files.find(Paths.get(wtpDeploy != null ? wtpDeploy : WINDOWS_PROPERTY_PATH),
						Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(warName)) {
								foundDirecories.add(ele);
							}
						});
				}
			}
		} catch (IOException ie) {
			throw new BadApplicationConfiguration(
					"ERROR: TRIED TO DETERMINE WHERE TMOR_PRESENTATION IS LOCATED - BUT FAILED", ie);
		}

		// On Windows the marker is "wtpwebapps"; on Linux "webapps", which a "wtpwebapps" path
		// also contains.
		String otherCriteriaInPathName = "";
		if (isRunEnvLinux()) {
			otherCriteriaInPathName = "webapps";
		} else {
			otherCriteriaInPathName = "wtpwebapps";
		}

		// The candidate order comes from this comparator; the later sort by distance reorders the
		// filtered candidates.
		Collections.sort(foundDirecories, new FileCreatedTimeStampNewestFirstComperator());
		logger.info(
				"----------------------------------------------------------------------------------------------------------------------------------------------------");

		String docRoot = "";
		logger.info("FOUND [" + foundDirecories.size() + "] DIRECTORIES");

		ArrayList<FileNameDistanceToWARName> foundDirecoriesDistance = new ArrayList<FileNameDistanceToWARName>();

		for (int i = 0; i < foundDirecories.size(); i++) {
			File aFile = foundDirecories.get(i);
			logger.info("COMPARE DIRECTORY NAME [" + aFile.getAbsolutePath() + "] WITh WAR NAME [" + warName + "]");

			// Only candidates under a webapps-style folder are scored; others are dropped even
			// when their name matches.
			if (aFile.getAbsolutePath().contains(otherCriteriaInPathName)) {

				// <<<==========================================================
				// WE BELEIVE THAT THE LAST ELEMENT ARE ALWAYS THE NAME OF THE
				// WAR FOLDER
				// =============================================================>>>
				logger.info("DIRECTORY NAME [" + aFile.getAbsolutePath() + "] CONTAINS WAR NAME [" + warName + "]");
				// Splitting the absolute path on the platform separator leaves the final segment
				// in lastElement, e.g. "/usr/share/tomcat/webapps/TMOR" gives "TMOR".
				StringTokenizer st = new StringTokenizer(aFile.getAbsolutePath(), File.separator);
				String lastElement = "";
				while (st.hasMoreElements()) {
					lastElement = st.nextToken();
					logger.info(
							"LAST ELEMENT OF DIRECTORY NAME [" + aFile.getAbsolutePath() + "] IS [" + lastElement + "]");
				}

				// Scores how close the folder name is to warName: for warName "TMOR", folder
				// "TMOR" scores 0 and "TMOR_BATCH" scores 6, so the exact match wins.
				int dist = StringUtils.getLevenshteinDistance(lastElement, warName);
				FileNameDistanceToWARName ele = new FileNameDistanceToWARName(aFile, dist);
				logger.info("FILe ELEMENT " + ele);
				foundDirecoriesDistance.add(ele);
			}
		}

		// smallest name distance to the WAR name first
		Collections.sort(foundDirecoriesDistance, new FileNameDistanceSmallestFirstComperator());

		// The loop stops after its first pass, so docRoot is the head of the sorted list; an empty
		// list leaves docRoot empty.
		for (int i = 0; i < foundDirecoriesDistance.size(); i++) {
			FileNameDistanceToWARName aFile = foundDirecoriesDistance.get(i);
			logger.info("[" + i + "]\t DISTANCE [" + aFile.getDistance() + "]\t NAME["
					+ aFile.getFile().getAbsolutePath() + "]\t TS[" + aFile.getFile().lastModified() + "]");
			docRoot = aFile.getFile().getAbsolutePath();
			break;

		}

		if (docRoot.isEmpty()) {
			throw new BadApplicationConfiguration(
					"ERROR: DYNMIC SEARCH OF DOC ROOT DID NOT SUCCEED - CHECK WINDOWS_PROPERTY_PATH AND TRY AGAIN");
		}
		// Splitting on "/" isolates the final segment of a "/"-separated path; a path with no "/"
		// stays one token, and the check then runs against the whole path.
		StringTokenizer st = new StringTokenizer(docRoot, "/");
		String lastElement = "";
		while (st.hasMoreElements()) {
			lastElement = st.nextToken();
		}
		// The returned path has no trailing separator; obtainTMORPresentationDocRootFolderShort
		// appends one.
		if (lastElement.contains(warName)) {
			retVal = docRoot;
			logger.info("<---- determinePathOfNewlyDeployedWAR(" + warName + ") retVal=" + retVal);

			return retVal;
		} else {
			logger.info("DEBUG xyz123 14");
			throw new BadApplicationConfiguration("ERROR: WE EXPECTED THE LAST SUB DIR TO CONTAINS THE NAME "
					+ LINUX_TMOR_PRESENTATION_WAR_NAME + " BUT IS [" + lastElement
					+ "] - CHECK DEPLOMENT NAME OF APP UNTER LINUX");
		}

	}

	/**
	 * Searches only the fixed default roots, ignoring wtp.deploy, for directories whose name
	 * contains the platform's batch WAR name.
	 */
	private String determinePathOfNewlyDeployedTMORBatchWAR() {
		// <<<====================================================================
		// RIGHT NOW ITS ASSUMED THAT WE HAVE 2 APPS ONLY, TMOR_BATCH AND
		// TMOR_PRESENTATION/TMOR_SERIAL
		// ===================================================================>>>

		ArrayList<File> foundDirecories = new ArrayList<File>();
		String retVal = "";
		try {
			if (isRunEnvLinux()) {
				try (Stream<Path> walk = Files.find(Paths.get(LINUX_PROPERTY_PATH), Integer.MAX_VALUE,
						(filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(LINUX_TMOR_BATCH_WAR_NAME)) {
								foundDirecories.add(ele);
							}
						});
				}

			} else {
				try (Stream<Path> walk = Files.find(Paths.get(WINDOWS_PROPERTY_PATH), Integer.MAX_VALUE,
						(filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(WINDOWS_TMOR_BATCH_WAR_NAME)) {
								foundDirecories.add(ele);
							}
						});
				}
			}
		} catch (IOException ie) {
			throw new BadApplicationConfiguration(
					"ERROR: TRIED TO DETERMINE WHERE TMOR_PRESENTATION IS LOCATED - BUT FAILED", ie);
		}

		String otherCriteriaInPathName = "";
		if (isRunEnvLinux()) {
			otherCriteriaInPathName = "webapps";
		} else {
			otherCriteriaInPathName = "wtpwebapps";
		}

		// Unlike the presentation search there is no distance scoring: the first candidate in
		// comparator order whose path contains the marker is taken.
		Collections.sort(foundDirecories, new FileCreatedTimeStampNewestFirstComperator());
		System.out.println(
				"----------------------------------------------------------------------------------------------------------------------------------------------------");

		String docRoot = "";
		for (int i = 0; i < foundDirecories.size(); i++) {
			File aFile = foundDirecories.get(i);
			logger.info("[" + i + "]\t NAME[" + aFile.getAbsolutePath() + "]\t TS[" + aFile.lastModified() + "]");
			if (aFile.getAbsolutePath().contains(otherCriteriaInPathName)) {
				logger.info("[" + i + "]\t NAME[" + aFile.getAbsolutePath() + "]\t TS[" + aFile.lastModified()
						+ "] IS CHOOSEN");
				docRoot = aFile.getAbsolutePath();
				break;
			}
		}

		// Reached when no directory matched both the name and the marker, or the walk found no
		// batch directory at all.
		if (docRoot.isEmpty()) {
			throw new BadApplicationConfiguration(
					"ERROR: DYNMIC SEARCH OF DOC ROOT DID NOT SUCCEED - CHECK WINDOWS_PROPERTY_PATH AND TRY AGAIN");
		}
		// The final segment is taken with the platform's own separator ("/" or "\"), and the
		// result gets a trailing File.separator, e.g. ".../webapps/TMOR_BATCH/".
		if (isRunEnvLinux()) {
			StringTokenizer st = new StringTokenizer(docRoot, "/");
			String lastElement = "";
			while (st.hasMoreElements()) {
				lastElement = st.nextToken();
			}
			if (lastElement.contains(LINUX_TMOR_BATCH_WAR_NAME)) {
				retVal = docRoot + File.separator;
				return retVal;
			} else {
				throw new BadApplicationConfiguration("ERROR: WE EXPECTED THE LAST SUB DIR TO CONTAINS THE NAME "
						+ LINUX_TMOR_BATCH_WAR_NAME + " BUT IS [" + lastElement
						+ "] - CHECK DEPLOMENT NAME OF APP UNTER LINUX");
			}
		} else {
			StringTokenizer st = new StringTokenizer(docRoot, "\\");
			String lastElement = "";
			while (st.hasMoreElements()) {
				lastElement = st.nextToken();
			}
			if (lastElement.contains(WINDOWS_TMOR_BATCH_WAR_NAME)) {
				retVal = docRoot + File.separator;
				return retVal;
			} else {
				throw new BadApplicationConfiguration("ERROR: WE EXPECTED THE LAST SUB DIR TO CONTAINS THE NAME "
						+ WINDOWS_TMOR_BATCH_WAR_NAME + " BUT IS [" + lastElement
						+ "] - CHECK DEPLOMENT NAME OF APP OR ECLIPSE PROJECT NAME UNTER WINDOWS");
			}
		}

	}

	/**
	 * Same search as the no-argument overload, but rooted at startPath, which
	 * obtainTMORBatchDocRootFolder builds from wtp.deploy.
	 */
	private String determinePathOfNewlyDeployedTMORBatchWAR(String startPath) {
		ArrayList<File> foundDirecories = new ArrayList<File>();
		String retVal = "";
		try {
			if (isRunEnvLinux()) {
				// startPath keeps the trailing separator added by the caller; Paths.get accepts
				// it.
				try (Stream<Path> walk = Files.find(Paths.get(startPath), Integer.MAX_VALUE,
						(filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(LINUX_TMOR_BATCH_WAR_NAME)) {
								foundDirecories.add(ele);
							}
						});
				}

			} else {
				try (Stream<Path> walk = Files.find(Paths.get(startPath), Integer.MAX_VALUE,
						(filePath, fileAttr) -> fileAttr.isDirectory())) {
					walk.forEach(filePath -> {
							File ele = filePath.toFile();
							if (ele.getName().contains(WINDOWS_TMOR_BATCH_WAR_NAME)) {
								foundDirecories.add(ele);
							}
						});
				}
			}
		} catch (IOException ie) {
			throw new BadApplicationConfiguration(
					"ERROR: TRIED TO DETERMINE WHERE TMOR_PRESENTATION IS LOCATED - BUT FAILED", ie);
		}

		String otherCriteriaInPathName = "";
		if (isRunEnvLinux()) {
			otherCriteriaInPathName = "webapps";
		} else {
			otherCriteriaInPathName = "wtpwebapps";
		}

		Collections.sort(foundDirecories, new FileCreatedTimeStampNewestFirstComperator());
		System.out.println(
				"----------------------------------------------------------------------------------------------------------------------------------------------------");

		String docRoot = "";
		for (int i = 0; i < foundDirecories.size(); i++) {
			File aFile = foundDirecories.get(i);
			logger.info("[" + i + "]\t NAME[" + aFile.getAbsolutePath() + "]\t TS[" + aFile.lastModified() + "]");
			if (aFile.getAbsolutePath().contains(otherCriteriaInPathName)) {
				logger.info("[" + i + "]\t NAME[" + aFile.getAbsolutePath() + "]\t TS[" + aFile.lastModified()
						+ "] IS CHOOSEN");
				docRoot = aFile.getAbsolutePath();
				break;
			}
		}

		if (docRoot.isEmpty()) {
			throw new BadApplicationConfiguration(
					"ERROR: DYNMIC SEARCH OF DOC ROOT DID NOT SUCCEED - CHECK WINDOWS_PROPERTY_PATH AND TRY AGAIN");
		}
		if (isRunEnvLinux()) {
			StringTokenizer st = new StringTokenizer(docRoot, "/");
			String lastElement = "";
			while (st.hasMoreElements()) {
				lastElement = st.nextToken();
			}

			if (lastElement.contains(LINUX_TMOR_BATCH_WAR_NAME)) {
				retVal = docRoot + File.separator;
			} else {
				throw new BadApplicationConfiguration("ERROR: WE EXPECTED THE LAST SUB DIR TO CONTAINS THE NAME "
						+ LINUX_TMOR_BATCH_WAR_NAME + " BUT IS [" + lastElement
						+ "] - CHECK DEPLOMENT NAME OF APP UNTER LINUX");
			}

			return retVal;
		} else {
			StringTokenizer st = new StringTokenizer(docRoot, "\\");
			String lastElement = "";
			while (st.hasMoreElements()) {
				lastElement = st.nextToken();
			}
			if (lastElement.contains(WINDOWS_TMOR_BATCH_WAR_NAME)) {
				retVal = docRoot + File.separator;
				return retVal;
			} else {
				throw new BadApplicationConfiguration("ERROR: WE EXPECTED THE LAST SUB DIR TO CONTAINS THE NAME "
						+ WINDOWS_TMOR_BATCH_WAR_NAME + " BUT IS [" + lastElement
						+ "] - CHECK DEPLOMENT NAME OF APP OR ECLIPSE PROJECT NAME UNTER WINDOWS");
			}
		}

	}

	/**
	 * Lists HTTP/1.1 connectors from the platform MBean server and reduces their ports to one
	 * string. Any failure while querying, including hostname lookup, is logged and rethrown as
	 * BadApplicationConfiguration.
	 */
	public static String determinePortNumber() {
		ArrayList<String> endPoints = new ArrayList<String>();
		ArrayList<String> hosts = new ArrayList<String>();

		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// The query keeps only Connector MBeans whose protocol attribute equals "HTTP/1.1";
			// the port comes from the ObjectName key property, not from an attribute.
			Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
					Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
			String hostname = InetAddress.getLocalHost().getHostName();
			// One endpoint is recorded per connector and per address of the local hostname, so a
			// port appears once for each address.
			InetAddress[] addresses = InetAddress.getAllByName(hostname);
			for (Iterator<ObjectName> i = objs.iterator(); i.hasNext();) {
				ObjectName obj = i.next();
				String scheme = mbs.getAttribute(obj, "scheme").toString();
				String port = obj.getKeyProperty("port");
				for (InetAddress addr : addresses) {
					String host = addr.getHostAddress();
					String ep = scheme + "://" + host + ":" + port;
					endPoints.add(ep);
					hosts.add(host);
				}
			}
		} catch (Exception rex) {
			logger.error(
					"ERROR: WHILe DETERMINING THE PORT NUMBEr UNDER WHICH THE APP RUNS CREATED AN EXCPETION [" + rex
							+ "]",
					rex);
			throw new BadApplicationConfiguration("CAN NOT DETERMINE THE PORT NUMBER UNDEr WHICH THE APP IS RUNNING",
					rex);
		}

		ArrayList<String> consensusPort = new ArrayList<String>();
		for (int i = 0; i < endPoints.size(); i++) {
			String endpoint = endPoints.get(i);

			String[] endpointparts = endpoint.split(":");
			int le = endpointparts.length;
			if (le > 0) {
				String port = endpointparts[le - 1];
				consensusPort.add(port);
			}
		}

		String returnPort = "";
		// Because j starts at g, each gg equals itself and sets returnPort; the pass for the last
		// g therefore leaves returnPort at the last collected port, e.g. ["8080", "8443"] gives
		// "8443". Which entry is last follows the iteration order of the queried set.
		if (consensusPort.size() > 1) {
			for (int g = 0; g < consensusPort.size(); g++) {
				String gg = consensusPort.get(g);
				for (int j = g; j < consensusPort.size(); j++) {
					String jj = consensusPort.get(j);
					if (gg.equals(jj)) {
						returnPort = gg;
					} else if (gg.equals("") || jj.equals("")) {
						if (gg.equals("80") || jj.equals("80")) {
							returnPort = "80";
							break;
						}

					}
				}

			}
			return returnPort;
		} else if (consensusPort.size() == 1) {
			returnPort = consensusPort.get(0);
		} else if (consensusPort.size() == 0) {
			returnPort = "80";
		}

		return returnPort;
	}

	/**
	 * Uses the no-argument batch search when wtp.deploy is absent, else roots the search at
	 * wtp.deploy plus the separator; either way the result ends with a separator.
	 */
	public String obtainTMORBatchDocRootFolder() {
		String depolydir = "";
		if (System.getProperty("wtp.deploy") == null) {
			// no wtp.deploy property: search the default deploy locations
			depolydir = determinePathOfNewlyDeployedTMORBatchWAR();
		} else {
			depolydir = System.getProperty("wtp.deploy") + System.getProperty("file.separator");
			depolydir = determinePathOfNewlyDeployedTMORBatchWAR(depolydir);
		}
		System.out.println("depolydir " + depolydir);
		return depolydir;
	}

	public String obtainTMORPresentationDocRootFolderShort() {
		String depolydir = System.getProperty("wtp.deploy") + System.getProperty("file.separator");
		// determinePathOfNewlyDeployedWAR reads wtp.deploy itself, so only the WAR name differs
		// per platform here.
		if (isRunEnvLinux()) {
			depolydir = determinePathOfNewlyDeployedWAR(LINUX_TMOR_PRESENTATION_WAR_NAME);
		} else {
			depolydir = determinePathOfNewlyDeployedWAR(WINDOWS_TMOR_PRESENTATION_WAR_NAME);
		}
		// Adds the trailing separator that determinePathOfNewlyDeployedWAR leaves off.
		return depolydir + File.separator;
	}

	/**
	 * Any separator without a backslash counts as Linux, so every non-Windows platform takes the
	 * Linux names, roots and markers.
	 */
	private synchronized boolean isRunEnvLinux() {
		boolean retval = false;
		String fileseperator = System.getProperty("file.separator");
		if (fileseperator.contains("\\")) {
			retval = false;
		} else {
			retval = true;
		}
		return retval;
	}

}
