/*
 * Serves a web page for creating and editing FTP server records, with GET filling request
 * attributes for the form and POST saving the form through an FTP server facade. Both handlers run
 * the base class GET handling and the access check first, then leave error-message style
 * attributes and an upload-button flag on the request, and forward to ftpserver_manage.jsp. The id
 * parameter ftpUID is first classified by a positional checksum test, and that result decides
 * which error block the page shows and whether a record is loaded. The session carries an id list
 * and the last saved ids between requests.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.FTPServerFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.FTPServerBrickListDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Servlet page for creating and editing FTP server entries.
 *
 * JSPManageFTPServer is called inside of the jsp pipeline
 */
public class JSPManageFTPServer extends JSPAbstractTMOR{

	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Der Logger
	 */
	private static Logger logger = Logger.getLogger(JSPManageFTPServer.class);
	
	/**
	 * Separate logger that receives one tab-separated timing line per GET: elapsed ms, session id,
	 * start, end, permission result and principal.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	
	/**
	 * doGet of the FTP server management page
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		 
		
		// Timing covers the base class handling, the permission check and the whole internal page
		// build including the forward, since end is taken after doGetInterna returns.
		logger.info("======>> @ JSPManageFTPServer PAGE doGet");
		
		long start = System.currentTimeMillis();		
		super.doGet(request, response);
				
		/* GENERATE A NEW SESSION */
		HttpSession session = request.getSession(true);
		
		// When access is refused nothing is forwarded here, but the timing line is still written
		// with permitted=false.
		boolean permitted = canUserAccessPage();
		
		if(permitted){		
			doGetInterna(request, response);			
		}

		long end = System.currentTimeMillis();
		
		Subject currentUser = SecurityUtils.getSubject();		 
		
		// Principal may be null for an unauthenticated subject; string concatenation then logs
		// "null".
		Object username = currentUser.getPrincipal();

