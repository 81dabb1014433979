<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Feedback: Edit the record</title></head>
<body>
<h2>Edit the record</h2>
<p><c:out value="${param.Msg}"/></p>
<form action="process" method="post">
	<input type="hidden" name="action" value="edit">
	<textarea name="xmlDoc" rows="30" cols="120">${sessionScope.xmlDoc}</textarea><br>
	Notes:<br>
	<textarea name="notes" rows="5" cols="120"><c:out value="${sessionScope.notes}"/></textarea><br>
	<input type="submit" name="dobtn" value="Check">
	<input type="submit" name="dobtn" value="Apply">
	<input type="submit" name="dobtn" value="Cancel">
	<input type="submit" name="dobtn" value="Logout">
	<input type="submit" name="dobtn" value="Change your password">
</form>
</body>
</html>
