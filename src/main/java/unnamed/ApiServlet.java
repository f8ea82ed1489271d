package unnamed;

import com.altavan.edbot.WebContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*
* Base class for API servlets
*/
public abstract class ApiServlet extends HttpServlet {
	/**
	 * GET and POST both go to handle(), so a subclass must check the method itself if it matters.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		dispatch(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		dispatch(request, response);
	}

	/**
	 * Called once per request, with the request and response wrapped in one context.
	 */
	public abstract void handle(WebContext context);

	/**
	 * Assemble exception messages from a Throwable chain: Exception.getMessage(0) :
	 * Exception.getCause().getMessage(1) : ...
	 * @param t Throwable Throwable to extract message chain from
	 * @return String Combined message
	 */
	protected static String messageChain(Throwable t) {
		// For example, "a" caused by "b" gives "a: b". A null message shows as "null". t must not
		// be null.
		StringBuffer msg = new StringBuffer();
		int i = 0;
		Throwable x = t;
		
		do {
			i++;
			if (i > 1) msg.append(": ");
			msg.append(x.getMessage());
		} while ((x = x.getCause()) != null);
		
		return msg.toString();
	}

	private void dispatch(HttpServletRequest req, HttpServletResponse resp) {
		handle(new WebContext(req, resp));
	}
}
