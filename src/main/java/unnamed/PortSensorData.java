/*
 * Decodes a type-200 device's model number, version and four port values from read responses. The
 * ports are consecutive shorts at offsets 0, 2, 4 and 6.
 */
package unnamed;

public final class PortSensorData extends SensorData {

	int modelNumber;
	int version;
	int port1;
	int port2;
	int port3;
	int port4;
	
	public final void readInfo(final ReadResponse response) throws ProtocolException {
		if (response.type != 200) throw new ProtocolException("Invalid device id: " + response.type);
		modelNumber = response.getShort(0);
		if (modelNumber == 0) throw new ProtocolException("Model number is zero, retrying");
		version = response.getByte(2);
	}
	
	/**
	 * As in readInfo, a response type other than 200 throws a ProtocolException before any field
	 * changes.
	 */
	public final void readPorts(final ReadResponse response) throws ProtocolException {
		if (response.type != 200) throw new ProtocolException("Invalid device id: " + response.type);
		port1 = response.getShort(0);
		port2 = response.getShort(2);
		port3 = response.getShort(4);
		port4 = response.getShort(6);
	}

	@Override
	public final String toString() {
		return "port1=" + port1 + ", port2=" + port2 + ", port3=" + port3 + ", port4=" + port4;
	}

	/**
	 * Tags are set in the same port order that toString uses.
	 */
	public static void registerPortNames(Robot robot) {
		robot.setTags(new String[] { "port1", "port2", "port3", "port4" });
	}

}
