<form method="post">
<p>Log in with your security key.</p>
<button type="submit">Use the key</button>
</form>
