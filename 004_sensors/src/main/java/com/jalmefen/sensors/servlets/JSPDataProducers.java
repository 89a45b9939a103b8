package com.jalmefen.sensors.servlets;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.sensors.businesslogic.PrepareDataProducerView;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.DataProducerSummaryDataObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * JSPDataProducers servlet shows the data producers, how many 
 * data points they delivered and the time range of the data.
 *
 */
public class JSPDataProducers extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;

	/**
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(JSPDataProducers.class);
	/**
	 * logger for request timing.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
	private int displayNumberOfTotalValue = 0;
	private int displayNumberOfNotTopValue = 0;

	public JSPDataProducers() {
		super();
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		logger.info("======>> @ DATA PRODUCERS PAGE doGet");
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

		long time = end - start;
		loggerTiming.info("TIMING\tJSPDataProducers.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t"
				+ end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ DATA PRODUCERS PAGE doGet time=" + time);
	}
	
	private void doGetInterna(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		// Read in user input and store in variables, if needed
		int topValue = 5;
		if (hasInUserInput(request)) {
			// Uses the default of 5 top producers if the value is missing or invalid.
			readInUserInputAndSetValues(request);
			topValue = (Integer) request.getAttribute("displayNumberOfTopValue");
		} else {
			request.setAttribute("displayNumberOfTotalValue", this.displayNumberOfTotalValue);
			request.setAttribute("displayNumberOfNotTopValue", this.displayNumberOfNotTopValue);
		}

		// This is preparation of text for javascript.
		PrepareDataProducerView pdpv = new PrepareDataProducerView();
		DataProducerSummaryDataObject result = null;
		try {
			result = pdpv.createJsonFileDataPointsTotalForTop(topValue);
			
			// Bez danych leci wyjatek i wyswietlana jest inna strona (catch ponizej).
			if (topValue > result.getAllProducer().size()) {
				// value needs to be corrected since there is less data than needed
				topValue = result.getAllProducer().size();
				result = pdpv.createJsonFileDataPointsTotalForTop(topValue);
			}
			
			request.setAttribute("displayStartDate", new SimpleDateFormat("yyyy-MM-dd").format(result.getStartDate()));
			request.setAttribute("displayEndDate", new SimpleDateFormat("yyyy-MM-dd").format(result.getEndDate()));
			request.setAttribute("displayTotalDatapoints", result.getNumberTotalDatapoints());
			request.setAttribute("displayNumberOfTotalValue", result.getAllProducer().size());

			request.setAttribute("displayNumberOfTopValue", topValue);

			request.setAttribute("displayNumberOfNotTopValue", result.getAllProducer().size() - topValue);

			request.setAttribute("topProducerList", result.getAllProducer());

			// Debugging information
			displayRequestAttributes(request);

			// Redirect to dataproducers.jsp and use JSTL.
			request.getRequestDispatcher("dataproducers.jsp").forward(request, response);
		} catch (java.lang.IndexOutOfBoundsException ind) {
			// There are no data points available
			request.getRequestDispatcher("dataproducers_no_data.jsp").forward(request, response);
		}
		

	}

	private void displayRequestAttributes(final HttpServletRequest request) {
		System.out
				.println("===================================================================================================================================");
		@SuppressWarnings("unchecked")
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			System.out.println(name + "\t" + request.getAttribute(name));
		}
		System.out
				.println("===================================================================================================================================");
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		long start = System.currentTimeMillis();

		HttpSession session = request.getSession(true);

		long end = System.currentTimeMillis();
		long time = end - start;

		loggerTiming.info("TIMING\tJSPDataProducers.doPost()\t" + time + "\t" + session.getId() + "\t" + start + "\t"
				+ end);

	}

	/**
	 * Read user input for the number of top producers to display.
	 * @param request request
	 * @return boolean Show if function executed correctly.
	 */
	private boolean readInUserInputAndSetValues(final HttpServletRequest request) {
		boolean retval = true;
		
		String tempdisplayNumberOfTotalValue = request.getParameter("displayNumberOfTotal");
		String tempdisplayNumberOfTopValue = request.getParameter("displayNumberOfTop");
		
		if (tempdisplayNumberOfTopValue == null || tempdisplayNumberOfTopValue.isEmpty()) {
			tempdisplayNumberOfTopValue = "5";
		} else {
			try {
				int topNumber = new Integer(tempdisplayNumberOfTopValue);
				if (topNumber < 0) {
					/*
					 * TOP cannot be less than 0.
					 */
					topNumber = 5;
				}
				tempdisplayNumberOfTopValue = topNumber + "";
			} catch (NumberFormatException nfe) {
				// not a number, fall back to the default
				tempdisplayNumberOfTopValue = "5";
			}
		}

		
		request.setAttribute("displayNumberOfTopValue", Integer.valueOf(tempdisplayNumberOfTopValue));
		System.out.println("displayNumberOfTotal =========> " + tempdisplayNumberOfTotalValue);
		System.out.println("displayNumberOfTop   =========> " + tempdisplayNumberOfTopValue);
		
		return retval;
	}

	/**
	 * Return information if there is in paramter input of data producers.
	 * @param request request
	 * @return true = there is data to process, false = no new values.
	 */
	private boolean hasInUserInput(final HttpServletRequest request) {
		boolean retval = false;
		
		String tempdisplayNumberOfTotalValue = request.getParameter("displayNumberOfTotal");
		String tempdisplayNumberOfTopValue = request.getParameter("displayNumberOfTop");
		
		if (tempdisplayNumberOfTopValue != null && !tempdisplayNumberOfTopValue.isEmpty()) {
			retval = true;
		} else {
			retval = false;
		}

		if (retval == false) {
			// no top value given, check the total value instead
			if (tempdisplayNumberOfTotalValue != null && !tempdisplayNumberOfTotalValue.isEmpty()) {
				retval = true;
			} else {
				retval = false;
			}
		}
		
		return retval;
	}
	
	
	@Override
	public void init() throws ServletException {
		super.init();
		
		System.out.println("----> JSPDataProducers.init()");

		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksname = bf.findAllBricks();
		Iterator<BricksDataObject> brick_it = bricksname.iterator();
		while(brick_it.hasNext()) {
			BricksDataObject obj = (BricksDataObject)brick_it.next();
			System.out.println(obj);
		}
		
		System.out.println("<---- JSPDataProducers.init()");
	}


}
