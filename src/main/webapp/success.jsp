<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Feedback: Thank you</title></head>
<body>
<h2>Thank you</h2>
<p>Your annotation has been stored and sent to the contacts of the record.</p>
</body>
</html>
