<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Feedback: Change your password</title></head>
<body>
<h2>Change your password</h2>
<p><c:out value="${param.Msg}"/></p>
<form action="process" method="post">
	<input type="hidden" name="action" value="changepass">
	New password: <input type="password" name="newpassword"><br>
	New password again: <input type="password" name="renewpassword"><br>
	<input type="submit" name="dobtn" value="Apply">
</form>
</body>
</html>
