/*
 * Servlet for the action log page: it runs the base login, menu and permission sequence, then
 * builds the action log data only if the session flag allows it. It forwards to actionlog.jsp and
 * writes one timing line per GET to the "timingLogger" logger.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareActionLogView;
import com.jalmefen.sensors.businesslogic.PrepareRulesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesComparator;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPActionLog extends JSPAbstractTMOR
{
   private static final long serialVersionUID = 1L;
   private static Logger logger = Logger.getLogger(JSPActionLog.class);
   /**
    * A separate named logger, so timing lines can be routed apart from this class's normal log.
    */
   private static Logger loggerTiming = Logger.getLogger("timingLogger");

   /**
    * The permission check must come after super.doGet, which sets the flag that canUserAccessPage
    * reads. The timing covers the whole sequence, including the base class's XML parsing.
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      logger.info("======>> @ ACTIONLOG PAGE doGet");

      long start = System.currentTimeMillis();

      super.doGet(request, response);

      HttpSession session = request.getSession(true);
      boolean permitted = canUserAccessPage();

      if (permitted) {
         doGetInterna(request, response);
      }
      long end = System.currentTimeMillis();

      Subject currentUser = SecurityUtils.getSubject();
      Object username = currentUser.getPrincipal();

      long time = (end - start);
      // Tab-separated fields: elapsed milliseconds, session id, start, end, permitted flag and
      // principal. The principal is null when no user is logged in.
      loggerTiming.info("TIMING\tJSPActionLog.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t" + username);

      logger.info("<<====== @ ACTIONLOG PAGE doGet");
   }

   /**
    * Loads at most the configured number of action log entries together with the total action
    * count. The list and both counts go into the HTTP session, so they outlive this request, while
    * the message is a request attribute.
    */
   private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      String message = "Action log";
      HttpSession session = request.getSession(true);

      PrepareActionLogView palv = new PrepareActionLogView();

      PrepareRulesView prv = new PrepareRulesView();

      ArrayList<JSPBrickAndItsRulesDataObject> allBrickswithRuleslist = (ArrayList<JSPBrickAndItsRulesDataObject>) prv.listAllBricksandItsRulesandItsActions();

      // A required int property that caps how many composite action log entries are loaded.
      int actionListLength = PropertiesFileReader.getInstance().getPropertyAsInt("jspactionlog.actionlog.listlength");
      List<JSPActionLogViewCompositeDataObject> compositeActionLoglist = palv.listAllActionLogsAndItsRulesAndItsActionsAndItsValuesLimit(actionListLength);
      int compositeActionLoglistCount = compositeActionLoglist.size();

      orderBrickByRules(allBrickswithRuleslist);

      session.setAttribute("compositeActionLoglist", compositeActionLoglist);
      long totalCountOfActions = palv.countAllActions();
      // The total count of all actions, shown next to the length of the loaded list, which can be
      // smaller because of the limit.
      session.setAttribute("countOfActionLogTotal", totalCountOfActions);
      session.setAttribute("countOfActionLog", compositeActionLoglistCount);

      request.setAttribute("message", message); // This will be available as ${message}
      request.getRequestDispatcher("actionlog.jsp").forward(request, response);
   }

   /**
    * Sorts the given list in place with JSPBrickAndItsRulesComparator.
    */
   private void orderBrickByRules(ArrayList<JSPBrickAndItsRulesDataObject> listToSort)
   {

      Comparator<JSPBrickAndItsRulesDataObject> byrules = new JSPBrickAndItsRulesComparator();
      Collections.sort(listToSort, byrules);

   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
   }

}
