<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Bricks</title>
<script src="js/tmor_charts.js"></script>
<%-- trend and zoom charts of the active bricks (PrepareChartView, JS id = brick id with _ as X) --%>
<c:forEach var="b" items="${sessionScope.activebrickssensorlist}">
<script src="js/custom_brick_trend_${fn:replace(b.brickid, '_', 'X')}.js"></script>
<script src="js/custom_brick_zoom_${fn:replace(b.brickid, '_', 'X')}.js"></script>
</c:forEach>
<script>
// the commands go to the servlet as POST; it answers with an empty page, then this page reloads
function brickCommand(form) {
	document.getElementById('status').textContent = 'working ...';
	fetch('bricks', {method: 'POST', body: new URLSearchParams(form)}).then(function (r) {
		document.getElementById('status').textContent = r.ok ? 'done' : 'failed: ' + r.status;
		if (r.ok) { location.reload(); }
	});
	return false;
}
</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<p id="status"></p>

<h2>Active bricks and their latest values (<c:out value="${sessionScope.timezone3lettercode}"/>)</h2>
<table border="1">
	<tr><th>Brick</th><th>Type</th><th>Value</th><th>Time</th><th>Status</th><th>Trend</th><th>Zoom</th></tr>
	<c:forEach var="b" items="${sessionScope.activebrickssensorlist}">
	<tr><td><a href="values?selectedBrick=${b.techid}"><c:out value="${b.brickid}"/></a></td><td><c:out value="${b.type}"/></td><td><c:out value="${b.val}"/></td><td><c:out value="${b.timestamp}"/></td><td><c:out value="${b.status}"/></td>
	<td><div id="brick_trend_${fn:replace(b.brickid, '_', 'X')}"></div></td><td><div id="brick_zoom_${fn:replace(b.brickid, '_', 'X')}"></div></td></tr>
	</c:forEach>
</table>

<h2>All bricks</h2>
<table border="1">
	<tr><th>Brick</th><th>Id</th><th>Status</th><th>Mode</th><th>Type</th><th>Description</th><th>Schedule</th><th>Edit</th></tr>
	<c:forEach var="b" items="${sessionScope.brickssensorlistall}">
	<tr><td><c:out value="${b.brickuniqueid}"/></td><td><c:out value="${b.uniqueId}"/></td><td><c:out value="${b.status}"/></td><td><c:out value="${b.pushpull}"/></td><td><c:out value="${b.bricktype}"/></td><td><c:out value="${b.userdescription}"/></td><td><c:out value="${b.cronschedule}"/></td>
	<td><form onsubmit="return brickCommand(this)"><input type="hidden" name="command" value="transmitMODALBrickConfigValues"><input type="hidden" name="radioaddress" value="<c:out value="${b.brickuniqueid}"/>">
	<input name="description" value="<c:out value="${b.userdescription}"/>">
	<select name="active"><option value="1" ${b.status == 1 ? 'selected' : ''}>active</option><option value="0" ${b.status == 1 ? '' : 'selected'}>inactive</option></select>
	<select name="datacollectionminutes"><option value="1">5 min</option><option value="2">10 min</option><option value="3">15 min</option><option value="4">20 min</option><option value="5">30 min</option><option value="6">1 h</option><option value="7">2 h</option><option value="8">3 h</option></select>
	<input type="submit" value="Save"></form></td></tr>
	</c:forEach>
</table>

<h2>Radios</h2>
<ul>
	<c:forEach var="x" items="${sessionScope.xbeelist}">
	<li><c:out value="${x}"/>: <a href="bricks?addToDB=${x}">add all its sensors</a> | <a href="bricks?scannSList=1&amp;XbeeAddrForSList=${x}">ask for its sensor list</a></li>
	</c:forEach>
</ul>

<h2>Network</h2>
<form onsubmit="return brickCommand(this)"><input type="hidden" name="command" value="SCANRNETWORK"><input type="submit" value="Scan the network"></form>
<div style="display:${scanresultvisible}">
<h3>Found nodes</h3>
<table border="1">
	<tr><th>Node</th><th>Found</th><th>In the database</th><th></th></tr>
	<c:forEach var="n" items="${nodelist}">
	<tr><td><c:out value="${n.brickuniqueId}"/></td><td><c:out value="${n.timestampfound}"/></td><td><c:out value="${n.status == '1' ? 'yes' : 'no'}"/></td>
	<td><form onsubmit="return brickCommand(this)"><input type="hidden" name="command" value="sendSelectedSensorToAddToDB"><input type="hidden" name="sensorAddress" value="<c:out value="${n.brickuniqueId}"/>"><input type="submit" value="Add"></form>
	<form onsubmit="return brickCommand(this)"><input type="hidden" name="command" value="SLIST"><input type="hidden" name="radioaddress" value="<c:out value="${n.brickuniqueId}"/>"><input type="submit" value="Scan its sensors"></form>
	<a href="bricks?removeFromList=${n.brickuniqueId}">clear the list</a></td></tr>
	</c:forEach>
</table>
</div>
</body>
</html>
