<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - FTP servers</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>FTP servers</h1>
<div style="${empty error_message_Brickunique_ID_not_valid ? 'display: none;' : error_message_Brickunique_ID_not_valid}">The id is not valid.</div>
<div style="${empty error_message_Brickunique_ID_leght_not_valid ? 'display: none;' : error_message_Brickunique_ID_leght_not_valid}">The id has not the right length.</div>
<p><a href="ftpserver_manage?ftpUID=new">New FTP target</a></p>
<c:if test="${not empty ftpUID}">
<%-- technicalUID: "new" or the saved target's id; after "edit" the servlet sets uniqueId only --%>
<form method="post" action="ftpserver_manage">
	<input type="hidden" name="ftpUID" value="<c:out value="${ftpUID}"/>">
	<input type="hidden" name="technicalUID" value="<c:out value="${empty technicalUID ? uniqueId : technicalUID}"/>">
	<table>
		<tr><td>Server URL</td><td><input type="text" name="serverurl" value="<c:out value="${serverurl}"/>"></td></tr>
		<tr><td>Server IP</td><td><input type="text" name="serverip" value="<c:out value="${serverip}"/>"></td></tr>
		<tr><td>Port</td><td><input type="text" name="port" value="<c:out value="${empty port ? 21 : port}"/>"></td></tr>
		<tr><td>User</td><td><input type="text" name="user" value="<c:out value="${user}"/>"></td></tr>
		<tr><td>Password</td><td><input type="password" name="password" value="<c:out value="${password}"/>"> <c:out value="${passwordNotEncrypted}"/></td></tr>
		<tr><td>Path to write to</td><td><input type="text" name="pathtowriteto" value="<c:out value="${pathtowriteto}"/>"></td></tr>
		<tr><td>Description</td><td><input type="text" name="userdescription" value="<c:out value="${userdescription}"/>"></td></tr>
	</table>
	<input type="submit" value="Save">
</form>
<c:if test="${action == 'updated'}"><p>Saved as <c:out value="${ftpUID}"/>. <a href="ftpserver_manage?ftpUID=<c:out value="${ftpUID}"/>&amp;action=edit">Edit</a></p></c:if>
</c:if>
<c:if test="${displayManaulUploadButton == 'yes'}"><p>FTP targets with their bricks are configured: the batch publishes to them.</p></c:if>
</body>
</html>
