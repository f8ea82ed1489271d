/*
 * Converts raw sensor readings to distances and temperature and back, clamping out-of-range input,
 * and rounds results half-up via BigDecimal.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitConverter {

	public static double rawToDistance(int raw) {
		if (raw > 959) return 300;
		if (raw < 64) return 0;
		// Linear map of 64..959 onto 0..300, e.g. raw 511 gives 149.8.
		return round(300 * (raw - 64D) / (959 - 64), 1);
	}
	
	public static int distanceToRaw(double centimetres) {
		return (int)round((895 * (centimetres / 300D)) + 64,0);
	}

	public static int percentToRaw(double percent) {
		// Negative percentages add 1024 to the magnitude, e.g. -50 gives 1024 + 512 = 1536.
		if (percent < 0) return (1023+1) + Math.abs((int)round(percent / 100.0 * 1023, 0));
		return (int)round(percent / 100.0 * 1023, 0);
	}

	public static double rawToDistanceLong(int raw) {
		if (raw < 26) return 100;
		if (raw > 713) return 3;
		return round((214.32803656545 * Math.pow(raw, -0.602235382940253)),1);
	}
	
	public static double rawToDistanceShort(int raw) {
		if (raw < 111) return 100;
		if (raw > 740) return 8;
		return round((19490.373230416 * Math.pow(raw, -1.1649880591157549)),1);
	}
	
	public static double rawToTemperature(int raw) {
		return round((0.1179268 * raw - 34.86361),1);
	}
	
	public static double round(double value, int places) {
		try {
		    BigDecimal bd = new BigDecimal(value);
		    bd = bd.setScale(places, RoundingMode.HALF_UP);
		    return bd.doubleValue();
	    } catch (NumberFormatException nfe) {
	       return 0.0;
	    }
	}

}
