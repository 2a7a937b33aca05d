/*
 * Holds an HTTP status code and body, and classifies the status as success or not.
 */
package app.reflect;

import java.net.HttpURLConnection;

public class HttpResponse
{
	private final int statusCode;
	private final String body;

	public HttpResponse(int statusCode, String body)
	{
		this.statusCode = statusCode;
		this.body = body;
	}
	public static boolean isSuccessStatus(int statusCode)
	{
		// Only 200, 201, 202 and 204 count as success; other 2xx codes such as 203 or 206 return
		// false.
		return statusCode == HttpURLConnection.HTTP_OK ||
				statusCode == HttpURLConnection.HTTP_CREATED ||
				statusCode == HttpURLConnection.HTTP_ACCEPTED ||
				statusCode == HttpURLConnection.HTTP_NO_CONTENT;
	}
	public String getBody()
	{
		return body;
	}

	public boolean isSuccess()
	{
		return isSuccessStatus(statusCode);
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean hasBody()
	{
		// An empty body string counts as no body, just like null.
		return body != null && !body.isEmpty();
	}
}
