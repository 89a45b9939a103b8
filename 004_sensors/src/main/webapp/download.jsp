<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Download</title>
<script>
// creates a new export file (JSPDLValues answers "success" or "failure"), then lists it
function createDownload() {
	var req = new XMLHttpRequest();
	req.open('POST', 'download');
	req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	req.onload = function () {
		document.getElementById('createresult').textContent = req.responseText;
		if (req.responseText == 'success') { window.location = 'download'; }
	};
	req.send('ajax=1');
}
</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<p><button type="button" onclick="createDownload()">Create a new export of all values</button> <span id="createresult"></span></p>
<%-- the files of the doc root folder downloaddata.foldername (conf/tmor.properties: downloads) --%>
<table border="1">
	<tr><th>File</th><th>Size</th><th>Created</th><th></th></tr>
	<c:forEach var="f" items="${sessionScope.directoryfilelist}">
	<tr><td><a href="downloads/${f.name}"><c:out value="${f.name}"/></a></td><td><c:out value="${f.size}"/></td><td><c:out value="${f.createdtimestamp}"/></td>
	<td><a href="download?deleteFileWithName=<c:out value="${f.name}"/>">Delete</a></td></tr>
	</c:forEach>
</table>
</body>
</html>
