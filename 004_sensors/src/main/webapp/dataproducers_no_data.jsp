<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>TMOR - Data producers</title>
</head>
<body>
<%@ include file="/WEB-INF/menu.jspf" %>
<h1>Data producers</h1>
<p>No data points available.</p>
</body>
</html>
