/*
 * Serves a login page backed by Apache Shiro. GET renders login.jsp, optionally logging the
 * current subject out or flagging insufficient rights. POST checks the submitted username and
 * password for blanks, attempts a Shiro login, and then either redirects to a page stored in the
 * session or returns to login.jsp with an error shown. Which messages are visible reaches the JSP
 * as request attributes holding CSS display values, all set by displayErrorMsg, which also copies
 * the session's login counter into the request. The only state shared across requests lives in the
 * Shiro session: the loginCounter string and, on success, the REQUESTED_URL and REQUESTED_REQ
 * entries.
 */
package com.jalmefen.sensors.servlets.user;

import com.jalmefen.exceptions.BadDataRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.servlets.manage.JSPManageBrick;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class JSPLogin extends JSPAbstractTMOR {
	
	
	private static final long serialVersionUID = 324L;
	
	/**
	 * Codes for blank-field cases detected in doPost before any login attempt; displayErrorMsg
	 * maps each one to the message flag or flags it shows.
	 */
	private static final String USER_NOT_VALID = "user_not_valid";
	private static final String PASSWORD_NOT_VALID = "password_not_valid";
	private static final String USER_AND_PASSWORD_NOT_VALID = "user_password_not_valid";
	
	/**
	 * Codes for outcomes of the Shiro login call; MSG_UNEXPECTED_ERROR covers both the generic
	 * AuthenticationException and any other Exception.
	 */
	private static final String MSG_USER_UNKNOWN = "MSG_USER_UNKNOWN";
	private static final String MSG_PASSWD_DOES_NOT_MATCH_USER = "MSG_PASSWD_DOES_NOT_MATCH_USER";
	private static final String MSG_ACCOUNT_LOCKED = "MSG_ACCOUNT_LOCKED";
	private static final String MSG_UNEXPECTED_ERROR = "MSG_UNEXPECTED_ERROR";
	
	/**
	 * Codes used only by doGet, chosen from the action request parameter.
	 */
	private static final String MSG_USER_LOGGED_OUT = "MSG_USER_LOGGED_OUT";
	private static final String MSG_USER_INSUFFICIENT_RIGHTS = "MSG_USER_INSUFFICIENT_RIGHTS";
	
	
	
	private static Logger logger = Logger.getLogger(JSPManageBrick.class);
	
	
	public JSPLogin() {
        super();
	}
	
    
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("====> JSPLogin.doGet()");
		
		// Hides every message first, so the JSP finds all nine attributes set even when action is
		// absent or unrecognised; the branches below overwrite them by calling displayErrorMsg
		// again.
		displayErrorMsg(request, "ok");
		

        String action = request.getParameter("action");
        
        // Checking action != null before comparing avoids a NullPointerException when the
        // parameter is missing; the comparison is case-sensitive, so a value like Logout matches
        // neither branch.
        if (action != null && action.equals("logout")){
            Subject currentUser = SecurityUtils.getSubject();
            Session session = currentUser.getSession();
            // Ends the subject's authentication before the logged-out message is set;
            // displayErrorMsg then reads the login counter from whatever session getSession
            // returns after the logout.
            currentUser.logout();
            displayErrorMsg(request, MSG_USER_LOGGED_OUT);

        }else if (action != null && action.equals("insufficient_rights")){
        	displayErrorMsg(request, MSG_USER_INSUFFICIENT_RIGHTS);
        }

		// Forward rather than redirect, so the request attributes set above are still present when
		// login.jsp renders.
		request.getRequestDispatcher( "login.jsp").forward(request, response);
		logger.info("<==== JSPLogin.doGet()");
	}
	
	
	
	
	
    /**
     * Logs each request attribute name, with its value when that value is a String and with only
     * its runtime class otherwise, so non-String objects are not converted to text.
     */
    private void printAllAttributeNames(HttpServletRequest request){
        logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllAttributeNames(request)");
        Enumeration<String> params = request.getAttributeNames();
        while(params.hasMoreElements()) {
            String para = params.nextElement();
            Object oval =request.getAttribute(para);
            if (oval instanceof String){
                logger.info("\t\t" + para + "\t" + oval);
            }else{
                logger.info("\t\t" + para + "\t" + oval.getClass());
            }
        }
        logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllAttributeNames(request)");
    }
    
    /**
     * Logs every request parameter with its first value only, since getParameter returns a single
     * value even for names sent more than once.
     */
    private void printAllRequestParameters(HttpServletRequest request){
        logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllRequestParameters(request)");
        Enumeration<String> params = request.getParameterNames();
        while(params.hasMoreElements()) {
            String para = params.nextElement();
            String val = request.getParameter(para);
            logger.info("\t\t" + para + "\t" + val);
        }
        logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllRequestParameters(request)");
    }
    
	
	
	
	/**
	 * Sets nine request attributes, each to display: none; or display: block;, so login.jsp shows
	 * only the messages that match the code passed in. The code is compared case-insensitively
	 * with ok and the constants. ok hides all nine, USER_AND_PASSWORD_NOT_VALID shows two, and
	 * each other known code shows one. An unmatched code shows error_message_other_error. A null
	 * code throws NullPointerException at the first comparison. Every branch sets all nine, so a
	 * later call in the same request fully replaces an earlier one.
	 */
	private void displayErrorMsg(HttpServletRequest request, String userorpassword){
        Subject currentUser = SecurityUtils.getSubject();
        Session session = currentUser.getSession();
        // The counter is stored as a String by incrementLoginCounter and is null in a session that
        // has not yet posted, in which case login_count is set to null.
        String counter = (String) session.getAttribute("loginCounter");
        
        request.setAttribute("login_count", counter);

    	if (userorpassword.equalsIgnoreCase("ok")){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(USER_NOT_VALID)){
        	request.setAttribute("error_message_user_not_valid", "display: block;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(PASSWORD_NOT_VALID)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: block;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(USER_AND_PASSWORD_NOT_VALID)){
        	request.setAttribute("error_message_user_not_valid", "display: block;");
        	request.setAttribute("error_message_password_not_valid", "display: block;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_USER_UNKNOWN)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: block;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_PASSWD_DOES_NOT_MATCH_USER)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: block;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_ACCOUNT_LOCKED)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: block;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_UNEXPECTED_ERROR)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: block;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_USER_LOGGED_OUT)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: block;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
        	
    	}else if (userorpassword.equalsIgnoreCase(MSG_USER_INSUFFICIENT_RIGHTS)){
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: none;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: block;");
        	
    	}else{
        	request.setAttribute("error_message_user_not_valid", "display: none;");
        	request.setAttribute("error_message_password_not_valid", "display: none;");
        	request.setAttribute("error_message_user_not_known", "display: none;");
        	request.setAttribute("error_message_password_does_not_match_user", "display: none;");
        	request.setAttribute("error_message_account_locked", "display: none;");
        	request.setAttribute("error_message_unexpected_err", "display: none;");
        	request.setAttribute("error_message_other_error", "display: block;");
        	request.setAttribute("user_logged_out_msg", "display: none;");
        	request.setAttribute("user_insufficient_rights_msg", "display: none;");
    	}
	}
	
	
	
	
	
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("====> JSPLogin.doPost()");
		String targetPage = "login.jsp";
		
		// The counter is raised before any validation, so blank or failed submissions also count;
		// for example, a session at 2 becomes 3, and displayErrorMsg below then exposes 3.
		Subject currentUser = incrementLoginCounter();
		
        String user = request.getParameter("username");
        String pwd =  request.getParameter("userpwd");
        
        // Trimming means a username made only of spaces becomes empty and is treated as missing
        // below.
        if (user != null){
            user = user.trim();
        }
        if (pwd != null){
            pwd = pwd.trim();
        }
        
        // Both parameters absent, for example a POST without the form fields, is not treated as an
        // error: targetPage login leads to a redirect, so the browser loads login.jsp with a fresh
        // request.
        if (pwd == null && user == null){
        	displayErrorMsg(request, "ok");
        	//No user / password data provided
        	targetPage = "login";
        	
        }else if ((pwd == null || pwd.isEmpty()) && (user == null || user.isEmpty())){
        	// Reached when each field is null or empty, for example user empty and pwd null. This
        	// check must precede the single-field checks, otherwise a form with both fields blank
        	// would only flag the password.
        	displayErrorMsg(request, USER_AND_PASSWORD_NOT_VALID);
        	
        }else if (pwd == null || pwd.isEmpty()){
        	displayErrorMsg(request, PASSWORD_NOT_VALID);
        	
    	}else if (user == null || user.isEmpty()){
    		displayErrorMsg(request, USER_NOT_VALID);

        }else{

        	// Clears all flags before the attempt; a catch block below replaces them with one
        	// error, and on success they stay hidden.
        	displayErrorMsg(request, "ok");
    		
    		UsernamePasswordToken token = new UsernamePasswordToken(user, pwd);
    		// Only the user name is logged; no part of the password is.
    		logger.info("shiro USER NAME: " + user);
    		try {
    			// On failure this throws an AuthenticationException subtype, which skips the
    			// redirect setup below and leaves targetPage as login.jsp.
    			currentUser.login(token);
    			token.setRememberMe(true);
    			
    			Session session = currentUser.getSession();
    			// The URL requested before the user reached the login page is read from the
    			// session entry REQUESTED_URL and passed through extractLastPartOfURL to become
    			// the redirect target.
    			String userRequest = (String) session.getAttribute("REQUESTED_URL");
    			
    			userRequest = extractLastPartOfURL(userRequest);
    			
    			targetPage = userRequest;
    			
    			// Replaces the current request with the one saved in the session under
    			// REQUESTED_REQ; it is used again only if targetPage equals login.jsp, where it
    			// becomes the forwarded request.
    			request = (HttpServletRequest)session.getAttribute("REQUESTED_REQ");
    			
    			logger.info("shiro login corre4ct - redirect user to page ["   
    					+ targetPage + "]");

    		} catch (UnknownAccountException uae) {
    			// The three specific Shiro exceptions extend AuthenticationException, so they must
    			// be caught before it, with Exception last; Java rejects a catch block made
    			// unreachable by an earlier, broader one.
    			logger.error("shiro LOGIN ERROR: UnknownAccountException", uae);
    			displayErrorMsg(request, MSG_USER_UNKNOWN);

    		} catch (IncorrectCredentialsException ice) {
    			logger.error("shiro LOGIN ERROR: IncorrectCredentialsException", ice);
    			displayErrorMsg(request, MSG_PASSWD_DOES_NOT_MATCH_USER);

    		}  catch (LockedAccountException lae) {
    			logger.error("shiro LOGIN ERROR: LockedAccountException", lae);
    			displayErrorMsg(request, MSG_ACCOUNT_LOCKED);

    		} catch (AuthenticationException ae) {//• any other exception that results in a failed login
    			logger.error("shiro LOGIN ERROR: AuthenticationException", ae);
    			displayErrorMsg(request, MSG_UNEXPECTED_ERROR);

    		} catch (Exception allother) {//• any other exception that results in a failed login
    			// Also catches runtime errors thrown after login succeeded, such as a failed cast
    			// of a session entry; targetPage keeps whatever value it had reached by that
    			// point.
    			logger.error("shiro LOGIN ERROR: Exception", allother);
    			displayErrorMsg(request, MSG_UNEXPECTED_ERROR);
    		}
        }
		
	    
	    // login.jsp is forwarded so the message attributes survive, login is redirected so the
	    // browser loads login.jsp directly, and any other value is a redirect to the page resolved
	    // after a successful login.
	    if ("login.jsp".equals(targetPage)) { 
	    	request.getRequestDispatcher( targetPage).forward(request, response); 
	    }else if ("login".equals(targetPage)) { 
	    	response.sendRedirect("login.jsp");		    	
		}else{
			response.sendRedirect(targetPage);
		}
		logger.info("<==== JSPLogin.doPost()");
	}
	
	
	
	
	
	
	
	/**
	 * Masks a password for logging by keeping its first and last characters and replacing each
	 * character between them with an asterisk; for example, a six-character value keeps characters
	 * 0 and 5 and gets four asterisks. Values of length 1 to 3 return passwd_is_very_short, and
	 * null or empty values return passwd_is_empty_or_null, so a short password never appears in
	 * the result.
	 */
	private String obscurePassWd(String plainTextPassWD){
		String retval = "";
		if (plainTextPassWD != null && !plainTextPassWD.isEmpty()){
			if (plainTextPassWD.length() > 3){
				int length = plainTextPassWD.length();
				retval = "" + plainTextPassWD.charAt(0);
				for (int i = 1; i< length-1; i++){
					retval +="*";
				}
				retval +=""+plainTextPassWD.charAt(length-1);
			}else{
				retval = "passwd_is_very_short";
			}
		}else{
			retval = "passwd_is_empty_or_null";
		}
		return retval;
	}
	
	
	
	/**
	 * Reads the session's loginCounter string, seeds it with 0 when it is absent or empty, then
	 * parses it, adds one and stores it back, so the first call leaves 1. Returns the Shiro
	 * subject, which doPost reuses for the login call.
	 */
	private Subject incrementLoginCounter(){
		
		Subject currentUser = SecurityUtils.getSubject();
        Session session = currentUser.getSession();
        
        String logincounter = (String)session.getAttribute("loginCounter");
        
        if (logincounter == null || logincounter.isEmpty()){
        	session.setAttribute("loginCounter", "0");
        }
        
        // Re-read after seeding, so logincounter is not null at the parse below.
        logincounter = (String)session.getAttribute("loginCounter");
        int count = 0;
        try{
	        // trim lets padded values such as " 4 " parse; any other non-numeric text, for example
	        // abc, throws NumberFormatException and is rethrown as BadDataRuntimeException
	        // carrying the bad value.
	        count = new Integer(logincounter.trim());
	        count++;
	        session.setAttribute("loginCounter", "" + count);
        }catch(NumberFormatException nbfe){
        	throw new BadDataRuntimeException("ERROR: LOGIN COUNTER RECEIVED [" + logincounter + "] BUT EXPECTED A NUMBER", nbfe);
        }
		
		return currentUser;
	}
}
