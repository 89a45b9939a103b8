<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Manage brick</title>
<script src="js/tmor_charts.js"></script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Manage brick <c:out value="${brickUID}"/></h1>
<div style="${empty error_message_Brickunique_ID_not_valid ? 'display: none;' : error_message_Brickunique_ID_not_valid}">The brick id is not valid.</div>
<div style="${empty error_message_Brickunique_ID_leght_not_valid ? 'display: none;' : error_message_Brickunique_ID_leght_not_valid}">The brick id has not the right length.</div>
<form method="get" action="bricks_manage">Brick id <input type="text" name="brickUID" value="<c:out value="${brickUID}"/>"> <input type="submit" value="Show"></form>
<c:if test="${not empty brickUID}">
<c:forEach var="b" items="${sessionScope.bricksuilist}">
<table border="1">
	<tr><th>Brick</th><th>Type</th><th>Status</th><th>Description</th><th>Picture</th><th>Schedule</th></tr>
	<tr><td><c:out value="${b.brickuniqueid}"/></td><td><c:out value="${b.bricktype}"/></td><td><c:out value="${b.status}"/></td>
	<td><c:out value="${b.userdescription}"/></td><td><c:out value="${b.picturename}"/></td><td><c:out value="${b.cronschedule}"/></td></tr>
</table>
<form method="post" action="bricks_manage">
	<input type="hidden" name="brickUID" value="<c:out value="${b.brickuniqueid}"/>">
	<input type="hidden" name="action" value="save">
	Status <select name="status"><option value="1"${b.status == 1 ? ' selected' : ''}>active</option><option value="0"${b.status == 0 ? ' selected' : ''}>inactive</option></select><br>
	Description <input type="text" name="portdescription" value="<c:out value="${b.userdescription}"/>"><br>
	Picture <select name="picturename"><option value=""></option>
		<c:forEach var="p" items="${sessionScope.uploadpics}"><option value="<c:out value="${p}"/>"${p == b.picturename ? ' selected' : ''}><c:out value="${p}"/></option></c:forEach>
	</select><br>
	Read every <select name="datacollectionminutes">
		<option value="1">5 minutes</option><option value="2">10 minutes</option><option value="3">15 minutes</option><option value="4">20 minutes</option>
		<option value="5">30 minutes</option><option value="6">hour</option><option value="7">2 hours</option><option value="8">3 hours</option>
	</select><br>
	Sensor type <input type="text" name="sensorType" value="<c:out value="${b.bricktype}"/>"><br>
	<input type="submit" value="Save">
</form>
<c:if test="${not empty b.picturename}"><img src="upload/<c:out value="${b.picturename}"/>" height="120" alt=""></c:if>
</c:forEach>
<form method="post" enctype="multipart/form-data" action="upload?iComeFrom=bricks_manage">
	Upload a picture <input type="file" name="file"> <input type="submit" value="Upload">
</form>
<c:if test="${sessionScope.isADC}">
<h2>ADC mappers</h2>
<c:forEach var="m" items="${sessionScope.mapperlist}">
<c:set var="jsid" value="${fn:replace(m.uniqueId, '_', 'X')}"/>
<h3><c:out value="${m.uniqueId}"/> (<c:out value="${m.readingtype}"/>) for <c:out value="${m.brickLabel}"/></h3>
<script src="js/custom_adcmapper_xy_${jsid}.js"></script>
<div id="adcmapper_${jsid}"></div>
</c:forEach>
<form method="post" action="bricks_manage">
	<input type="hidden" name="brickUID" value="<c:out value="${brickUID}"/>">
	<input type="hidden" name="action" value="mapperReCalc">
	<input type="submit" value="Recalculate the translated values">
</form>
</c:if>
</c:if>
</body>
</html>
