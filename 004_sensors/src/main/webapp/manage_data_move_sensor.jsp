<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Move sensor data</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Move all values and history of a brick to another brick of the same type</h1>
<c:if test="${dataMigrationInputNotValid == 'yes'}"><p>Please choose both bricks.</p></c:if>
<c:if test="${dataMigrationNotFound == 'yes'}"><p>A brick was not found.</p></c:if>
<c:if test="${dataMigrationSameTargetAndSource == 'yes'}"><p>Source and target are the same brick.</p></c:if>
<c:if test="${dataMigrationSucessful == 'yes'}"><p>The data are moved.</p></c:if>
<c:if test="${dataMigrationSucessful == 'no'}"><p>The bricks are not of the same type: nothing is moved.</p></c:if>
<form method="get" action="manage_data_move_sensor">
	From <select name="fromSensorAddres">
		<option value="">-</option>
		<c:forEach var="b" items="${sessionScope.LIST_OF_ALL_BRICKS}">
		<option value="${b.uniqueId}"><c:out value="${b.brickuniqueid} ${b.bricktype} ${b.userdescription}"/></option>
		</c:forEach>
	</select>
	to <select name="targetSensorAdress">
		<option value="">-</option>
		<c:forEach var="e" items="${sessionScope.targetlist}">
		<option value="${e.brickid}"><c:out value="${e.brickid} ${e.type} ${e.description} (status ${e.status})"/></option>
		</c:forEach>
	</select>
	<input type="submit" value="Move">
</form>
</body>
</html>
