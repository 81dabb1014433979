<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Feedback: Confirm your registration</title></head>
<body>
<h2>Confirm your registration</h2>
<form action="process" method="post">
	<input type="hidden" name="action" value="confirm">
	<input type="submit" name="dobtn" value="Confirm">
	<input type="submit" name="dobtn" value="Cancel">
</form>
</body>
</html>
