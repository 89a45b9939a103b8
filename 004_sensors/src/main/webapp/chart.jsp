<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Time series</title>
<script src="js/tmor_charts.js"></script>
<%-- full script tags of the historical, value and zoom charts (JSPChart) --%>
<c:forEach var="s" items="${jsfilenames}">${s}
</c:forEach>
<c:forEach var="b" items="${brickslistasobj}">
<script>tmorChart('minmaxavg_${b.uniqueId}', 'data_${b.uniqueId}.json', 'line');</script>
</c:forEach>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>

<h2>Daily min, max and average</h2>
<c:forEach var="b" items="${brickslistasobj}">
<h3><a href="values?selectedBrick=${b.uniqueId}"><c:out value="${b.brickuniqueid}"/></a> (<c:out value="${b.bricktype}"/>, status <c:out value="${b.status}"/>)</h3>
<div id="minmaxavg_${b.uniqueId}"></div>
</c:forEach>

<h2>Historical data</h2>
<c:forEach var="b" items="${brickslistasobjhisto}">
<h3><c:out value="${b.brickuniqueid}"/></h3>
<div id="historical_data_${b.uniqueId}"></div>
<h4>Standard deviation</h4>
<div id="historical_data_stddev_${b.uniqueId}"></div>
</c:forEach>

<h2>Values of the active bricks</h2>
<c:forEach var="b" items="${activebrickslist}">
<h3><a href="values?selectedBrick=${b.uniqueId}"><c:out value="${b.brickuniqueid}"/></a></h3>
<div id="brickvalue_${b.uniqueId}"></div>
<h4>Zoom</h4>
<div id="brickvalue_data_zoom_${b.uniqueId}"></div>
</c:forEach>
</body>
</html>
