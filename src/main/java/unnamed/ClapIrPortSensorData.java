package unnamed;

public final class ClapIrPortSensorData extends DreamRobot {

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
		if (response.deviceId != 200) throw new ProtocolException("Invalid device id: " + response.deviceId);
		modelNumber = response.getWord(0);
		if (modelNumber == 0) throw new ProtocolException("Model number is zero?");
		version = response.getByte(2);
	}
	
	public final void readSensors(final ReadResponse response) throws ProtocolException {
		if (response.deviceId != 200) throw new ProtocolException("Invalid device id: " + response.deviceId);
		clapCountLast = response.getByte(0);
		clapCountLive = response.getByte(1);
		leftIR = response.getWord(7);
		rightIR = response.getWord(5);
		centreIR = response.getWord(9);
		port3 = response.getWord(134);
		port4 = response.getWord(136);
	}

	@Override
	public final String toString() {
		return "clapCountLast=" + clapCountLast + ", clapCountLive=" + clapCountLive + ", leftIR=" + leftIR + ", rightIR=" + rightIR + ", centreIR=" + centreIR + ", port3=" + port3 + ", port4=" + port4;
	}
	
	public static double rawToRange(int raw) {
		if (raw < 26) return 100;
		if (raw > 681) return 3;
		return round((108.47751089561 * Math.pow(raw, -0.5137820071860942)),1);
	}
}
