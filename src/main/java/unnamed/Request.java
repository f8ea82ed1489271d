package unnamed;

import com.altavan.edbot.WebContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.URIUtil;

/// <summary>
/// The path, query and parameters of an HTTP request, with helpers for writing responses.
/// </summary>

public class Request
{
	static
	{
		Logger.getLogger("appLogger");
		Logger.getLogger("msgLogger");
	}

	private String contextPath;

	/// <summary>
	/// Request path without the context path
	/// </summary>

	public String path;
	private String query;
	public String body;

	/// <summary>
	/// Busy id of a command that the client waits for, or null
	/// </summary>

	public String busy;

	private Map<String, String[]> parameters;
	public List<String> segments;

	/// <summary>
	/// Updates the instance data from the specified Servlet context.
	/// </summary>

	public void parse(WebContext context)
	{
		HttpServletRequest request = context.request;

		// reset data

		this.contextPath = null;
		this.query = null;
		this.body = null;
		this.parameters = null;
		// A new list each time, so a list taken from the public field before this call keeps its
		// old segments.
		this.segments = new ArrayList<String>();

		this.contextPath = request.getContextPath();
		this.parameters = request.getParameterMap();

		if (request.getQueryString() != null)
		{
			try
			{
				// Decoded form, so toString shows it decoded: "a=b%20c" becomes "a=b c".
				this.query = URLDecoder.decode(request.getQueryString(), "UTF-8");
			}

			catch (UnsupportedEncodingException e)
			{
				throw rethrow(e);
			}
		}

		// Context "/app" and URI "/app/robots/r1" give "/robots/r1"; an empty context path leaves
		// the URI unchanged.
		this.path = request.getRequestURI().replaceFirst(request.getContextPath(), "");

		// Drops the leading slash and merges repeated slashes: "/a//b/" gives ["a","b"], while "/"
		// gives one empty segment.
		String[] segments = this.path.substring(1).split("/+");

		for (int i = 0; i < segments.length; i++)
			this.segments.add(URIUtil.decodePath(segments[i]));
	}

	/**
	* Gets the path and query as the final part of a full URI.
	*/

	@Override
	public String toString()
	{
		return (this.contextPath != null ? this.contextPath : "") + this.path + (this.query != null ? "?" + this.query : "");
	}

	/**
	 * Joins the remaining segments in path in a single string.
	 */

	public final String remainingPath()
	{
		StringJoiner joiner = new StringJoiner("/");

		// Skips the first two segments: ["api","robot","a","b"] gives "a/b"; fewer than three
		// gives "".
		for (int i = 2; i < this.segments.size(); i++)
			joiner.add(this.segments.get(i));

		return joiner.toString();
	}

	/**
	 * Gets a segment from the request or throws a PathException if that segment does not exist.
	 */

	public final String segment(int index)
	{
		// throws an IndexOutOfBounds exception anyway if needed

		if (index > (this.segments.size() - 1))
			throw rethrow(new PathException("Invalid path " + this.path));

		// Too large an index throws PathException undeclared; a negative index reaches List.get,
		// which throws IndexOutOfBoundsException.
		return this.segments.get(index);
	}

	/**
	 * Adds a segment to the request path.
	 */

	public final void addSegment(String segment)
	{
		this.segments.add(segment);
	}

	/**
	 * Inserts a segment in the request path.
	 *
	 * @param segment Segment to insert.
	 * @throws PathException 
	 */

	public final void insertSegment(String segment)
		throws PathException
	{
		// throws an IndexOutOfBounds exception anyway if needed

		if (2 > (this.segments.size() - 1))
			throw new PathException("Invalid path " + this.path);

		// Needs at least three segments: [a,b,c] with x becomes [a,b,x,c].
		this.segments.add(2, segment);
	}

	/**
	 * Removes a segment from the request.
	 * @throws PathException 
	 */

	public final void removeSegment(int index)
		throws PathException
	{
		// throws an IndexOutOfBounds exception anyway if needed

		if (index > (this.segments.size() - 1))
			throw new PathException("Invalid path " + this.path);

		// Later segments shift down one index.
		this.segments.remove(index);
	}

	/**
	 * Sets the value for a path segment in the current request.
	 */

	public final void setSegment(int index, String value)
	{
		// throws an IndexOutOfBounds exception anyway if needed

		if ((index > (this.segments.size() - 1)) || (value == null))
			throw rethrow(new PathException("Invalid path " + this.path));

		// A null value is rejected above; a negative index fails in List.set.
		this.segments.set(index, value);
	}

	/**
	 * Gets the value of a parameter in the current request.
	 */

	public final String getParameter(String name)
	{
		// requested name must be in a map of unique names and their values

		if (this.parameters != null)
		{
			// name must exist in the parameter map

			String[] values;

			// Repeated names return only the first value: "?id=1&id=2" gives "1".
			if ((values = this.parameters.get(name)) != null)
			{
				// there has to be at least one value in the map

				if (values.length > 0)
					return values[0];
			}
		}

		// parameter does not exist or does not have a value

		return null;
	}

	/// <summary>
	/// Replaces the segments of the current request.
	/// </summary>

	public final void setSegments(List<String> segments)
	{
		// Copies into the existing list, so holders of this.segments see the change.
		this.segments.clear();

		for (String value : segments)
			this.segments.add(value);
	}

	/**
	 * Sets response to type "text/plain".
	 *
	 * @param   text    content of response
	 */

	public static void writeText(WebContext context, String text)
	{
		write(context, text, "text/plain");
	}

	/**
	 * Sets response to type "application/json".
	 *
	 * @param   object  content of response
	 */

	public void writeJson(WebContext context, JsonObject object)
	{
		write(context, object.toString(), "application/json");
	}

	/**
	 * Sets response to type "application/xml".
	 *
	 * @param   text    content of response
	 */

	public static void writeXml(WebContext context, String text)
	{
		write(context, text, "application/xml");
	}

	/**
	 * Sets the specified content and media type.
	 *
	 * @param   content content of response 
	 * @param   mime    media type of content 
	 */

	private static void write(WebContext context, String content, String mime)
	{
		HttpServletResponse response = context.response;

		// Expires 0 and must-revalidate keep clients from reusing a cached response.
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setContentType(mime + "; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		try
		{
			// Comes after the content type and encoding, because the writer's encoding is fixed
			// when getWriter is first called.
			response.getWriter().write(content);
		}

		catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		// The cast is unchecked, so the original checked exception propagates unchanged. The
		// return type lets callers write "throw rethrow(e)" so the compiler treats that branch as
		// ending.
		throw (T) thrown;
	}
}
