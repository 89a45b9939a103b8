<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Historical data</title>
<script src="js/tmor_charts.js"></script>
<%-- full script tags of the history charts (JSPHistoricalData) --%>
<c:forEach var="s" items="${jsfilenames}">${s}
</c:forEach>
<script>
// calculates the history of one day of the brick audited last anew, then shows the audit again
function calcHistoForDate(date) {
	var req = new XMLHttpRequest();
	req.open('POST', 'manage_historical_data');
	req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	req.onload = function () { document.getElementById('auditform').submit(); };
	req.send('commando=calcHistoForDate&date=' + encodeURIComponent(date));
}
</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Historical data</h1>
<p>The history holds per brick and finished day the count, minimum, maximum, average, standard deviation and percentiles of its values.</p>
<ul>
	<li><a href="manage_historical_data?action=createHISTOData">Calculate the missing days of all bricks</a></li>
	<li><a href="manage_historical_data?action=createJSON">Write the collected data points of the dashboard anew</a></li>
</ul>
<form id="auditform" method="get" action="manage_historical_data">
	<input type="hidden" name="action" value="createHISTOData">
	Calculate the missing days of one brick and compare its history with its values:
	<select name="inputbrickuid">
		<c:forEach var="b" items="${sessionScope.VAL_PUSHBRICKS}">
		<option value="${fn:escapeXml(b.brickuniqueid)}" ${b.brickuniqueid == param.inputbrickuid ? 'selected' : ''}><c:out value="${b.brickuniqueid} ${b.bricktype} ${b.userdescription}"/></option>
		</c:forEach>
	</select>
	<input type="submit" value="Calculate">
</form>
<p>Execution time: <c:out value="${EXECUTIONTIME}"/></p>
<c:if test="${not empty OLDESTDATE}"><p>Oldest value: <c:out value="${OLDESTDATE}"/></p></c:if>

<c:forEach var="b" items="${brickslistasobjhisto}">
<h2><c:out value="${b.brickuniqueid} ${b.bricktype}"/></h2>
<div id="historical_data_${b.uniqueId}"></div>
</c:forEach>

<c:if test="${not empty histovsbricksvalcount}">
<h2>History against values, <c:out value="${histovsbricksvalcountsize}"/> days</h2>
<table border="1">
	<tr><th>Day</th><th>Count in the history</th><th>Values</th><th>History rows</th><th></th></tr>
	<c:forEach var="r" items="${histovsbricksvalcount}">
	<tr><td><c:out value="${r.dateAsString}"/></td><td><c:out value="${r.countValueInHistoTable}"/></td><td><c:out value="${fn:length(r.countFoundInValueTable)}"/></td><td><c:out value="${fn:length(r.countFoundInHistoTable)}"/></td>
		<td><button onclick="calcHistoForDate('${r.dateAsString}');">Calculate anew</button></td></tr>
	</c:forEach>
</table>
</c:if>
</body>
</html>
