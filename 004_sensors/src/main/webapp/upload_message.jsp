<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Upload</title></head>
<body>
<h1>Picture upload</h1>
<p><c:out value="${message}"/></p>
<%-- requestSource: the page the upload form sent (iComeFrom), else "notKnown" --%>
<c:choose>
	<c:when test="${requestSource == 'notKnown'}"><p><a href="Index">Back to the dashboard</a></p></c:when>
	<c:otherwise><p><a href="<c:out value="${requestSource}"/>">Back</a></p></c:otherwise>
</c:choose>
</body>
</html>
