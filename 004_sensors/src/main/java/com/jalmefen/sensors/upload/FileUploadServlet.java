/*
 * Handles multipart image uploads posted by logged-in users. doPost first checks the Shiro login.
 * It then checks that the last segment of the request URL appears in a flexmenu.xml entry allowed
 * for the user's roles, and only then calls doPostInterna. doPostInterna saves each file part
 * under an upper-cased name in the pic.dir folder, builds a compressed or resized JPEG and a
 * thumbnail, and copies all three into the presentation doc root's upload folder. The outcome goes
 * into the "message" request attribute and the request is forwarded to /upload_message.jsp, while
 * doPost writes one timing line per call.
 */
package com.jalmefen.sensors.upload;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.config.xml.XMLFileMenuDefinitionReader;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.sensors.util.JPEG_FileCompressor;
import com.jalmefen.sensors.util.JPEG_Resizer;
import com.jalmefen.util.global.dto.MenuEntryDataObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * This servlet handles file upload request
 * 
 */
public class FileUploadServlet extends HttpServlet {
	private static final long serialVersionUID = 13457836L;

	 private static Logger logger = Logger.getLogger(FileUploadServlet.class);
	 /**
	  * Timing lines go to a separately named logger so they can be routed apart from the class
	  * log.
	  */
	 private static Logger loggerTiming = Logger.getLogger("timingLogger");
	 
    // Path to save files
    
    private static final String UPLOAD_DIRECTORY = PropertiesFileReader.getInstance().getProperty("pic.dir");
    
    // upload settings
    private static final int MEMORY_THRESHOLD   = 1024 * 1024 * 3;  // 3MB
    /**
     * Per-item limit; a larger file makes parseRequest throw, which ends in the error message
     * rather than a partial write.
     */
    private static final int MAX_FILE_SIZE      = 1024 * 1024 * 40; // 40MB
    /**
     * Limit for the whole multipart body, form fields included.
     */
    private static final int MAX_REQUEST_SIZE   = 1024 * 1024 * 50; // 50MB
     
    /**
     * Upon receiving file upload submission, parses the request to read
     * upload data and saves the file on disk.
     */
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            																					throws ServletException, IOException {
    
    	logger.info("======>> @ FileUploadServlet PAGE doPost");
    	long start = System.currentTimeMillis();
    	 // The session is created even for anonymous callers so the timing line below always has
    	 // an id to log.
    	 HttpSession session = request.getSession(true);
       boolean permitted = false;
       
       // When this is false the user has already been forwarded to login, so nothing more is
       // written here and permitted stays false in the timing line.
       if ( isUserLoggedIn(request, response) )
       {
    	   Subject currentUser = SecurityUtils.getSubject();   
         permitted = hasPermissionForUserRole(request, currentUser);
         if ( permitted )
         {
          doPostInterna(request, response);
         }
         else
         {
          // Authenticated users without a matching menu entry get a 301 to /version.html instead
          // of an error page.
          response.setStatus(301);
          response.setHeader("Location", "/version.html");
          logger.info("REDIRECT");
         }
       }
       long end = System.currentTimeMillis();
       
       long time = (end-start);
       // Tab-separated fields: label, elapsed ms, session id, start, end, permission result.
       loggerTiming.info("TIMING"+"\t"+"FileUploadServlet.doPost()"+"\t"+(time)+"\t"+session.getId()+"\t"+start+"\t"+end+"\t"+permitted);   
       logger.info("<<====== @ FileUploadServlet PAGE doPost");
   }
        