		long time = end - start;

		
		loggerTiming.info("TIMING	JSPManageFTPServer.doGet()	"+time+"	"+session.getId()+"	"+	start+"	"+	end+"	"+ permitted+ "	"+username);
		logger.info("<<====== @ JSPManageFTPServer PAGE doGet");
		
	}

	/**
	 * Die doGet der JSPManageFTPServer
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		/* GENERATE A NEW SESSION */
		HttpSession session = request.getSession(true);
		
		// Stays empty; it is stored in the session as "bricksuilist" so later reads of that
		// attribute find a list.
		List<FTPServerDataObject> uilist= new ArrayList<FTPServerDataObject>();
		
		/*
		 *  CHECK IF THE PARAMETER IS OK
		 */		
		String isbuidok = processBrickUIDParameter(request);
		
		// Error display is set from the classification before the branch below, so the page shows
		// it even when no record is loaded.
		displayErrorMsg(request, isbuidok);

		
		// Only an "ok" classification (missing parameter gives "empty") leads to record loading;
		// otherwise the page is still forwarded with the upload flag set.
		if(isbuidok.equalsIgnoreCase("ok")){
			
			String ftpUniqueID = request.getParameter("ftpUID");						
			request.setAttribute("ftpUID",ftpUniqueID); 	
								
			// "new" marks the form for creation: doPost sees technicalUID "new" and takes the
			// create branch.
			if(ftpUniqueID != null && "new".equalsIgnoreCase(ftpUniqueID.trim())){
				request.setAttribute("technicalUID", "new");
						
			}else if(ftpUniqueID != null && ftpUniqueID.trim().length() == 22){							
											
				// A record is loaded only for ids of exactly 22 characters combined with
				// action=edit; the copy action currently sets nothing.
				String action = request.getParameter("action");
					
				if(action != null && "edit".equalsIgnoreCase(action.trim())){
				    
					FTPServerFacade bf = new FTPServerFacade();
					FTPServerDataObject theone = bf.findFTPServerByUniqueId(ftpUniqueID);

					// If the facade finds no record, no form attributes are set and the page
					// renders without values.
					if(theone != null){			
						
						
						request.setAttribute("action",  "edit");
						request.setAttribute("huniqueId", theone.getUniqueId());

						request.setAttribute("uniqueId", theone.getUniqueId());
						request.setAttribute("serverurl", theone.getServerurl());
						request.setAttribute("serverip", theone.getServerip());
						request.setAttribute("port", theone.getPort());
						request.setAttribute("user", theone.getUser());
						request.setAttribute("password", theone.getPassword());
						// The plain password is shown only masked by hidePassword, e.g. "secret"
						// becomes "s****".
						request.setAttribute("passwordNotEncrypted", hidePassword(theone.getPasswordNotEncrypted()));
						request.setAttribute("pathtowriteto", theone.getPathtowriteto());
						request.setAttribute("userdescription", theone.getUserdescription());
						
						
						request.setAttribute("userdescription", theone.getUserdescription());
	
		
						
						request.setAttribute("haction", "edit");					
			
						
					}
						
				}else if(action != null && "copy".equalsIgnoreCase(action.trim())){
					
					
				}
				
						
			}else{
				
				// IF THE VALUE IS EMPTY!
				 FTPServerFacade bf = new FTPServerFacade();	
				 bf.findFTPServerByUniqueId(ftpUniqueID);
				
				
			}
	
			session.setAttribute("bricksuilist", uilist);		
			
		}// if new or ok or empty
		
				
		// Runs for every outcome, so the page always gets a "yes" or "no" value for the manual
		// upload button.
		toggleManaulFTPUploadButton(request);
		
		request.getRequestDispatcher("ftpserver_manage.jsp").forward(request, response);	

	

	}
	
	private void toggleManaulFTPUploadButton(HttpServletRequest request){
		
		if(this.isFTPServerBrickConfigComplete() == true){
			
			request.setAttribute("displayManaulUploadButton", "yes");
			
		}else{
			
			request.setAttribute("displayManaulUploadButton", "no");
		}

		
	}
	
	/**
	 * Result is true as soon as the facade returns at least one server-with-bricks entry; an empty
	 * list gives false.
	 */
	private boolean isFTPServerBrickConfigComplete(){
		
		boolean retval = false;
		
		FTPServerFacade ftpFa = new FTPServerFacade();
		
		ArrayList<FTPServerBrickListDataObject> list = ftpFa.findAllFTPServersWihtTheirBricks();
		
		if(list.isEmpty()){
			
			retval = false;
		}else{
			
			retval = true;
		}
		
		return retval;
		
	}
	
	/**
	 * Keeps the first character and adds length-2 stars, so the last character is dropped rather
	 * than masked. Example: "secret" (length 6) gives len 5, loop f=1..4, result "s****". A one-
	 * or two-character password returns just its first character; null or empty returns "".
	 */
	private String hidePassword(String passwd){
		
		int f=0;
		
		if(passwd == null || passwd.isEmpty()){
			return "";
		}
		
		String retval = passwd.substring(0,1); // GET THE FIRST
		
		int len = passwd.length() - 1;
		
		for(f=1;f<len;f++){
			
			retval = retval + "*";
			
		}
		
		return retval;
		
	}
	
	
	
	/**
	 *  JSPManageFTPServer.printAllAttributeNames(request)
	 * 
	 */
	private void printAllAttributeNames(HttpServletRequest request){
		
		logger.info("+++++++++++++++++++++++> JSPManageFTPServer.printAllAttributeNames(request)");
		
		// String.valueOf turns null attribute values into the text "null" instead of failing.
		Enumeration<String> params = request.getAttributeNames();				
	
		while(params.hasMoreElements()){
			 
			String para = params.nextElement();
			String val =  String.valueOf(request.getAttribute(para));
		
			logger.info("		"+para+"	"+val);
	
		}		

		logger.info("<+++++++++++++++++++++++ JSPManageFTPServer.printAllAttributeNames(request)");
		
	}
	/**
	 *  JSPManageFTPServer.printAllRequestParameters(request)
	 * 
	 */
	private void printAllRequestParameters(HttpServletRequest request){
		
		logger.info("+++++++++++++++++++++++> JSPManageFTPServer.printAllRequestParameters(request)");
		
		Enumeration<String> params = request.getParameterNames();				
	
		while(params.hasMoreElements()){
			 
			String para = params.nextElement();
			// never write the password into the log
			String val =  "password".equalsIgnoreCase(para) ? "****" : request.getParameter(para);
		
			logger.info("		"+para+"	"+val);
	
		}		

		logger.info("<+++++++++++++++++++++++ JSPManageFTPServer.printAllRequestParameters(request)");
		
	}
	
	
	/**
	 * Each recognised code sets both style attributes to "display: none;" or "display: block;";
	 * any other code, such as "empty", sets neither attribute.
	 */
	private void displayErrorMsg(HttpServletRequest request, String isbuidok){
		
		if(isbuidok.equalsIgnoreCase("ok")){	
			
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: none;");	
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			
		}else if(isbuidok.equalsIgnoreCase("code_not_valid")){			
					
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			
		}else if(isbuidok.equalsIgnoreCase("length_not_16")){
			
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: block;");
			
		}
				
	}
	
	
	
	/**
	*
	* This method processes the ftpUID Parameter and checks its validity.
	* It returns "empty" if the parameter is missing, "code_not_valid" if a
	* 17 character id fails the check, and "ok" otherwise.
	* <br>
	* <br>
	* 
	* @param request
	* @return
	*/
	private String processBrickUIDParameter(HttpServletRequest request){
	
		String retval = "ok";
	
		String buid = request.getParameter("ftpUID");
		
		logger.info("      ftpUID ="+buid);
		
		// Classification order: missing gives "empty", "new" and any length other than 17 give
		// "ok", and only 17-character ids are run through the checksum test.
		if(buid == null){
			
			retval = "empty";						
			
		}else if("new".equalsIgnoreCase(buid.trim())){
			
			retval = "length_not_16";
			
			retval = "ok";	

			
		}else if(buid.length() != 17){	
			
			retval = "length_not_16";
			
			retval = "ok";									
		
		}else{
			
			// Only a failed checksum changes the result; a passing 17-character id keeps "ok".
			boolean isValid = this.isFTPServerUIDParameterValid(buid);
			
			if(isValid == false){
				
				retval = "code_not_valid";	
				
			}else{
				
				
				
			}
			
			
			
		}
		
	
		return retval;
	
	}
	
	/**
	 * 
	 * This method Takes an uniqueID and returns true  
	 * if the parameter is ok. Otherwise it returns false.
	 * 
	 * 
	 * @param para
	 * @return
	 */
	private boolean isFTPServerUIDParameterValid(String para) {
				
		logger.info("--> isBrickUIDParameterValid("+ para+")");

		boolean retval = true;
		
		int checknumber = 0;
		/*
		 * NOW CHECK THE VALUE IN EVERY POSITION
		 * 
		 */
		for (int i = 0; i < para.length(); i++) {						
			
			String pos = para.substring(i, i+1);
									
			if(i<11 || i ==13 || i==15) {
					
				try{
						
					// A non-digit here throws NumberFormatException, which is caught and turns the
					// result false.
					int val = new Integer(pos); 
						
					checknumber = checknumber + val;
						
				}catch(NumberFormatException ex){
						
					ex.printStackTrace();
						
					retval = false;						
					break; // LEAVE LOOP
				}

			}// end of numeric test
				
				
				if(i == 11){
					
					if(pos.equals("Z") ){
						
						checknumber = checknumber + 3;
						
					}else if(pos.equals("A")){
						
						checknumber = checknumber + 1;
						
					}else if(pos.equals("B")){
						
						checknumber = checknumber + 2;
						
					}else{
						
						retval = false;
						
						break;
					}
					
					
				}else if(i == 12){
					
					if(pos.equals("M") ){
						checknumber = checknumber + 14;
						
					}else{
						
						retval = false;						
					
						break; // LEAVE LOOP
					}
					
					
				}else if(i == 14){
					
					if(pos.equals("_") ){
						
						checknumber = checknumber + 5;
						
					}else{
						
						retval = false;						
						break; // LEAVE LOOP
						
					}
							
					
				}else if(i == 16){
					
					// The expected check digit is the last character of the sum's decimal text,
					// e.g. sum 47 expects "7".
					String calcres = checknumber + "";
					
					int le =calcres.length();
					
					String lastDigit = calcres.substring(le-1);
					
					logger.info("Expected: "+lastDigit);
					logger.info("Obtained: "+pos);
					
					if(lastDigit.equals(pos) ){
						
						// checksum matches, keep checking
						
					}else{
														
						retval = false;						
						break; // LEAVE LOOP
					}				
					
				}				
		
		}// for chars in para
		
		logger.info("<-- isBrickUIDParameterValid("+ para+")");
		
		return retval;
	}
	
	
	/**
	 * This method saves changes in the FTP server
	 * back to the data base.
	 * The changes are done from the UI
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.info("----> JSPManageFTPServer.doPost()");
		
		// The base class GET handling runs before the access check, as in doGet; without access
		// nothing is saved and nothing is forwarded.
		super.doGet(request, response);
		if(!canUserAccessPage()){
			return;
		}
		
		// Update the database!
		
		String buid = request.getParameter("ftpUID");
		
		
		logger.debug("      buid ="+buid);
		
		HttpSession session = request.getSession(true);
		
		// Both dumps run at info level before saving; the parameter dump masks the password
		// parameter.
		this.printAllAttributeNames(request);
		this.printAllRequestParameters(request);
			
		// Update needs an ftpUID other than "new" and a non-empty technicalUID other than "new";
		// every other combination, including a missing technicalUID, creates a new record.
		if(!"new".equalsIgnoreCase(buid.trim()) &&  !"new".equalsIgnoreCase(request.getParameter("technicalUID")) && ( request.getParameter("technicalUID") != null && !request.getParameter("technicalUID").isEmpty() ) ){
				
			// The posted form becomes a data object whose unique id is technicalUID, which selects
			// the record that gets updated.
			FTPServerDataObject newEle= this.mapInputValuesToObjectAsNew(request);
			
			FTPServerFacade ftpsf = new FTPServerFacade();
			FTPServerUpdateObject ftpuo = new FTPServerUpdateObject(newEle);
			
			FTPServerDataObject newEleSaved = ftpsf.updateFTPServer(ftpuo);
				
			// The id returned by the facade replaces the posted one, so the forward below and
			// later requests use the stored id.
			buid = newEleSaved.getUniqueId();
			
			request.setAttribute("ftpUID", buid);
			request.setAttribute("technicalUID", buid);
			request.setAttribute("action", "updated");
			
			// Ids and the "updated" action are kept in the session as well as the request so they
			// remain after this forward.
			session.setAttribute("ftpUID", buid);
			session.setAttribute("technicalUID", buid);
			session.setAttribute("action", "updated");			
			
			
				
			request.setAttribute("serverurl", newEleSaved.getServerurl());
			request.setAttribute("serverip", newEleSaved.getServerip());				
			request.setAttribute("user", newEleSaved.getUser());
			request.setAttribute("port", newEleSaved.getPort());
			// TODO HIDE
			request.setAttribute("password", newEleSaved.getPassword());				
			request.setAttribute("pathtowriteto", newEleSaved.getPathtowriteto());
			request.setAttribute("userdescription", newEleSaved.getUserdescription());
			
				
				
		}else{
			
			// Same mapping as the update branch; technicalUID is still copied into the object, but
			// createFTPServer is called instead.
			FTPServerDataObject newEle= this.mapInputValuesToObjectAsNew(request);
			
			FTPServerFacade ftpsf = new FTPServerFacade();
			FTPServerUpdateObject ftpuo = new FTPServerUpdateObject(newEle);
			
			FTPServerDataObject newEleSaved = ftpsf.createFTPServer(ftpuo);
		
			buid = newEleSaved.getUniqueId();
			
			request.setAttribute("ftpUID", buid);
			request.setAttribute("technicalUID", buid);
			request.setAttribute("action", "updated");
			
			session.setAttribute("ftpUID", buid);
			session.setAttribute("technicalUID", buid);
			session.setAttribute("action", "updated");	
			
			
			
				
			request.setAttribute("serverurl", newEleSaved.getServerurl());
			request.setAttribute("serverip", newEleSaved.getServerip());				
			request.setAttribute("user", newEleSaved.getUser());
			request.setAttribute("port", newEleSaved.getPort());
			// TODO HIDE
			request.setAttribute("password", newEleSaved.getPassword());				
			// Only this create branch also sends the masked plain password back to the page.
			request.setAttribute("passwordNotEncrypted", hidePassword(newEleSaved.getPasswordNotEncrypted()));
			
			request.setAttribute("pathtowriteto", newEleSaved.getPathtowriteto());
			request.setAttribute("userdescription", newEleSaved.getUserdescription());
			
						
			
		}

		
				
		//************************************************************************************************************/
		//************************************************************************************************************/

		displayErrorMsg(request, "ok");
		
		// Recomputed after the save, so a newly created server can switch the upload button to
		// "yes".
		toggleManaulFTPUploadButton(request);
		
		// The query string in the forward path adds ftpUID to the forwarded request's parameters,
		// taking precedence over the posted value.
		request.getRequestDispatcher("ftpserver_manage.jsp?ftpUID="+buid).forward(request, response);	
		
		logger.info("<---- JSPManageFTPServer.doPost()");
		

}
	
	
	
	/**
	 * This method maps the User input from the JSP page
	 * to a dto, which is then returned..
	 * 
	 * @param request
	 * @return
	 */
	private FTPServerDataObject mapInputValuesToObjectAsNew(HttpServletRequest request){
			
			// Reads form parameters by name; all values except port are copied as given, null when
			// the field is absent.
			FTPServerDataObject retval = new FTPServerDataObject();

			String serverurl = request.getParameter("serverurl");
			String serverip = request.getParameter("serverip");
			String user = request.getParameter("user");
			int port;
			try{
				// A missing or non-numeric port raises NumberFormatException (new Integer(null)
				// fails too), which is rethrown as BadDataInputRuntimeException naming the bad
				// value.
				port = new Integer(request.getParameter("port"));
			}catch(NumberFormatException ex){
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR PORT ["+request.getParameter("port")+"] IS NOT VALID! A NUMBER IS EXPECTED!");
			}
			String password = request.getParameter("password");
			String pathtowriteto = request.getParameter("pathtowriteto");
			String userdescription = request.getParameter("userdescription");
			String technicalUID = request.getParameter("technicalUID");


				
			retval.setServerurl(serverurl);
			retval.setServerip(serverip);
			retval.setUser(user);
			retval.setPort(port);
			retval.setPassword(password);
			retval.setPathtowriteto(pathtowriteto);
			retval.setUserdescription(userdescription);
			retval.setUniqueId(technicalUID);
			
			
			
			return retval;
			
	}

