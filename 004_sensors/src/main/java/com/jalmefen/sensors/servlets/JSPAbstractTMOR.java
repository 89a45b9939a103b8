/*
 * Base servlet that makes a page request pass a Shiro login check, builds the user's role-filtered
 * menus from flexmenu.xml, and records in the Shiro session whether the user may open the
 * requested page. doGet drives the sequence: it checks login, builds the menus, checks page
 * permission and stores the result under IS_USER_PERMITTED. Subclasses call super.doGet first and
 * then read that flag through canUserAccessPage. Both the menu building and the permission check
 * parse the same XML files under the presentation document root, and each filters entries with
 * getAllMenuPointsForUser.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.FeatureNotYetSupportedRuntimeException;
import com.jalmefen.security.shiro.SECURITY_KEYS;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.config.xml.XMLFileMenuDefinitionReader;
import com.jalmefen.util.global.dto.MenuEntryDataObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class JSPAbstractTMOR extends HttpServlet
{
   private static final long serialVersionUID = 1345257L;

   private static Logger logger = Logger.getLogger(JSPAbstractTMOR.class);

   /**
    * When the user is not authenticated, isUserLoggedIn has already forwarded to login, and this
    * method still goes on to set the empty user name and the time zone attribute. When the user is
    * authenticated, the menus are built before the permission check, so the request carries menu
    * attributes even when it is then forwarded to the insufficient-rights page.
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      logger.info("=====>> @ ABSTRACT PAGE doGet");

      if (isUserLoggedIn(request, response)) {
         Subject currentUser = SecurityUtils.getSubject();
         Object username = currentUser.getPrincipal();

         parseAndPaintMenuForUser(request, currentUser);
         request.setAttribute("logged_is_as", username.toString());

         Session session = currentUser.getSession();
         // The flag is written on every authenticated GET, so a value from an earlier page is
         // replaced before a subclass reads it.
         if (hasPermissionForUserRole(request, currentUser)) {
            session.setAttribute(SECURITY_KEYS.IS_USER_PERMITTED, new Boolean(true));
         } else {
            session.setAttribute(SECURITY_KEYS.IS_USER_PERMITTED, new Boolean(false));
            request.getRequestDispatcher("login?action=insufficient_rights").forward(request, response);
         }
      } else {
         request.setAttribute("logged_is_as", "");
      }
      // Set on every path, including after a forward to a login page.
      request.setAttribute("timezone3lettercode", PropertiesFileReader.getInstance().getProperty("timezone"));
      logger.info("<<===== @ ABSTRACT PAGE doGet");
   }

   /**
    * Returns the menu entries the subject may see. Each entry's role string is split on ':', and
    * "*" matches any user. An entry is added once for each matching role, so "admin:*" for an
    * admin user yields that entry twice. Input order is kept.
    */
   private ArrayList<MenuEntryDataObject> getAllMenuPointsForUser(ArrayList<MenuEntryDataObject> wholeMenu, Subject currentUser)
   {
      ArrayList<MenuEntryDataObject> retval = new ArrayList<MenuEntryDataObject>();

      Iterator<MenuEntryDataObject> wholeMenu_it = wholeMenu.iterator();
      while (wholeMenu_it.hasNext()) {
         MenuEntryDataObject aMenuPoint = wholeMenu_it.next();
         String allRolesForTHisMenu = aMenuPoint.getShiroUserRoles();
         StringTokenizer st = new StringTokenizer(allRolesForTHisMenu, ":");
         while (st.hasMoreElements()) {
            String aRole = (String) st.nextElement();

            if (aRole.equals("*")) {
               retval.add(aMenuPoint);
            } else {
               if (currentUser.hasRole(aRole)) {
                  retval.add(aMenuPoint);
               }
            }
         }
      }
      return retval;
   }

   /**
    * Passes only if the page name of the servlet path equals, ignoring case, the page name of some
    * menu entry the user may see. For example, the path "/sensors/ActionLog" matches an entry
    * linking to "actionlog?x=1". It returns false when flexmenu.xsd is missing or when parsing or
    * filtering throws.
    */
   public boolean hasPermissionForUserRole(HttpServletRequest request, Subject currentUser)
   {

      String page = pageNameOf(request.getServletPath());

      boolean retVal = false;
      String xmldir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "xml" + File.separator;
      // ###################### INJECT XML DATA TO OBJECT ########################################
      File xsdfile = new File(xmldir + "flexmenu.xsd");
      File xmlfile = new File(xmldir + "flexmenu.xml");

      // Only the XSD file is checked here. A missing XML file surfaces as an exception from parse,
      // which is caught below and leaves the result false.
      if (xsdfile.exists() && !xsdfile.isDirectory()) {
         logger.debug("flexmenu.xsd EXISTS - LETS PARSE IT");
         try {
            XMLFileMenuDefinitionReader nxml = new XMLFileMenuDefinitionReader(xsdfile);

            ArrayList<MenuEntryDataObject> meList = nxml.parse(xmlfile);
            meList = getAllMenuPointsForUser(meList, currentUser);

            int countPermittedUrls = 0;
            for (int i = 0; i < meList.size(); i++) {
               MenuEntryDataObject aMenuPoint = meList.get(i);

               String urlOfMenuPoint = pageNameOf(aMenuPoint.getHreflinkto());
               if (urlOfMenuPoint.equalsIgnoreCase(page)) {
                  countPermittedUrls++;
               }
            }
            if (countPermittedUrls > 0) {
               retVal = true;
            }

            for (int i = 0; i < 100; i++) {
               System.out.println("PAGE [" + page + "]\t COUNT [" + countPermittedUrls + "]\t RETVAL [" + retVal + "]");
            }

            return retVal;

         } catch (Exception rd) {
            rd.printStackTrace();
         }
      }

      return retVal;

   }

   /**
    * Drops any query string and then takes the last path segment. For example,
    * "/app/actionlog?id=3" becomes "actionlog", and null becomes "Index".
    */
   private String pageNameOf(String url)
   {
      String path = url;
      if (path != null) {
         int queryStart = path.indexOf('?');
         if (queryStart >= 0) {
            path = path.substring(0, queryStart);
         }
      }
      return extractLastPartOfURL(path);
   }

   /**
    * Puts the visible "leftUser" and "topSuperUser" entries into two request attributes in file
    * order and drops "hidden" entries. The attributes are always set and hold empty lists when
    * either file is missing.
    */
   private void parseAndPaintMenuForUser(HttpServletRequest request, Subject currentUser)
   {

      ArrayList<MenuEntryDataObject> leftUserML = new ArrayList<MenuEntryDataObject>();
      ArrayList<MenuEntryDataObject> topSuperUserML = new ArrayList<MenuEntryDataObject>();

      currentUser.getPrincipals();
      String xmldir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "xml" + File.separator;
      logger.info("xmldir [" + xmldir + "]");

      // ###################### INJECT XML DATA TO OBJECT ########################################
      File xsdfile = new File(xmldir + "flexmenu.xsd");
      File xmlfile = new File(xmldir + "flexmenu.xml");

      if (xsdfile.exists() && !xsdfile.isDirectory()) {
         logger.debug("flexmenu.xsd EXISTS - LETS PARSE IT");
         if (xmlfile.exists() && !xmlfile.isDirectory()) {
            try {
               XMLFileMenuDefinitionReader nxml = new XMLFileMenuDefinitionReader(xsdfile);

               ArrayList<MenuEntryDataObject> meList = nxml.parse(xmlfile);
               meList = getAllMenuPointsForUser(meList, currentUser);

               for (int y = 0; y < meList.size(); y++) {
                  MenuEntryDataObject ele = meList.get(y);

                  if (ele.getBelongstomenu().equals("leftUser")) {
                     leftUserML.add(ele);
                  } else if (ele.getBelongstomenu().equals("topSuperUser")) {
                     topSuperUserML.add(ele);
                  } else if (ele.getBelongstomenu().equals("hidden")) {
                     // NOP. DON'T ADD IT
                  } else {
                     // The catch below swallows this exception, so entries sorted before the
                     // unsupported position stay in the lists and later ones are lost.
                     throw new FeatureNotYetSupportedRuntimeException("ERROR: FLEXMENU POSITION [" + ele.getBelongstomenu() + "] NOT SUPPORTED - leftUser, topSuperUser and hidden is SUPPORTED");
                  }
               } // FOR ALL MENUS

               // This second pass applies the same position check to every filtered entry.
               for (int y = 0; y < meList.size(); y++) {
                  MenuEntryDataObject ele = meList.get(y);
                  if (ele.getBelongstomenu().equals("topSuperUser") || ele.getBelongstomenu().equals("leftUser")
                       || ele.getBelongstomenu().equals("hidden")) {
                     // OK. DO NOTHING
                  } else {
                     throw new FeatureNotYetSupportedRuntimeException("ERROR: FLEXMENU POSITION [" + ele.getBelongstomenu() + "] NOT SUPPORTED - leftUser, topSuperUser and hidden is SUPPORTED");
                  }
               }

            } catch (Exception rd) {
               rd.printStackTrace();
            }
         }
      } else {
         logger.error("ERROR: XSD FILE flexmenu.xsd DOES NOT EXIST - USE DEFAULT");
      }

      request.setAttribute("menutopuser", topSuperUserML);
      request.setAttribute("menuleftuser", leftUserML);

   }

   /**
    * For an unauthenticated subject, stores the full requested URL and the request object in the
    * Shiro session before forwarding to "login", then returns false. The caller must not write its
    * own response after a false result, because the forward has already taken place.
    */
   public boolean isUserLoggedIn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      logger.info("-----> isUserLoggedIn(" + request + ", " + response + ")");

      boolean retval = false;

      Subject currentUser = SecurityUtils.getSubject();

      if (!currentUser.isAuthenticated()) {
         retval = false;

         Session session = currentUser.getSession();
         session.setAttribute("REQUESTED_URL", JSPAbstractTMOR.getFullURL(request));
         session.setAttribute("REQUESTED_REQ", request);

         request.getRequestDispatcher("login").forward(request, response);
      } else {
         retval = true;
      }
      logger.info("<----- isUserLoggedIn(" + request + ", " + response + ") retval= " + retval);

      return retval;

   }

   public static String getFullURL(HttpServletRequest request)
   {
      StringBuffer requestURL = request.getRequestURL();
      String queryString = request.getQueryString();

      if (queryString == null) {
         return requestURL.toString();
      } else {
         return requestURL.append('?').append(queryString).toString();
      }
   }

   /**
    * Checks authentication only, with no forward and no session writes.
    */
   public boolean isUserLoggedIn() throws ServletException, IOException
   {
      logger.info("-----> isUserLoggedIn()");

      boolean retval = false;

      Subject currentUser = SecurityUtils.getSubject();

      if (!currentUser.isAuthenticated()) {
         retval = false;
      } else {
         retval = true;
      }
      logger.info("<----- isUserLoggedIn()");
      return retval;

   }

   /**
    * Appends "A" to the session value "someKey" on each call, starting from "aValue": the first
    * call stores "aValueA" and the second "aValueAA". If the subject is not authenticated, it then
    * logs in with a fixed username and password token that has remember-me set.
    */
   public void shiroUsrMngmnt()
   {

      logger.info("-----> shiroUsrMngmnt()");

      // get the currently executing user:
      Subject currentUser = SecurityUtils.getSubject();

      // Do some stuff with a Session
      Session session = currentUser.getSession();

      String someKey = (String) session.getAttribute("someKey");
      if (someKey == null || someKey.isEmpty()) {
         session.setAttribute("someKey", "aValue");
      }

      // The logged value is the one read before the default was stored, so on the first call it is
      // null.
      logger.info("shiro session [" + session + "]\t[" + someKey + "]");

      someKey = (String) session.getAttribute("someKey");
      someKey = someKey + "A";
      session.setAttribute("someKey", someKey);

      // let's login the current user so we can check against roles and permissions:
      if (!currentUser.isAuthenticated()) {
         logger.info("not authenticated");
         UsernamePasswordToken token = new UsernamePasswordToken("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
         token.setRememberMe(true);
         currentUser.login(token);
      } else {
         logger.info("authenticated");
      }

      logger.info("<----- shiroUsrMngmnt()");
   }

   /**
    * Only fills the menu request attributes; it does no login or permission check and no forward.
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      Subject currentUser = SecurityUtils.getSubject();

      parseAndPaintMenuForUser(request, currentUser);

   }

   /**
    * Writes the system class loader's URLs, or none if that loader is not a URLClassLoader,
    * followed by the java.class.path property, to the named file in UTF-8 and to standard output.
    */
   protected void printoutClassPath(String filename)
   {
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      PrintWriter writer;

      try {
         writer = new PrintWriter(filename, "UTF-8");

         URL[] urls = (cl instanceof URLClassLoader) ? ((URLClassLoader) cl).getURLs() : new URL[0];

         for (URL url : urls) {
            System.out.println(url.getFile());
            writer.println(url.getFile());
         }

         String classpathStr = System.getProperty("java.class.path");
         System.out.print(classpathStr);
         writer.println(classpathStr);

         writer.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns the last non-empty segment between '/' characters, because StringTokenizer skips
    * empty tokens. For example, "/a/b/" gives "b". A string made only of slashes, such as "/",
    * gives "". Null or empty input gives "Index".
    */
   public String extractLastPartOfURL(String fullUrl)
   {
      String last = "";

      if (fullUrl == null || fullUrl.isEmpty()) {
         last = "Index";
      } else {
         StringTokenizer token = new StringTokenizer(fullUrl, "/");

         while (token.hasMoreTokens()) {
            last = token.nextToken();
         }
      }

      return last;
   }

   protected void sleepSomeTime(long ms)
   {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the flag that doGet stored in the Shiro session. A missing flag or false gives false.
    * Any non-Boolean value throws BadDataInputRuntimeException.
    */
   public boolean canUserAccessPage()
   {
      boolean retVal = false;

      Subject currentUser = SecurityUtils.getSubject();
      Session session = currentUser.getSession();
      Object yesNo = session.getAttribute(SECURITY_KEYS.IS_USER_PERMITTED);
      if (yesNo == null) {
         retVal = false;
      } else {
         if (yesNo instanceof Boolean) {
            Boolean yesNoBool = (Boolean) yesNo;
            if (yesNoBool) {
               retVal = true;
            }
         } else {
            throw new BadDataInputRuntimeException(
                 "ERROR: EXPECTED BOOLEAN AS DATA  TYPE FOR USER SESSION KEY [" + SECURITY_KEYS.IS_USER_PERMITTED + "] BUT IS [" + yesNo + "]");
         }
      }

      return retVal;
   }
}
