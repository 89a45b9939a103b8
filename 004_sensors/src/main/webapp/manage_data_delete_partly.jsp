<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Delete values</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Delete values of a brick by time or value</h1>
<form method="get" action="manage_data_delete_partly">
	<select name="selectedSensor">
		<c:forEach var="b" items="${sessionScope.allsensorsKeyData}">
		<option value="${b.uniqueId}"><c:out value="${b.brickuniqueid} ${b.bricktype} (${b.datacount} values)"/></option>
		</c:forEach>
	</select>
	<input type="submit" value="Show">
</form>
<%-- after a POST (estimate, delete) JSPDataManagementDeletePartly forwards here with the session of the last GET --%>
<c:if test="${param.action == 'delete'}">
<p>The values are deleted. <a href="manage_data_delete_partly?selectedSensor=${fn:escapeXml(param.selectedSensor)}">Show the brick again</a></p>
</c:if>
<c:if test="${param.display == 'Estimate'}">
<h2>Estimate for <c:out value="${sessionScope.selectedSensorReadable}"/></h2>
<p>The criterion <c:out value="${sessionScope.deleteCriterion}"/>
	<c:if test="${sessionScope.deleteCriterion == 'time'}">from <c:out value="${sessionScope.startDateToDeleteReadable}"/> to <c:out value="${sessionScope.endDateToDeleteReadable}"/></c:if>
	<c:if test="${sessionScope.deleteCriterion == 'valueAbove'}">above <c:out value="${sessionScope.aboveValueToDelete}"/></c:if>
	<c:if test="${sessionScope.deleteCriterion == 'valueBelow'}">below <c:out value="${sessionScope.belowValueToDelete}"/></c:if>
	hits <c:out value="${sessionScope.displayEsimatedValuesCount}"/> values.</p>
<form method="post" action="manage_data_delete_partly">
	<input type="hidden" name="action" value="delete">
	<input type="hidden" name="toDeleteSelectedSensorReadableHidden" value="${fn:escapeXml(sessionScope.selectedSensor)}">
	<input type="hidden" name="toDeleteSelectedCriterionHidden" value="${fn:escapeXml(sessionScope.deleteCriterion)}">
	<input type="hidden" name="toDeleteStartDateToDeleteReadableHidden" value="${fn:escapeXml(sessionScope.startDateToDeleteReadable)}">
	<input type="hidden" name="toDeleteEndDateToDeleteReadableHidden" value="${fn:escapeXml(sessionScope.endDateToDeleteReadable)}">
	<input type="hidden" name="toDeleteAboveValueToDeleteHidden" value="${fn:escapeXml(sessionScope.aboveValueToDelete)}">
	<input type="hidden" name="toDeleteBelowValueToDeleteHidden" value="${fn:escapeXml(sessionScope.belowValueToDelete)}">
	<input type="hidden" name="toDeleteDisplayEsimatedValuesCountHidden" value="${sessionScope.displayEsimatedValuesCount}">
	<input type="submit" value="Delete these values">
</form>
</c:if>
<c:if test="${not empty sessionScope.selectedSensor and pageContext.request.method == 'GET'}">
<h2><c:out value="${sessionScope.selectedSensorReadable}"/>: <c:out value="${fn:length(sessionScope.allValuesOfSelectedBrick)}"/> values</h2>
<form method="post" action="manage_data_delete_partly">
	<input type="hidden" name="selectedSensor" value="${fn:escapeXml(sessionScope.selectedSensor)}">
	<input type="hidden" name="selectedCriterionHidden" id="selectedCriterionHidden" value="time">
	Delete values <select name="deleteCriterionDD" onchange="document.getElementById('selectedCriterionHidden').value = this.value;">
		<option value="time">from ... to (yyyy-MM-dd HH:mm)</option>
		<option value="valueAbove">above</option>
		<option value="valueBelow">below</option>
	</select>
	from <input type="text" name="startDateToDelete" size="16"> to <input type="text" name="endDateToDelete" size="16">
	above <input type="text" name="aboveValueToDelete" size="8"> below <input type="text" name="belowValueToDelete" size="8">
	<input type="submit" value="Estimate">
</form>
<h3>Per day (history)</h3>
<table border="1">
	<tr><th>Day</th><th>Count</th><th>Min</th><th>Max</th><th>Avg</th></tr>
	<c:forEach var="d" items="${sessionScope.readingDaysOfSelectedBrick}">
	<tr><td><c:out value="${d.readingday}"/></td><td><c:out value="${d.readingcount}"/></td><td><c:out value="${d.min}"/></td><td><c:out value="${d.max}"/></td><td><c:out value="${d.avg}"/></td></tr>
	</c:forEach>
</table>
<h3>Distinct values</h3>
<table border="1">
	<tr><th>Value</th><th>Count</th></tr>
	<c:forEach var="u" items="${sessionScope.uniqueValuesOfSelectedBrick}">
	<tr><td><c:out value="${u.value}"/></td><td><c:out value="${u.count}"/></td></tr>
	</c:forEach>
</table>
</c:if>
</body>
</html>