/**
 * 
 * Applies the status and description from the request to the matching
 * entry of the session list.
 * 
 * 
 * @param request
 * @return
 */
@Deprecated
private List<FTPServerDataObject> mapInputValuesToObjectAsUpdateDB(HttpServletRequest request){
	
	// Looks up the session list stored as "bricksuilist" and picks the entry whose unique id
	// equals ftpUID, then copies the status and portdescription parameters onto it.
	HttpSession session = request.getSession(true);
	
	String buid = request.getParameter("ftpUID");
	
	List<FTPServerDataObject> list = (List<FTPServerDataObject>) session.getAttribute("bricksuilist");

	Iterator<FTPServerDataObject> list_it = list.iterator();
	
	FTPServerDataObject elem = null;

	while(list_it.hasNext()){
		
		elem =list_it.next();
		
		if(elem.getUniqueId().equals(buid))	{
			
			
			break;
				
		}
				
	}
	
	// An empty session list leaves elem null, which ends in a RuntimeException naming the id.
	if(elem != null){
					
		// A non-numeric status parameter throws NumberFormatException out of this method.
		int stat = new Integer(request.getParameter("status")).intValue();
				
		elem.setStatus(stat);
		
		request.setAttribute("status", stat+"");
			
		String portdesc=request.getParameter("portdescription");
		
		elem.setUserdescription(portdesc);
					
	}else{
				
		throw new RuntimeException("ERROR: NO BRICK WITh THE BRICKID ["+buid+"] FOUND!!!");
		
	}
	
	return list;
	
	
	
}

