/*
 * Serves the ADC mapper page. GET runs the inherited handling and checks page access, and only a
 * permitted user reaches doGetInterna. That method reads the mapper lists from the shared
 * singleton, regenerates the chart files when no mapper is selected, sets the request attributes
 * and forwards to mapper.jsp. POST only records timing.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.businesslogic.PrepareManageBrickView;
import com.jalmefen.util.global.dto.ADCMapperDataObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPMapper extends JSPAbstractTMOR{

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(JSPMapper.class); 
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,  IOException {
		logger.info("======>> @ MAPPER PAGE doGet");
		long start = System.currentTimeMillis();

		// Inherited GET handling runs before the page message is set.
		super.doGet(request, response);
		
		request.setAttribute("message", "Mapper"); //This will be read by mapper.jsp
		HttpSession session = request.getSession(true);

		// If the access check fails, doGetInterna is skipped, so no forward to mapper.jsp happens
		// here, but timing is still logged.
		boolean permitted = this.canUserAccessPage();
		
		if (permitted == true)
		{
			this.doGetInterna(request, response);
		}

		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		long time = end - start;
		// Writes the same tab-separated timing layout as the index page: label, elapsed ms,
		// session id, start, end, permission result and Shiro principal.
		loggerTiming.info("TIMING\tJSPMapper.doGet()\t" + time + "\t" + session.getId() +  "\t" + start + "\t" + end +  "\t" + permitted + "\t" + username);
		logger.info("<<====== @ MAPPER PAGE doGet time=" + time);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,  IOException {
		logger.info("======>> @ MAPPER PAGE doPost");
		long start = System.currentTimeMillis();

		HttpSession session = request.getSession(true);

		long end = System.currentTimeMillis();
		long time = end - start;

		loggerTiming.info("TIMING\tJSPMapper.doPost()\t" + time + "\t" + session.getId()  + "\t" + start + "\t" + end);
		logger.info("<<====== @ MAPPER PAGE doPost");
	}
	
	private void doGetInterna(HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException {
		// Both lists come from the shared singleton. The unique list drives file generation and is
		// also handed to the page.
		ArrayList<ADCMapperDataObject> allMappers = ADCDataMapperSingleton.getInstance().getMappers();
		ArrayList<ADCMapperDataObject> uniqueMappers = ADCDataMapperSingleton.getInstance().getUniqueMappers(); 
		String selectedMapper = request.getParameter("mapperID");
		// A null and an empty mapperID are treated alike. With no mapper selected, a JSON data
		// file and a zoom JS file are regenerated for every unique mapper. Selecting a mapper
		// skips this, and both branches still set the full mapper list.
		if(selectedMapper == null || selectedMapper.isEmpty()) {
			request.setAttribute("mapperlist", allMappers);
			for (int h=0; h<uniqueMappers.size(); h++) {
				PrepareManageBrickView prep = new PrepareManageBrickView();
				prep.createJsonFileADCMapperXY(uniqueMappers.get(h));
				prep.createJSFilesForZoomADCMapperXYList(uniqueMappers.get(h).getUniqueId());
			}
		}else {
			request.setAttribute("mapperlist", allMappers);
		}

		request.setAttribute("uniqueMapperList", uniqueMappers);
		// mapperID is passed through unchanged, so it is null when the parameter was absent.
		request.setAttribute("mapperID", selectedMapper);
		request.getRequestDispatcher("mapper.jsp").forward(request, response);
	}

}
