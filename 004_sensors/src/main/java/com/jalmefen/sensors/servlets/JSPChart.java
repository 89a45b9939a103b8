/*
 * Builds the chart page. After the base class's doGet and an access check, it gathers brick lists
 * from PrepareChartView and has chart JavaScript files generated for every historical and every
 * active brick. It then collects matching script tags and forwards everything to chart.jsp as
 * request attributes. doGet times the whole request and writes one tab-separated line to the
 * timing logger whether or not access was granted. No state is kept between requests; each call
 * creates fresh helper objects.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.businesslogic.PrepareValuesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BrickDataComparator;
import com.jalmefen.util.global.dto.BricksDataObject;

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

public class JSPChart extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	/**
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(JSPChart.class);
	/**
	 * logger for request timing.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
	public JSPChart() {
		super();
	}
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		logger.info("======>> @ CHART PAGE doGet");
		long start = System.currentTimeMillis();
		super.doGet(request, response);
		// The session is obtained, and created if absent, before the access check so its id is
		// available for the timing line even when the page is refused.
		HttpSession session = request.getSession(true);
		boolean permitted = canUserAccessPage();
		// When access is refused, nothing is forwarded or written by this servlet.
		if (permitted) {
			doGetInterna(request, response);
		}
		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		long time = end - start;
		// Fields in order are the label, elapsed ms, session id, start and end epoch ms, the
		// access flag and the principal, which is null when no one is logged in.
		loggerTiming.info("TIMING\tJSPChart.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end
				+ "\t" + permitted + "\t" + username);
		logger.info("<<====== @ CHART PAGE doGet time=" + time);
	}
	
	private void doGetInterna(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		String message = "Time series";
		PrepareChartView pcv = new PrepareChartView();
		HttpSession session = request.getSession(true);
		PrepareIndexView piv = new PrepareIndexView();
		

		// The first list holds min/max/avg bricks in both states and drives the overview; only the
		// second, active list gets per-brick value charts below.
		List<BricksDataObject> minmaxavg_brickobj_list = pcv.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive();
		List<BricksDataObject> active_brickobj_list = pcv.getActiveBricksAsObjects();
		ArrayList<String> minmaxavg_bricklist = (ArrayList<String>) piv.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive();
		
		ArrayList<String> jsfilenames = new ArrayList<String>();

		// The list is sorted in place before it is published, so the page sees the bricks in
		// comparator order.
		orderBrickByStatus(minmaxavg_brickobj_list);
		request.setAttribute("brickslistasobj", minmaxavg_brickobj_list);
		
		//bricklatestXvaluesList.listlength
		int length = PropertiesFileReader.getInstance().getPropertyAsInt("jspvalues.bricklatestXvaluesList.listlength");
		request.setAttribute("dataRangeMinMaxAvgChartLength", length);

		// Historical script tags come first in jsfiles; the loop below appends the per-brick value
		// tags after them, so the page includes them in that order.
		ArrayList<String> jsfiles = prepareHistoricalDataIncludeJStoJSPFile();

		jsfiles.addAll(jsfilenames);

		// The helper above fetched its own copy; this fetch is published under two attribute names
		// that both point to the same list.
		List<BricksDataObject> histoobjects = pcv.getMinMaxAvgDataBricksWithHistoricalDataAsObject();
		request.setAttribute("brickslistasobjhisto", histoobjects);
		request.setAttribute("brickslistasobjhistostddev", histoobjects);

		PrepareValuesView pvv = new PrepareValuesView();
		// Each active brick adds two tags, the value chart and then the zoom chart; for example, 2
		// historical and 3 active bricks give 4 + 6 = 10 tags in total.
		for (int i = 0; i < active_brickobj_list.size(); i++) {
			String brickid = active_brickobj_list.get(i).getUniqueId();
			prepBrickReadingValuesChart(request, brickid, pvv, jsfiles);
			prepBrickReadingValuesZoomChart(request, brickid, pvv, jsfiles);
			
		}
		request.setAttribute("activebrickslist", active_brickobj_list);
		
		request.setAttribute("jsfilenames", jsfiles);
		
		request.setAttribute("message", message);
		request.getRequestDispatcher("chart.jsp").forward(request, response);
	}

	/**
	 * POST is overridden with an empty body, so a POST gets neither a forward nor any content from
	 * this servlet.
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
	}
	
	private void orderBrickByStatus(List<BricksDataObject> brickslist) {
		Comparator<BricksDataObject> byrules = new BrickDataComparator();
		// The cast requires the list to be an ArrayList; any other List implementation raises
		// ClassCastException.
		Collections.sort((ArrayList<BricksDataObject>) brickslist, byrules);
	}

	/**
	 * Przygotuje JS i dołączy do strony
	 * @return script tags of the generated historical data JS files
	 */
	private ArrayList<String> prepareHistoricalDataIncludeJStoJSPFile() {
		PrepareChartView pcv = new PrepareChartView();
		// The returned list must be an ArrayList for this cast to succeed.
		ArrayList<BricksDataObject> minmaxavg_bricklist = (ArrayList<BricksDataObject>) pcv
				.getMinMaxAvgDataBricksWithHistoricalDataAsObject();
		ArrayList<String> jsfilenames = new ArrayList<String>();
		
		for (int i = 0; i < minmaxavg_bricklist.size(); i++) {
			String brickid = minmaxavg_bricklist.get(i).getUniqueId();
			// Files are generated before the tags are added; each historical brick yields a zoom
			// script and a stddev script, so two tags per brick, named with the raw unique id.
			pcv.createJSFilesForBrickHistoricalData(minmaxavg_bricklist.get(i));

			String jsfilename = "<script src=\"js/custom_historical_data_zoom_template_" + brickid + ".js\"></script>";
			jsfilenames.add(jsfilename);
			
			jsfilename = "<script src=\"js/custom_historical_data_zoom_template_stddev_" + brickid + ".js\"></script>";
			jsfilenames.add(jsfilename);
			
		}
		
		return jsfilenames;
	}
	
	/**
	 * Tworzy plik JS, który podpinany jest do strony JSP i
	 * prezentuje wykres danych z brick-a.
	 * @param request 
	 * @param brickuniqueId 
	 * @param pvv 
	 * @param jsfiles 
	 */
	private void prepBrickReadingValuesChart(HttpServletRequest request, String brickuniqueId, PrepareValuesView pvv, ArrayList<String> jsfiles) {
		// The JSON data file is written first, then the JS file. The tag is assembled only from
		// the id, passed through comformIDToJS, unlike the historical tags; nothing returned by
		// the create calls is used.
		pvv.createJsonFileBrickValue(brickuniqueId);
		pvv.createJSFilesForBrickValueList(brickuniqueId);
		
		String jsfilename = "<script src=\"js/custom_brickvalue_" + new IDGenerator().comformIDToJS(brickuniqueId) + ".js\"></script>";
		jsfiles.add(jsfilename);

	}
	
	/**
	 * Tworzy plik JS, który przewiduje interaktywny wykres z danych z brick-a.
	 * @param request 
	 * @param brickuniqueId 
	 * @param pvv 
	 * @param jsfiles 
	 */
	private void prepBrickReadingValuesZoomChart(HttpServletRequest request, String brickuniqueId, PrepareValuesView pvv, ArrayList<String> jsfiles) {
		// Only the zoom JS file is created here; it relies on no JSON call of its own, and its tag
		// follows the value-chart tag in jsfiles.
		pvv.createJSFilesForZoomBrickValueList(brickuniqueId);
		String jsfilename = "<script src=\"js/custom_brickvalue_data_zoom_" + new IDGenerator().comformIDToJS(brickuniqueId) + ".js\"></script>";
		jsfiles.add(jsfilename);

	}


}
