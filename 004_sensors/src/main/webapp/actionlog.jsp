<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Action log</title>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<p>Showing <c:out value="${sessionScope.countOfActionLog}"/> of <c:out value="${sessionScope.countOfActionLogTotal}"/> actions.</p>
<table border="1">
	<tr><th>Time</th><th>Brick</th><th>Rule</th><th>Action</th><th>Value</th></tr>
	<c:forEach var="a" items="${sessionScope.compositeActionLoglist}">
	<tr><td><c:out value="${a.actionlog.createdtimestamp}"/></td><td><c:out value="${empty a.brick ? a.actionlog.brickstuniqueId : a.brick.brickuniqueid}"/></td><td><c:out value="${a.actionlog.ruleid}"/></td><td><c:out value="${a.actionlog.action}"/></td><td><c:out value="${a.actionlog.actionvalue}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
