/*
 * Sorts device configs by name, with named configs before unnamed ones; unnamed configs fall back
 * to address order, and a missing address compares as equal.
 */
package unnamed;

import java.util.Comparator;

final class DeviceComparator implements Comparator {
	
	@Override
	public final int compare(Object objConfig1, Object objConfig2) {
		EdbotConfig config1 = (EdbotConfig) objConfig1;
		EdbotConfig config2 = (EdbotConfig) objConfig2;

		String name1 = config1.name;
		String name2 = config2.name;
		
		if (name1 != null) {
			if (name2 != null)
				return name1.compareTo(name2);
			else
				return -1;
		}
		else if (name2 != null) {
			return 1;
		}
		else {
			String ad1 = config1.bluetoothAddress;
			String ad2 = config2.bluetoothAddress;
			if (ad1 == null || ad2 == null) return 0;
			return ad1.compareTo(ad2);
		}
	}
}
