/*
 * Builds an HTTP URL from a scheme, host, port, path segments and a parameter map, sends it as GET
 * or POST, and returns the response body as a UTF-8 string. Path segments are encoded one by one
 * and joined with slashes. Parameters become a query string for GET or a form-encoded body for
 * POST. The last status code and message are kept in public fields, and any status of 400 or more,
 * like any I/O failure, reaches the caller as an undeclared exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public final class HttpRequest {
	private List<String> pathSegments = null;
	/**
	 * Package-visible. Each entry is added to every connection opened, and null means no extra
	 * headers.
	 */
	Map<String, String> headers = null;
  private Map<String, Object> parameters = null;
	private String scheme;
	private String host;
	private int port;
	public int responseCode;
	public String responseMessage;
	/**
	 * Milliseconds. The read timeout is fixed separately in openConnection.
	 */
	private int connectTimeout = 5000;

	public HttpRequest(String scheme, String host, String path, Map<String, Object> parameters) {
		// This constructor always uses port 80. One leading slash is dropped before splitting, so
		// "/a/b" yields the segments [a, b].
		this(scheme, host, 80, Arrays.asList((path.length() > 1 && path.charAt(0) == '/' ?
		path.substring(1) : path).split("/")), parameters);
	}

	public HttpRequest(String scheme, String host, int port, List<String> pathSegments, Map<String, Object> parameters) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.pathSegments = pathSegments;
		this.parameters = parameters;
	}

	/**
	 * Creates a HashMap on first use, so a request built with null parameters can still take them.
	 */
	public final void setParameter(String name, Object value) {
		synchronized (this) {
			if (this.parameters == null) {
				this.parameters = new HashMap<>();
			}
		}
    this.parameters.put(name, value);
	}

	public final String get() {
		try {
			String result = null;
			String url = scheme + "://" + host + ":" + port;

			for (String segment : pathSegments) {
				url += "/" + MemoryMap.encodePathSegment(segment);
			}

			String strParams = this.encodeParameters();
			// With no parameters, the URL has no query part.
			if (strParams != null) {
				url += "?" + strParams;
			}

			InputStream input = null;
			HttpURLConnection connection = openConnection(url);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			// getResponseCode() sends the request. The code and message are stored before the
			// error check, so callers can read them even when an exception follows.
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();

			if (responseCode >= 400) {
				throw new IOException("HTTP error response " + responseCode);
			}

			try {
				input = connection.getInputStream();
				result = IOUtils.toString(input, "UTF-8");
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {}
				}
			}
			return result;
		} catch (Throwable t) {
			// The original exception type, such as IOException or SocketTimeoutException, reaches
			// the caller unwrapped.
			throw sneakyThrow(t);
		}
	}

	public final String post() {
		try {
			String result = null;
			String strParams = this.encodeParameters();
			// An empty body is sent when there are no parameters, and Content-Length is the UTF-8
			// byte count.
			byte[] bytes = strParams != null ? strParams.getBytes("UTF-8") : new byte[0];
			String url = scheme + "://" + host + ":" + port;

			for (String segment : pathSegments) {
				url += "/" + MemoryMap.encodePathSegment(segment);
			}

			InputStream input = null;
			HttpURLConnection connection = openConnection(url);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			connection.setDoOutput(true);
			// The body must be written before getResponseCode(), which completes the request.
			connection.getOutputStream().write(bytes);
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();

			if (responseCode >= 400) {
				throw new IOException("HTTP error response " + responseCode);
			}

			try {
				input = connection.getInputStream();
				result = IOUtils.toString(input, "UTF-8");
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {}
				}
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns null for a null or empty map. Otherwise each key and value is URL-encoded, pairs are
	 * joined with & in the map's iteration order, and values pass through String.valueOf, so a
	 * null value becomes the text null. Two entries give key1=value1&key2=value2, with each part
	 * encoded.
	 */
	private String encodeParameters() {
    if (parameters == null || parameters.size() == 0) {
      return null;
    }

		String parametersAsQueryString = "";
    for (Map.Entry<String, Object> stringObjectEntry : parameters.entrySet()) {
      if (parametersAsQueryString.length() > 0) {
				parametersAsQueryString += "&";
			}
			
			String key = stringObjectEntry.getKey();
			String value = String.valueOf(stringObjectEntry.getValue());
      
      parametersAsQueryString += MemoryMap.urlEncode(key) + "=" +
      MemoryMap.urlEncode(value);
    }
    return parametersAsQueryString;
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection httpUrlConnection = (HttpURLConnection)new URL(url).openConnection();
		httpUrlConnection.setConnectTimeout(connectTimeout);
		// A read that waits more than two seconds for data fails with a timeout, whatever
		// connectTimeout is.
		httpUrlConnection.setReadTimeout(2000);
		httpUrlConnection.setUseCaches(false);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				httpUrlConnection.addRequestProperty(header.getKey(), header.getValue());
		return httpUrlConnection;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is thrown as it is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
