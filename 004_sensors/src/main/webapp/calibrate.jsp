<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Calibrate</title>
<script src="js/tmor_charts.js"></script>
<script>
// step 1: each tick is sent at once (JSPCalibrate keeps the selection)
function sendSelectedSensorsValue(box) {
	var req = new XMLHttpRequest();
	req.open('POST', 'calibrate');
	req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	req.send('command=sendSelectedSensorsValue&sensorAddress=' + encodeURIComponent(box.id) + '&valueChangedTo=' + (box.checked ? '1' : '0'));
}
// step 5: the charts are written again and redrawn; stopping computes the offsets (the page stays)
function sendCalibrationCommand(body, done) {
	var req = new XMLHttpRequest();
	req.open('POST', 'calibrate');
	req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	req.onload = done;
	req.send(body);
}
function sendUpdateCalibrationWorkinProgressCharts() {
	sendCalibrationCommand('command=sendUpdateCalibrationWorkinProgressCharts', function () {
		document.querySelectorAll('div[id^="calibration_"]').forEach(function (div) {
			var req = new XMLHttpRequest();
			req.open('GET', 'data_' + div.id + '.json?t=' + new Date().getTime());
			req.onload = function () { div.innerHTML = ''; tmorDraw(div, JSON.parse(req.responseText), 'line'); };
			req.send();
		});
	});
}
function sendStopCalibration(caliID) {
	sendCalibrationCommand('command=stopCalibration&calibrationIDToStop=' + encodeURIComponent(caliID), function () {
		document.getElementById('stopped').textContent = 'Stopped: the offsets are computed.';
	});
}
</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Calibrate temperature sensors</h1>
<div style="${empty error_message_Brickunique_ID_leght_not_valid ? 'display: none;' : error_message_Brickunique_ID_leght_not_valid}">The brick id has not the right length.</div>
<div style="${empty error_message_internal_error ? 'display: none;' : error_message_internal_error}">An internal error occurred.</div>

<%-- the answers to the step 1 ticks, the chart refresh and the stop carry no step: step 1 --%>
<c:if test="${userFlowStep1 == '1' or empty userFlowStep1}">
<h2>1. Select the sensors</h2>
<table border="1">
	<tr><th></th><th>Brick</th><th>Description</th></tr>
	<c:forEach var="b" items="${sessionScope.brickssensorlistall}">
	<tr><td><input type="checkbox" id="<c:out value="${b.brickuniqueid}"/>Checked" onchange="sendSelectedSensorsValue(this)"${b.selected ? ' checked' : ''}></td>
	<td><c:out value="${b.brickuniqueid}"/></td><td><c:out value="${b.userdescription}"/></td></tr>
	</c:forEach>
</table>
<p><a href="calibrate?processStep=1SelectionToDisplaySelection">Next: show the selection</a></p>
</c:if>

<c:if test="${userFlowStep2 == '1'}">
<h2>2. Selected sensors</h2>
<ul>
	<c:forEach var="b" items="${brickssensorlistselected}"><li><c:out value="${b.brickuniqueid}"/> <c:out value="${b.userdescription}"/></li></c:forEach>
</ul>
<p><a href="calibrate?processStep=1BackToDisplaySelection">Back</a> <a href="calibrate?processStep=3SelectionToDisplayINputConfig">Next: configure</a></p>
</c:if>

<c:if test="${userFlowStep3 == '1'}">
<h2>3. Configure calibration <c:out value="${calibrationIDSelected}"/> (<c:out value="${timestampUsed}"/>)</h2>
<form method="post" action="calibrate">
	<input type="hidden" name="command" value="GoToReViewAndStart">
	<input type="hidden" name="processStep" value="4DisplaySelectionToStartConfirm">
	<input type="hidden" name="calibrationIDSelected" value="<c:out value="${calibrationIDSelected}"/>">
	Description <input type="text" name="userdescriptionCalibration"><br>
	Reference <select name="selectRefValueType">
		<option value="average">average of the sensors</option>
		<option value="median">median of the sensors</option>
		<option value="otherSensor">one sensor</option>
	</select>
	Sensor <select name="selectRefSensor">
		<c:forEach var="b" items="${brickssensorlistselected}"><option value="<c:out value="${b.brickuniqueid}"/>"><c:out value="${b.brickuniqueid}"/></option></c:forEach>
	</select><br>
	Picture <select name="picturename">
		<option value=""></option>
		<c:forEach var="p" items="${sessionScope.uploadpics}"><option value="<c:out value="${p}"/>"><c:out value="${p}"/></option></c:forEach>
	</select><br>
	<input type="submit" value="Next: review">
</form>
<c:forEach var="p" items="${sessionScope.uploadpics}"><img src="upload/${p}" height="80" alt="<c:out value="${p}"/>"> </c:forEach>
<form method="post" enctype="multipart/form-data" action="upload?iComeFrom=calibrate">
	Upload a picture <input type="file" name="file"> <input type="submit" value="Upload">
</form>
</c:if>

<c:if test="${userFlowStep4 == '1'}">
<h2>4. Calibration <c:out value="${calibrationIDUsed}"/></h2>
<p>Started <c:out value="${timestampUsed}"/>: <c:out value="${descriptionUsed}"/>. Reference: <c:out value="${calibrationReferenceUsed}"/> <c:out value="${calibrationReferenceUsedExpl}"/>. Picture: <c:out value="${picturename}"/></p>
<ul>
	<c:forEach var="b" items="${brickssensorlistselected}"><li><c:out value="${b.brickuniqueid}"/></li></c:forEach>
</ul>
<c:if test="${hasCalibrationStarted == '0'}">
<form method="post" action="calibrate">
	<input type="hidden" name="command" value="5StartCalibration">
	<input type="hidden" name="processStep" value="5StartCalibration">
	<input type="submit" value="Start the calibration">
</form>
</c:if>
</c:if>

<c:if test="${hasCalibrationStarted == '1'}">
<h2>5. Calibration running: <span id="calibrationIDToStop"><c:out value="${calibrationIDToStop}"/></span></h2>
<c:forEach var="s" items="${jsfilenames}">${s}
</c:forEach>
<c:forEach var="b" items="${currentCalibrationProgressMeasuredValuesToReference}">
<h3><c:out value="${b.brickuniqueid}"/></h3><div id="calibration_${b.uniqueId}"></div>
</c:forEach>
<p><button type="button" onclick="sendUpdateCalibrationWorkinProgressCharts()">Refresh the charts</button>
<button type="button" onclick="sendStopCalibration('<c:out value="${calibrationIDToStop}"/>')">Stop and compute the offsets</button>
<span id="stopped"></span></p>
</c:if>
</body>
</html>
