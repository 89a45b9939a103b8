<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Mapper</title>
<script src="js/tmor_charts.js"></script>
<c:forEach var="m" items="${uniqueMapperList}"><c:if test="${empty mapperID || mapperID == m.uniqueId}">
<script src="js/custom_adcmapper_xy_${m.uniqueId}.js"></script>
</c:if></c:forEach>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>
<h2>Mappers</h2>
<c:forEach var="m" items="${uniqueMapperList}"><c:if test="${empty mapperID || mapperID == m.uniqueId}">
<h3><a href="mapper?mapperID=${m.uniqueId}"><c:out value="${m.uniqueId}"/></a>: ADC to <c:out value="${m.readingtype}"/> <c:out value="${m.description}"/></h3>
<div id="adcmapper_${m.uniqueId}"></div>
<table border="1">
	<tr><th>ADC</th><th><c:out value="${m.readingtype}"/></th></tr>
	<c:forEach var="p" items="${m.points}"><tr><td><c:out value="${p.key}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach>
</table>
</c:if></c:forEach>
<h2>Bricks and their mappers</h2>
<table border="1">
	<tr><th>Brick</th><th>Mapper</th><th>Reading type</th></tr>
	<c:forEach var="m" items="${mapperlist}"><c:if test="${empty mapperID || mapperID == m.uniqueId}">
	<tr><td><c:out value="${m.brickLabel}"/></td><td><a href="mapper?mapperID=${m.uniqueId}"><c:out value="${m.uniqueId}"/></a></td><td><c:out value="${m.readingtype}"/></td></tr>
	</c:if></c:forEach>
</table>
</body>
</html>
