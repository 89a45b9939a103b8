<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Delete brick</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Delete a brick marked deleted, with all its data</h1>
<c:if test="${displayDataDeleteCount == 'yes'}"><p>Deleted rows: <c:out value="${deleteCount}"/></p></c:if>
<%-- deletedbrickssensorlist: the bricks with status -1 (JSPDataManagementDelete) --%>
<table border="1">
	<tr><th>Brick</th><th>Type</th><th>Description</th><th>Status</th><th></th></tr>
	<c:forEach var="e" items="${sessionScope.deletedbrickssensorlist}">
	<tr><td><c:out value="${e.brickid}"/></td><td><c:out value="${e.type}"/></td><td><c:out value="${e.description}"/></td><td><c:out value="${e.status}"/></td>
		<td><a href="manage_data_delete?action=DeleteThisBrickPortSensor&amp;deleteBrickUID=${e.techid}" onclick="return confirm('Delete this brick and all its data?');">Delete</a></td></tr>
	</c:forEach>
</table>
</body>
</html>
