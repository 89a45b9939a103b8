<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Kick brick</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Kick a push brick</h1>
<div style="${empty error_message_no_push_brick ? 'display: none;' : error_message_no_push_brick}">There is no push brick.</div>
<div style="${empty error_message_Brickunique_ID_leght_not_valid ? 'display: none;' : error_message_Brickunique_ID_leght_not_valid}">The brick id has not the right length.</div>
<%-- writes an event file for the serial receiver into filetrigger.dir.tobrick --%>
<form method="get" action="kickbrick">
	Brick <select name="inputbrickuid">
		<c:forEach var="b" items="${sessionScope.VAL_PUSHBRICKS}"><option value="<c:out value="${b.brickuniqueid}"/>"${b.brickuniqueid == sessionScope.inputbrickuid ? ' selected' : ''}><c:out value="${b.brickuniqueid}"/></option></c:forEach>
	</select>
	Time stamp <input type="text" name="timestampofevent" value="<c:out value="${sessionScope.VAL_NOW}"/>">
	Value <input type="text" name="valueofevent" value="<c:out value="${VAL_VALUE}"/>">
	<input type="submit" value="Inject the event">
</form>
<p><a href="kickbrick?command=preload">Write the chart files of all bricks again</a></p>
<c:if test="${hasinput == 'true'}">
	<p>Event of <c:out value="${inputbrickuid2}"/> written to <span id="filename"><c:out value="${filename}"/></span></p>
</c:if>
</body>
</html>
