<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Values</title>
<script src="js/tmor_charts.js"></script>
<%-- full script tags of the value, histogram, density and time-weight charts (JSPValues) --%>
<c:forEach var="s" items="${jsfilenames}">${s}
</c:forEach>
<c:if test="${zoomableTimeSeriesChartShown == 'yes' && not empty valueslist}">
<script src="js/custom_brickvalue_data_zoom_${valueslist.brick.uniqueId}.js"></script>
</c:if>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<div style="${error_message_no_brickid}">No brick id given.</div>
<div style="${error_message_Brickunique_ID_leght_not_valid}">The brick id has not the right length.</div>
<div style="${error_message_no_brickfound}">There is no brick with this id.</div>
<div style="${error_message_no_brickvalues}">This brick has no values yet.</div>
<form method="get" action="values">Brick: <input name="selectedBrick" value="<c:out value="${param.selectedBrick}"/>"> <input type="submit" value="Show"></form>

<c:if test="${not empty valueslist}">
<c:set var="id" value="${valueslist.brick.uniqueId}"/>
<h2><c:out value="${valueslist.brick.brickuniqueid}"/> (<c:out value="${valueslist.brick.bricktype}"/>): <c:out value="${dataCountForTimechart}"/> values</h2>
<h3>Values over time</h3>
<div id="brickvalue_${id}"></div>
<c:if test="${zoomableTimeSeriesChartShown == 'yes'}">
<h3>Zoom</h3>
<div id="brickvalue_data_zoom_${id}"></div>
</c:if>
<h3>Histogram</h3>
<div id="brickvalue_histo_${id}"></div>
<h3>Probability density</h3>
<div id="brickvalue_probabilitydensity_${id}"></div>
<c:if test="${not empty valueClasses}">
<h3>Hours per state</h3>
<div id="brickvalue_timeweight_${id}"></div>
<c:forEach var="k" items="${valueClasses}">
<h3>Hours per day in state <c:out value="${k}"/></h3>
<div id="brickvalue_timeweight_${k}"></div>
</c:forEach>
</c:if>
<table border="1">
	<tr><th>Time</th><th>Value</th><th>Translated</th><th>Type</th></tr>
	<c:forEach var="v" items="${valueslist.values}">
	<tr><td><c:out value="${v.createdtimestamp}"/></td><td><c:out value="${v.readingvalue}"/></td><td><c:out value="${v.translatedvalue}"/></td><td><c:out value="${v.readingtype}"/></td></tr>
	</c:forEach>
</table>
</c:if>
</body>
</html>
