<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Feedback: Register</title></head>
<body>
<h2>Register</h2>
<p><c:out value="${param.registryMsg}"/></p>
<form action="process" method="post">
	<input type="hidden" name="action" value="registry">
	Name: <input type="text" name="name"><br>
	Password: <input type="password" name="password"><br>
	Email: <input type="text" name="email"><br>
	<input type="submit" name="dobtn" value="Register">
	<input type="submit" name="dobtn" value="Cancel">
</form>
</body>
</html>
