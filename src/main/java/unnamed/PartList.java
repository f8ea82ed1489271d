package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of version parts, itself a part: the parts after a "-", or between
 * a change from digits to letters.
 */
final class PartList extends ArrayList<VersionPart> implements VersionPart {

	@Override
	public final int getKind() {
		return 2;
	}

	@Override
	public final boolean isZero() {
		return isEmpty();
	}

	/** Removes the trailing parts that equal zero, up to a nested list. */
	final void normalize() {
		for (int i = size() - 1; i >= 0; i--) {
			VersionPart last = get(i);
			if (last.isZero()) remove(i);
			else if (!(last instanceof PartList)) break;
		}
	}

	@Override
	public final int compareTo(VersionPart o) {
		if (o == null) return isEmpty() ? 0 : get(0).compareTo(null);
		switch (o.getKind()) {
			case 0:
			case 3:
			case 4:
				return -1;
			case 1:
				return 1;
			case 2:
				Iterator<VersionPart> left = iterator();
				Iterator<VersionPart> right = ((PartList) o).iterator();
				while (left.hasNext() || right.hasNext()) {
					VersionPart l = left.hasNext() ? left.next() : null;
					VersionPart r = right.hasNext() ? right.next() : null;
					int result = l == null ? (r == null ? 0 : -1 * r.compareTo(null)) : l.compareTo(r);
					if (result != 0) return result;
				}
				return 0;
			default:
				throw new IllegalStateException("invalid item: " + o.getClass());
		}
	}
}
