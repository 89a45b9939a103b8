<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Licence request</title></head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Licence request</h1>
<c:choose>
	<c:when test="${canNotAccessTheURLForOfferingFile}">
		<p id="cannotaccess">The licence offerings cannot be accessed at <c:out value="${canNotAccessTheURLForOfferingFileURL}"/>.</p>
	</c:when>
	<c:otherwise>
		<p>Offerings (<c:out value="${licenseTypeDropDownListLength}"/>):
		<select name="licenseType">
			<c:forEach var="o" items="${licenseTypeDropDownList}"><option><c:out value="${o.name}"/> - <c:out value="${o.endPriceAsBigDecimal}"/></option></c:forEach>
		</select></p>
		<div style="${inputnotvlid ? 'display: block;' : 'display: none;'}">Please enter an e-mail address.</div>
		<form method="get" action="manage_licenserequest">
			<input type="hidden" name="command" value="sendOffLicenseRequest">
			E-mail <input type="text" name="licenseReqEmail">
			<input type="submit" value="Request a licence">
		</form>
	</c:otherwise>
</c:choose>
<p>Request id: <c:out value="${licenseReqID}"/></p>
<p>Time zone <c:out value="${sessionScope.timezone3lettercode}"/> (<c:out value="${sessionScope.tmorsystemtimezone.ID}"/>), now <c:out value="${sessionScope.currentTimeTSFromSystem}"/></p>
</body>
</html>
