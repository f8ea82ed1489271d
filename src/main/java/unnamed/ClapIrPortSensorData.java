/*
 * Decodes a type-200 device's model number, version and sensor readings from read responses into
 * fields, and converts raw infrared readings to a range. readInfo rejects other types and a zero
 * model number. readSensors reads the clap counts, IR values and port values from fixed offsets.
 */
package unnamed;

public final class ClapIrPortSensorData extends SensorData {

	int modelNumber;
	int version;
	int clapCountLast;
	int clapCountLive;
	int leftIR;
	int rightIR;
	int centreIR;
	int port3;
	int port4;
	
	public final void readInfo(final ReadResponse response) throws ProtocolException {
		if (response.type != 200) throw new ProtocolException("Invalid device id: " + response.type);
		modelNumber = response.getShort(0);
		if (modelNumber == 0) throw new ProtocolException("Model number is zero?");
		version = response.getByte(2);
	}
	
	public final void readSensors(final ReadResponse response) throws ProtocolException {
		if (response.type != 200) throw new ProtocolException("Invalid device id: " + response.type);
		clapCountLast = response.getByte(0);
		clapCountLive = response.getByte(1);
		leftIR = response.getShort(7);
		rightIR = response.getShort(5);
		centreIR = response.getShort(9);
		port3 = response.getShort(134);
		port4 = response.getShort(136);
	}

	@Override
	public final String toString() {
		return "clapCountLast=" + clapCountLast + ", clapCountLive=" + clapCountLive + ", leftIR=" + leftIR + ", rightIR=" + rightIR + ", centreIR=" + centreIR + ", port3=" + port3 + ", port4=" + port4;
	}
	
	/**
	 * Inputs below 26 clamp to 100 and inputs above 681 clamp to 3; otherwise a power curve is
	 * used, e.g. raw 100 gives about 10.18 before rounding to one place.
	 */
	public static double rawToRange(int raw) {
		if (raw < 26) return 100;
		if (raw > 681) return 3;
		return round((108.47751089561 * Math.pow(raw, -0.5137820071860942)),1);
	}
}
