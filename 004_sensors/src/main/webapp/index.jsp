<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Dashboard</title>
<script src="js/tmor_charts.js"></script>
<%-- full script tags of the realtime charts of the active push bricks (JSPIndex) --%>
<c:forEach var="s" items="${jsfilenames}">${s}
</c:forEach>
<script src="js/custom_stackchart_dataproducers.js"></script>
<script>tmorChart('datapointstotal', 'data-points-total-history.json', 'line');</script>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1><c:out value="${message}"/></h1>

<h2>Latest values of the push bricks</h2>
<table border="1">
	<tr><th>Brick</th><th>Value</th><th>Type</th><th>Status</th><th>Chart</th></tr>
	<c:forEach var="b" items="${sessionScope.brickspushsensorlist}">
	<tr><td><c:out value="${b.brickid}"/></td><td><c:out value="${b.val}"/></td><td><c:out value="${b.type}"/></td><td><c:out value="${b.status}"/></td><td><div id="${b.id}"></div></td></tr>
	</c:forEach>
</table>

<h2>Data producers</h2>
<div id="stackchart_dataproducers"></div>
<h2>Collected data points</h2>
<div id="datapointstotal"></div>
<p><a href="Index?action=RecalcCollectedDataPoints">Recalculate the collected data points</a></p>

<h2>Last actions (<c:out value="${sessionScope.lastactionslistlength}"/>)</h2>
<ul>
	<c:forEach var="a" items="${sessionScope.lastactions}"><li><c:out value="${a}"/></li></c:forEach>
</ul>

<h2>Latest action per rule</h2>
<ul>
	<c:forEach var="a" items="${sessionScope.uniquebyrulelatestactions}"><li><c:out value="${a}"/></li></c:forEach>
</ul>
</body>
</html>
