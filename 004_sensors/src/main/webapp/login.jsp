<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>TMOR - Login</title></head>
<body>
<h1>TMOR - Login</h1>
<%-- JSPLogin sets each style to "display: none;" or "display: block;"; reached by a redirect they are unset, so hidden. --%>
<div style="${empty user_logged_out_msg ? 'display: none;' : user_logged_out_msg}">You are logged out.</div>
<div style="${empty user_insufficient_rights_msg ? 'display: none;' : user_insufficient_rights_msg}">You have insufficient rights for this page.</div>
<div style="${empty error_message_user_not_valid ? 'display: none;' : error_message_user_not_valid}">Please enter a user name.</div>
<div style="${empty error_message_password_not_valid ? 'display: none;' : error_message_password_not_valid}">Please enter a password.</div>
<div style="${empty error_message_user_not_known ? 'display: none;' : error_message_user_not_known}">This user is not known.</div>
<div style="${empty error_message_password_does_not_match_user ? 'display: none;' : error_message_password_does_not_match_user}">The password does not match the user.</div>
<div style="${empty error_message_account_locked ? 'display: none;' : error_message_account_locked}">This account is locked.</div>
<div style="${empty error_message_unexpected_err ? 'display: none;' : error_message_unexpected_err}">An unexpected error occurred.</div>
<div style="${empty error_message_other_error ? 'display: none;' : error_message_other_error}">An error occurred.</div>
<form method="post" action="login">
	User <input type="text" name="username">
	Password <input type="password" name="userpwd">
	<input type="submit" value="Log in">
</form>
<c:if test="${not empty login_count}"><p>Login attempts: <c:out value="${login_count}"/></p></c:if>
</body>
</html>