  private void doPostInterna(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
   String targetFolder = PropertiesFileReader.getInstance().getProperty("pic.dir");
        String reqsource = whereIsItFrom(request);
        // An absent or empty iComeFrom parameter is recorded as "notKnown".
        if(reqsource!=null&&!reqsource.isEmpty()){
            request.setAttribute("requestSource",reqsource);
        }else{
            request.setAttribute("requestSource","notKnown");
        }
         
        // checks if the request actually contains upload file
        if (!ServletFileUpload.isMultipartContent(request)) {
            PrintWriter writer = response.getWriter();
            writer.println("Error: FILE UPLOAD ERROR - Form must has enctype=multipart/form-data.");
            writer.flush();
            
            // This throw happens outside the try below, so it leaves doPost and the timing line is
            // not written.
            throw new BadDataInputRuntimeException("Error: FILE UPLOAD ERROR - Form must has enctype=multipart/form-data.");
        }
         
        // configures upload settings
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // sets memory threshold - beyond which files are stored in disk
        factory.setSizeThreshold(MEMORY_THRESHOLD);
         
        // sets temporary location to store files
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
        final ServletFileUpload upload = new ServletFileUpload(factory);
         
        // sets maximum size of upload file
        upload.setFileSizeMax(MAX_FILE_SIZE);
         
        // sets maximum size of request (include file + form data)
        upload.setSizeMax(MAX_REQUEST_SIZE);
         
        // constructs the directory path to store upload file
        String uploadPath = getServletContext().getRealPath("") + File.separator + UPLOAD_DIRECTORY;
        // The context-relative path built above is replaced, so files land directly in the pic.dir
        // folder as configured.
        uploadPath = targetFolder;
         
        // creates the directory if it does not exist
        File uploadDir = new File(uploadPath);
        if (!uploadDir.exists()) {
            // mkdir creates only the last directory level, so the parent of pic.dir must already
            // exist.
            uploadDir.mkdir();
        }
        
        try {
            // parses the request's content to extract file data
            
            final List<FileItem> formItems = upload.parseRequest(request);
            // Collects the stored upper-case names in request order; fileNameToRemember is left
            // holding the last one.
            final ArrayList<String> fileNameToRememberList = new ArrayList<String>();
            String fileNameToRemember ="";
            
            
            if (formItems != null && formItems.size() > 0) {
                // iterates over form's fields
                for (FileItem item : formItems) {
                    // processes only fields that are not form fields
                    if (!item.isFormField()) {
                        // Keeps only the final path component as File parses it, then upper-cases
                        // it, e.g. "img_01.jpg" becomes "IMG_01.JPG"; same-named parts overwrite
                        // each other on disk.
                        final String	fileName = new File(item.getName()).getName().toUpperCase(Locale.ENGLISH);
                        fileNameToRemember = fileName;
                        fileNameToRememberList.add(fileNameToRemember);
                        String filePath = uploadPath + File.separator + fileName.toUpperCase(Locale.ENGLISH);
                       
                        File storeFile = new File(filePath);
                        // saves the file on disk
                        item.write(storeFile);
                        request.setAttribute("message",
                                "Upload has been done successfully!");
                    }
                }
            }
            
            String contextPath=new File(getServletContext().getRealPath("/")).getName();
            String source = uploadPath + File.separator + fileNameToRemember;
            for(int i=0;i<fileNameToRememberList.size();i++){
                String filename = fileNameToRememberList.get(i);  
                // The stored names are already upper-case, so newFileName equals filename and the
                // move targets the same path.
                java.nio.file.Path toRename = Paths.get(uploadPath + File.separator + filename);  
                String newFileName = filename.toUpperCase(Locale.ENGLISH);
                java.nio.file.Path resultt =  java.nio.file.Files.move(toRename, toRename.resolveSibling(uploadPath +File.separator +newFileName), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println(resultt);
            }
    

            // The f == 0 clause runs the body once even with no file parts; source is then the
            // upload directory itself, isFile fails and the error message is shown.
            for (int f = 0; f == 0 || f < fileNameToRememberList.size(); f++) {
            if (f < fileNameToRememberList.size()) {
              fileNameToRemember = fileNameToRememberList.get(f);
              source = uploadPath + File.separator + fileNameToRemember;
            }
            String compressedFileName = "";
            File theNewOne = new File(source);
            if (!theNewOne.isFile()){
              throw new RuntimeException("ERROR: THE UPLOADED FILE ["+source+"] CAN NOT BE ACCESSED");
            }
            // Size chooses the route: over 1 MB with a side over 2048 px is resized, over 1 MB
            // otherwise is compressed with factor 0.25, and 1 MB or less with factor 0.5.
            double bytes = theNewOne.length();
            double megabyte = bytes / (1024 * 1024);
            if (megabyte>1){ // 1 MB
              int w = JPEG_Resizer.readImageWidth(theNewOne);
              int h =JPEG_Resizer.readImageHight(theNewOne);
              int goalH = 0; int goalW =0;
              float ratio = 0f;
              // Aspect ratio is kept with the shorter side set to 768, e.g. 4000x3000 gives ratio
              // 1.333 and 1024x768, while 3000x4000 gives 768x1024; a square image takes the else
              // branch as 768x768.
              if(w > 2*1024 || h > 2*1024){
                if(w>h){
                  goalH = 768;
                  ratio = (float) w / (float) h;
                  goalW = Math.round((goalH * ratio));
                }else{
                  goalW = 768;
                  ratio = (float)h/(float)w;
                  goalH = Math.round((goalW * ratio));  
                }
                String copmressByResizeFileTargetName=""+theNewOne;
                // Removes every listed ".JPG" spelling anywhere in the path, not only at the end;
                // the name part is already upper-case, so "/pics/IMG_01.JPG" becomes
                // "/pics/IMG_01_COMPRESSED.JPG".
                copmressByResizeFileTargetName = copmressByResizeFileTargetName.replace(".JPG", "").replace(".Jpg", "").replace(".JPg", "").replace(".jPG", "").replace(".jpG", "").replace(".jPg", "").replace(".JpG", "");
                copmressByResizeFileTargetName+="_COMPRESSED"+".JPG";
                compressedFileName= JPEG_Resizer.resizeImage(theNewOne, copmressByResizeFileTargetName, goalW, goalH);

              }else{
                compressedFileName = JPEG_FileCompressor.compress(source,((float)0.25));
              }
            }
            else{
              compressedFileName = JPEG_FileCompressor.compress(source,((float)0.5));
            }
            
            // DOC_ROOT_PRESENTATION is concatenated without a separator, so it must end with one.
            final String targetFile = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload"+File.separator+fileNameToRemember;
            final String targetFileCompressed = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload"+File.separator+new File(compressedFileName).getName();
            
            // Original, compressed and thumbnail files are all copied with the same collision
            // flag.
            FileHandler.copyFile(source, targetFile, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);
            FileHandler.copyFile(compressedFileName, targetFileCompressed, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);
            // The thumbnail is made from the original upload, not from the compressed copy.
            String fileTHumb = JPEG_Resizer.resizeImageToThumb(source);
            String targetFileTHumb = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload"+File.separator+new File(fileTHumb).getName();
            FileHandler.copyFile(fileTHumb, targetFileTHumb, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);
            System.out .println("contextPath: "+contextPath+"\ttargetFile "+targetFile+"\tsource "+source);
            }
            
          }
          catch (Exception ex) {
              // Any failure in parsing, writing, image processing or copying stops the loop; files
              // handled before it stay on disk, and the exception text becomes the message.
              request.setAttribute("message",
                      "There was an error: " + ex.getMessage());
          }
          // redirects client to message page
          getServletContext().getRequestDispatcher("/upload_message.jsp").forward(
                  request, response);
		
	}

	/**
	 * Returns the raw iComeFrom parameter, which is null when it is absent.
	 */
	private String whereIsItFrom(HttpServletRequest request) {
        String iComeFrom="";
          iComeFrom = request.getParameter("iComeFrom");
        logger.info("iComeFrom "+iComeFrom);
        return iComeFrom;
    }
      
   /**
    * If the user is not authenticated, the full URL and the request object are stored in the Shiro
    * session under REQUESTED_URL and REQUESTED_REQ, the request is forwarded to "login", and false
    * is returned; callers must not write to the response after that.
    */
   public boolean isUserLoggedIn(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException   {
    logger.info("-----> isUserLoggedIn("+request+", "+response+")");
   	boolean retval = false;
   	Subject currentUser;
   	currentUser = SecurityUtils.getSubject();
   	if ( !currentUser.isAuthenticated() )
   	{
        retval=false;
   		Session session = currentUser.getSession();
   		session.setAttribute("REQUESTED_URL", getFullURL(request));
   		session.setAttribute("REQUESTED_REQ", request);
		request.getRequestDispatcher("login").forward(request,response);
   	}
   	else
   	{
   		retval = true;
   	}
    logger.info("<----- isUserLoggedIn("+request+", "+response+")");
   	return retval;  
   }
   
   /**
    * Rebuilds the URL the client called, appending "?query" only when a query string exists.
    */
   public static String getFullURL(HttpServletRequest request) 
   {
     StringBuffer requestURL = request.getRequestURL();
     String queryString = request.getQueryString();

     if (queryString == null) 
     {
       return requestURL.toString();
     } 
     else 
     {
       return requestURL.append('?').append(queryString).toString();
     }
   }
   
	  
   /**
    * The page name is the last "/" segment cut at "?", e.g. ".../app/upload?x=1" gives "upload".
    * Access is granted if any role-filtered menu href contains it, ignoring case, so the substring
    * also matches longer hrefs. The result is false when the xsd is missing or parsing throws.
    */
   public boolean hasPermissionForUserRole(HttpServletRequest request, Subject currentUser) 
   {
        String fullURL = getFullURL(request);
        String lastPartOfURL = extractLastPartOfURL(fullURL);
        
	    StringTokenizer st = new StringTokenizer(lastPartOfURL,"?");
	    String page = st.nextToken();
        boolean retVal = false;
        String xmldir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"xml"+File.separator;

	    File xsdfile = new File(xmldir+"flexmenu.xsd");
	    File xmlfile = new File(xmldir+"flexmenu.xml");
	     
	    // Only the xsd is checked; a missing or invalid xml file fails inside parse and is caught,
	    // leaving retVal false.
	    if(xsdfile.exists() && !xsdfile.isDirectory()) 
	    {
	        logger.debug("flexmenu.xsd EXISTS - LETS PARSE IT");
	    	
	        XMLFileMenuDefinitionReader nxml;
	   		try {
	   			nxml = new XMLFileMenuDefinitionReader(xsdfile);
		    	ArrayList<MenuEntryDataObject> meList	= nxml.parse(xmlfile);
		    	meList = getAllMenuPointsForUser(meList,currentUser);
		    	
	            int countPermittedUrls=0;
		    	for( int i=0;i<meList.size();i++ )
		    	{
		    		MenuEntryDataObject aMenuPoint = meList.get(i);
		    		String urlOfMenuPoint = aMenuPoint.getHreflinkto().toLowerCase();
		    		if ( urlOfMenuPoint.contains(page.toLowerCase()) )
		    		{
                        countPermittedUrls++;
                    }
		    	}
                        // One matching entry is enough; duplicates from getAllMenuPointsForUser
                        // only raise the count.
                        if(countPermittedUrls>0){
                          retVal=true;
                        }
                        for(int i=0;i<100;i++){
                            System.out.println("PAGE ["+page+"]\t COUNT ["+countPermittedUrls+"]\t RETVAL ["+retVal+"]");
                        }
	   		} catch (Exception rd) {
	   			rd.printStackTrace();
	   		}
	        
            }
	   		return retVal;
   }
  
   /**
    * Splits each entry's role string on ":" and keeps the entry once for every token that is "*"
    * or a role the subject has. For an admin user, "admin:*" therefore adds the entry twice.
    */
   private ArrayList<MenuEntryDataObject> getAllMenuPointsForUser(ArrayList<MenuEntryDataObject> wholeMenu, Subject currentUser) 
   {
    	ArrayList<MenuEntryDataObject> retval = new ArrayList<MenuEntryDataObject>();
	    Iterator<MenuEntryDataObject> wholeMenu_it = wholeMenu.iterator();
	    
	    while(wholeMenu_it.hasNext())
	    {
	    	MenuEntryDataObject aMenuPoint = wholeMenu_it.next();
	    	String allRolesForTHisMenu = aMenuPoint.getShiroUserRoles();
	    	 StringTokenizer st = new StringTokenizer(allRolesForTHisMenu,":");
		     
		     while	( st.hasMoreElements() )
	 	     {
	 	    	String aRole =(String) st.nextElement();
	 	    	if ( aRole.equals("*") )
	 	    	{
	 	    		retval.add(aMenuPoint);
	 	    		// continue only skips the hasRole check for this token; later tokens are still
	 	    		// examined.
	 	    		continue;
	 	    	}
	 	        if ( currentUser.hasRole(aRole) )
	 	        {
	 	        	retval.add(aMenuPoint);
	 	        }
	 	     }
	    }
		return retval;
   }
   
   public String extractLastPartOfURL ( String fullUrl ) {
      String last="";
      if (fullUrl==null||fullUrl.isEmpty()) {
        last="Index";
      } else {
         StringTokenizer token = new StringTokenizer (fullUrl,"/") ;
           while(token.hasMoreTokens()){
              last= token.nextToken();
           }
           return last;
      }
      
      return last;
    }
}
