<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Mark brick deleted</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Mark a brick deleted</h1>
<c:if test="${dataDeleteInputNotValid == 'yes'}"><p>Please choose a known brick.</p></c:if>
<c:if test="${dataDeleteSucessful == 'yes'}"><p>The brick is marked deleted.</p></c:if>
<%-- targetlist: the active, then the inactive bricks (JSPDataManagementMarkDeleted) --%>
<form method="get" action="manage_data_mark_deleted">
	<select name="targetSensorAdress">
		<option value="">-</option>
		<c:forEach var="e" items="${sessionScope.targetlist}">
		<option value="${e.brickid}"><c:out value="${e.brickid} ${e.type} ${e.description} (status ${e.status})"/></option>
		</c:forEach>
	</select>
	<input type="submit" value="Mark deleted">
</form>
<p>A brick marked deleted is finally deleted with its data on the page <a href="manage_data_delete">Delete brick</a>.</p>
</body>
</html>
