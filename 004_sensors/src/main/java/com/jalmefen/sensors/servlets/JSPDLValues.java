/*
 * Backs the download page. GET optionally deletes one file named by the deleteFileWithName
 * parameter, then lists the regular files of the download folder, sorts them and forwards to
 * download.jsp. POST is an AJAX endpoint that asks PrepareDataDownload to create a new download
 * and answers with plain text "success" or "failure". The download folder is DOC_ROOT_PRESENTATION
 * plus the downloaddata.foldername property, built the same way by the listing and by the deletion
 * check. Both handlers run the base class's doGet and canUserAccessPage before doing any work.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareDataDownload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.xbee.dto.FileDescDataObject;
import com.jalmefen.util.global.dto.FileDescDataObjectCreatedTimeStampComparator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPDLValues extends JSPAbstractTMOR {
	
	private static final long serialVersionUID = 1L;

	/**
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(JSPDLValues.class);
	/**
	 * logger for request timing.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ DOWNLOAD PAGE doGet");
		long start = System.currentTimeMillis();
		HttpSession session = null;

		super.doGet(request, response);
		session = request.getSession(true);
		boolean permitted = canUserAccessPage();
		if (permitted) {
			doGetInterna(request, response);
		}
		
		long end = System.currentTimeMillis();

		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();

		long time = end - start;
		// Fields in order are the label, elapsed ms, session id, start and end epoch ms, the
		// access flag and the principal.
		loggerTiming.info("TIMING\tJSPDLValues.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ DOWNLOAD PAGE doGet");
	}
	
	
	/**
	 * The returned session is not used by doGet.
	 */
	private HttpSession doGetInterna(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// A delete is attempted whenever the parameter is present, even when it is empty; an empty
		// name resolves to the folder itself and fails the containment check below.
		if (isThisFileDeleteCOmmand(request)) {
			PrepareDataDownload pre = new PrepareDataDownload();
			String filetodel = request.getParameter("deleteFileWithName");
			// Only a name that resolves directly inside the folder is deleted; any other name is
			// only logged as a warning.
			if (isFileInDownloadFolder(filetodel)) {
				pre.deleteFile(filetodel);
			} else {
				logger.warn("File to delete is not in the download folder: " + filetodel);
			}
		}
		
		// Listing happens after the delete, so a removed file no longer appears on the page.
		ArrayList<FileDescDataObject> fileinfolist = createFileListOfDownloadFolder();
		orderFilesByCreatedtimeStamp(fileinfolist);

		HttpSession session = request.getSession(true);
		// The list is stored in the session rather than the request, so it outlives this request
		// and is replaced on every permitted GET.
		session.setAttribute("directoryfilelist", fileinfolist);
		String message = "Download data";
		
		request.setAttribute("message", message);
		request.getRequestDispatcher("download.jsp").forward(request, response);

		return session;
	}
	
	
	/**
	 * Returns "success" without creating anything when the ajax parameter is absent or empty; only
	 * an exception thrown by createDownload turns the result into "failure".
	 */
	private String processCreateDownloadAJAXRequest(HttpServletRequest request) {
		String retval = "success";
		
		String ajaxtxt = request.getParameter("ajax");
		if (null != ajaxtxt && !ajaxtxt.isEmpty()) {
			try {
				PrepareDataDownload pdd = new PrepareDataDownload();
				pdd.createDownload();
			} catch (Exception e) {
				e.printStackTrace();
				retval = "failure";
			}
		}
		
		return retval;
	}

	
	private ArrayList<FileDescDataObject> createFileListOfDownloadFolder() throws IOException {
		String directory = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		directory = directory + System.getProperty("file.separator") + PropertiesFileReader.getInstance().getProperty("downloaddata.foldername");
		File f = new File(directory);
		ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();
		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null when the path is not a directory or cannot be read, and that case
		// yields an empty list.
		File[] listed = f.listFiles();
		if (listed != null) {
			files.addAll(Arrays.asList(listed));
		}
		
		
		Iterator<File> files_it = files.iterator();
			while(files_it.hasNext()) {
				File fi = (File)files_it.next();
				
				Path fiPath = fi.toPath();
				// Attributes are read for every entry, directories included, before the isFile
				// filter; an IOException here propagates out of doGet.
				BasicFileAttributes attr =
				        Files.readAttributes(fiPath, BasicFileAttributes.class);
				FileTime creationTime = attr.creationTime();
				
				
				if (fi.isFile()) {
					FileDescDataObject ne = new FileDescDataObject();
					ne.setName(fi.getName());
					ne.setSize(fi.length());
					// The stored timestamp is the file's creation time in epoch milliseconds,
					// which is the value the sort works on.
					ne.setCreatedtimestamp(creationTime.toMillis());
					fileinfolist.add(ne);
				}
				
		}
		
		return fileinfolist;
	}
	
	/**
	 * Both paths are made canonical before comparison: "data.csv" has the folder as its parent and
	 * passes, while "../x.csv" and "sub/x.csv" have other parents and return false.
	 */
	private boolean isFileInDownloadFolder(String filename) throws IOException {
		String directory = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		directory = directory + System.getProperty("file.separator") + PropertiesFileReader.getInstance().getProperty("downloaddata.foldername");
		File folder = new File(directory).getCanonicalFile();
		File target = new File(folder, filename).getCanonicalFile();
		return folder.equals(target.getParentFile());
	}

	private void orderFilesByCreatedtimeStamp(ArrayList<FileDescDataObject> listToSort) {
		Comparator<FileDescDataObject> byrules = new FileDescDataObjectCreatedTimeStampComparator();
		Collections.sort(listToSort, byrules);
	}


	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// Runs the base class's GET handling first, as the GET path does, before the access check.
		super.doGet(request, response);
		/*
		 * Prepare output for AJAX request.
		 * Requests creating a data file through the PrepareDataDownload class.
		 */
		String resonse = canUserAccessPage() ? processCreateDownloadAJAXRequest(request) : "failure";
        response.setContentType("text/plain");  // Set content type of the response so that jQuery knows what it can expect.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(resonse); // Write response body.
        
        
        		
		HttpSession session = request.getSession(true);

		long end = System.currentTimeMillis();
		long time = end - start;
		
		// This line records only the label, elapsed ms, session id, start and end, with no access
		// flag or principal.
		loggerTiming.info("TIMING\tJSPDLValues.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);

	}

	/**
	 * Returns true for any non-null value, including an empty string.
	 */
	private boolean isThisFileDeleteCOmmand(HttpServletRequest request) {
		boolean retval = true;

		String filetodel = request.getParameter("deleteFileWithName");
		if (filetodel == null) {
			retval = false;
		}		
		
		return retval;
	}

}
