<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Encrypt</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Encrypt a text with the master password</h1>
<form method="post" action="encrypt">
	<textarea name="texttoencrypt" rows="4" cols="60"><c:out value="${texttoencrypt}"/></textarea><br>
	<input type="submit" value="Encrypt">
</form>
<p>Encrypted (hex): <span id="encryptedtext"><c:out value="${encryptedtext}"/></span></p>
<button type="button" style="display:${dpslycopybutton}" onclick="navigator.clipboard.writeText(document.getElementById('encryptedtext').textContent)">Copy</button>
</body>
</html>
