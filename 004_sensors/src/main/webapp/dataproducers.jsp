<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Data producers</title>
<script src="js/tmor_charts.js"></script>
<script src="js/custom_dataproducers_top.js"></script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Data producers</h1>
<p>From <c:out value="${displayStartDate}"/> to <c:out value="${displayEndDate}"/>: <c:out value="${displayTotalDatapoints}"/> data points
by <c:out value="${displayNumberOfTotalValue}"/> producers; top <c:out value="${displayNumberOfTopValue}"/>, others <c:out value="${displayNumberOfNotTopValue}"/>.</p>
<form method="get" action="dataproducers">Top: <input name="displayNumberOfTop" value="<c:out value="${displayNumberOfTopValue}"/>"> <input type="submit" value="Show"></form>
<div id="dataproducers_top"></div>
<table border="1">
	<tr><th>Brick</th><th>Type</th><th>Data points</th></tr>
	<c:forEach var="p" items="${topProducerList}">
	<tr><td><c:out value="${p.brick.brickuniqueid}"/></td><td><c:out value="${p.brick.bricktype}"/></td><td><c:out value="${p.datapoints}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
