<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Feedback: Remind the password</title></head>
<body>
<h2>Remind the password</h2>
<p><c:out value="${param.Msg}"/></p>
<form action="process" method="post">
	<input type="hidden" name="action" value="remindpass">
	Email: <input type="text" name="email"><br>
	<input type="submit" name="dobtn" value="Confirm">
	<input type="submit" name="dobtn" value="Cancel">
</form>
</body>
</html>
