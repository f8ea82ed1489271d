/*
 * Allows an aliased resource only when its canonical file path equals the base directory or lies
 * beneath it. Resources without a file, and paths that cannot be canonicalized, are refused.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.eclipse.jetty.server.handler.ContextHandler.AliasCheck;
import org.eclipse.jetty.util.resource.Resource;

final class WithinBaseAliasCheck implements AliasCheck {
	private final String base;

	WithinBaseAliasCheck(String base) {
		this.base = base;
	}

  public final boolean check(final String path, final Resource resource) {
		try {
			File file = resource.getFile();
			if (file == null) {
				return false;
			}
			String root = new File(base).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Example: base /srv/code allows /srv/code/a.js but not /srv/code2/a.js, which shares
			// the text prefix but not the separator.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.equals(root) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
