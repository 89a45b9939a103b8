<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Remote control</title>
<script>
// the servlet sends the command to the brick and answers with the value read back: {port, value, readingts, techid}
function switchPort(form) {
	var out = document.getElementById('answer_' + form.port.value);
	out.textContent = 'switching ...';
	fetch('remotecontrol', {method: 'POST', body: new URLSearchParams(form)}).then(function (r) { return r.json(); }).then(function (a) {
		out.textContent = a.value + ' at ' + a.readingts;
	}).catch(function (e) { out.textContent = 'failed: ' + e; });
	return false;
}
</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<h2>Output ports</h2>
<table border="1">
	<tr><th>Port</th><th>Value</th><th>Time</th><th>Switch</th><th>Answer</th></tr>
	<c:forEach var="p" items="${sessionScope.activeoutputportlist}">
	<tr><td><c:out value="${p.brickid}"/></td><td><c:out value="${p.val}"/></td><td><c:out value="${p.timestamp}"/></td>
	<td><form onsubmit="return switchPort(this)"><input type="hidden" name="commando" value="savechangeOutputPort"><input type="hidden" name="port" value="<c:out value="${p.brickid}"/>">
	<select name="valueOfPort"><c:forEach var="v" items="${sessionScope.DROP_DOWN_IO_VALS}"><option value="${v[0]}">${v[1]}</option></c:forEach></select> <input type="submit" value="Set"></form></td>
	<td id="answer_<c:out value="${p.brickid}"/>"></td></tr>
	</c:forEach>
</table>
<h2>All output ports</h2>
<table border="1">
	<tr><th>Port</th><th>Id</th><th>Status</th><th>Description</th></tr>
	<c:forEach var="b" items="${sessionScope.brickssensorlistall}">
	<tr><td><c:out value="${b.brickuniqueid}"/></td><td><c:out value="${b.uniqueId}"/></td><td><c:out value="${b.status}"/></td><td><c:out value="${b.userdescription}"/></td></tr>
	</c:forEach>
</table>
<h2>Found nodes</h2>
<ul><c:forEach var="n" items="${nodelist}"><li><c:out value="${n.brickuniqueId}"/> (in the database: <c:out value="${n.status}"/>) <a href="remotecontrol?addToDB=${n.brickuniqueId}">add all its sensors</a></li></c:forEach></ul>
</body>
</html>
