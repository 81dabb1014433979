<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Feedback: Registration</title></head>
<body>
<h2>Registration</h2>
<p>A confirmation email has been sent to your address.
Please follow its link to confirm your registration.</p>
</body>
</html>
