<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Delete chart points</title>
<script src="js/tmor_marking.js"></script>
<%-- one chart script a page of values (PrepareDataMngmntDeletePartlyChart) --%>
<c:if test="${not empty sessionScope.selectedBrickID and sessionScope.pageCount > 0}">
<c:forEach var="i" begin="1" end="${sessionScope.pageCount}"><script src="js/custom_zoom_marking_${sessionScope.selectedBrickID}_${i}.js"></script>
</c:forEach>
</c:if>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Delete marked values of a brick</h1>
<form method="get" action="manage_data_delete_partly_chart">
	<select name="selectedSensor">
		<c:forEach var="b" items="${sessionScope.allsensorsKeyData}">
		<option value="${b.uniqueId}"><c:out value="${b.brickuniqueid} ${b.bricktype} (${b.datacount} values)"/></option>
		</c:forEach>
	</select>
	<input type="submit" value="Show">
</form>
<c:if test="${not empty sessionScope.selectedBrickID}">
<h2><c:out value="${sessionScope.selectedSensorReadable}"/></h2>
<p>Click the points to delete (again to unmark).</p>
<c:forEach var="i" begin="1" end="${sessionScope.pageCount}"><div id="valuechart_${i}"></div>
</c:forEach>
Marked points <input type="text" id="selectedPoints" size="60">
<button onclick="tmorPostMarked('manage_data_delete_partly_chart', 'commando=deletePoints&selectedPoints=' + encodeURIComponent(document.getElementById('selectedPoints').value) + '&brick=${sessionScope.selectedBrickID}', '${sessionScope.selectedBrickID}');">Delete the marked points</button>
</c:if>
</body>
</html>
