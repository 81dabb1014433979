<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Feedback: Login</title></head>
<body>
<h2>Login</h2>
<p><c:out value="${param.errorMsg}"/></p>
<form action="process" method="post">
	<input type="hidden" name="action" value="authenticate">
	Email: <input type="text" name="email"><br>
	Password: <input type="password" name="password"><br>
	<input type="submit" name="dobtn" value="Login">
	<input type="submit" name="dobtn" value="Cancel">
</form>
<p><a href="registry.jsp">Register</a> | <a href="remindpass.jsp">Forgot your password?</a></p>
</body>
</html>
