<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Base station sensors</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Base station</h1>
<h2>Latest values</h2>
<table border="1">
	<tr><th>Brick</th><th>Value</th><th>Type</th><th>Status</th></tr>
	<c:forEach var="v" items="${sessionScope.VAL_PUSHBRICKS}">
	<tr><td><c:out value="${v.brickid}"/></td><td><c:out value="${v.val}"/></td><td><c:out value="${v.type}"/></td><td><c:out value="${v.status}"/></td></tr>
	</c:forEach>
</table>
<h2>Bricks</h2>
<ul>
	<c:forEach var="b" items="${sessionScope.brickssensorlistall}"><li><c:out value="${b.brickuniqueid}"/> <c:out value="${b.bricktype}"/></li></c:forEach>
</ul>
<h2>Temperature sensors wired to the base station (DS18B20)</h2>
<c:if test="${not sessionScope.isThisRuningonLinux}"><p>Not running on Linux: the sensor readings are made up.</p></c:if>
<p><a href="manage_basisstation_tempsensors?action=findattachedsensors">Find the sensors</a></p>
<table border="1">
	<tr><th>Sensor</th><th>Temperature</th><th>Valid</th><th>Read at</th></tr>
	<c:forEach var="s" items="${sessionScope.pisensors}">
	<tr><td><c:out value="${s.reading.sensorID}"/></td><td><c:out value="${s.reading.readingValueStr}"/></td><td><c:out value="${s.reading.readingValueValid}"/></td><td><c:out value="${s.sincewhen}"/></td></tr>
	</c:forEach>
</table>
<h2>Bricks in the radio network</h2>
<p><a href="manage_basisstation_tempsensors?action=findbricks">Find bricks</a></p>
<ul>
	<c:forEach var="b" items="${sessionScope.bricksfoundinxbeenetwork}"><li><c:out value="${b.brickuniqueid}"/></li></c:forEach>
</ul>
</body>
</html>