/**
 * Turns the "datacollectionminutes" choice 1-8 into a cron string with a leading seconds field:
 * 1-5 select every 5, 10, 15, 20 or 30 minutes, 6-8 every 1, 2 or 3 hours.
 */
private void cronExpression(HttpServletRequest request, FTPServerDataObject elem){
	// CHRON JOB PARAMETER
	
	String datacollectionminutesStr=request.getParameter("datacollectionminutes");
	
	String chronExpression = "";
	
	try{
		

			
			int datacollectionminutes = new Integer(datacollectionminutesStr).intValue();
			
			// Range checks run before the mapping, so 0 or 9 raise BadDataInputRuntimeException
			// with a too-small or too-big message.
			if(datacollectionminutes < 1){
				
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO SMALL: A NUMBER FROM 1 TO 8 IS EXPECTED!");
				
			}
			
			if(datacollectionminutes > 8){
				
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO BIG: A NUMBER FROM 1 TO 8 IS EXPECTED!");
				
			}
			
		if( 1 == datacollectionminutes){
			
			// every 5 minutes
			chronExpression= "0 0/05 * * * ?";
		
		}else if ( 2 == datacollectionminutes){
			
			// every 10 minutes
			chronExpression="0 0/10 * * * ?";
			
		}else if ( 3 == datacollectionminutes){
			
			// every 15 minutes
			chronExpression = "0 0/15 * * * ?"; 
			
		}else if ( 4 == datacollectionminutes){
			
			// every 20 minutes
			chronExpression = "0 0/20 * * * ?"; 
			
		}else if ( 5 == datacollectionminutes){
			
			// every 30 minutes
			chronExpression = "0 0/30 * * * ?";
		}else if ( 6 == datacollectionminutes){
			
			// every hour
			chronExpression = "0 0 0/1 1/1 * ? *";
		}else if ( 7 == datacollectionminutes){
			
			// every two hours
			chronExpression = "0 0 0/2 1/1 * ? *";
			
		}else if ( 8 == datacollectionminutes){
			
			// every 3 hours
			chronExpression = "0 0 0/3 1/1 * ? *";
			
		}else{	
				throw new RuntimeException("ERROR: CRON JOB NUMBER ["+datacollectionminutes+"] NOT SUPPORTED - PROGRAM IT ");
			}
		 
		
	}catch(NumberFormatException ex){
		
		throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
		
	}
	// Only reached when the input mapped to a cron string; the raw input text, not the cron
	// string, is put back on the request.
	request.setAttribute("datacollectionminutes", datacollectionminutesStr);
}



}
