/*
 * Decodes a type-200 device's model number and version from a read response, rejecting other types
 * and a zero model number; toString reports the clap and IR fields.
 */
package unnamed;

public final class ClapIrSensorData extends SensorData {

	int modelNumber;
	int version;
	int clapCountLast;
	int clapCountLive;
	int leftIR;
	int rightIR;
	int centreIR;
	
	public final void readInfo(final ReadResponse response) throws ProtocolException {
		if (response.type != 200) throw new ProtocolException("Invalid device id: " + response.type);
		modelNumber = response.getShort(0);
		if (modelNumber == 0) throw new ProtocolException("Model number is zero?");
		version = response.getByte(2);
	}
	
	@Override
	public final String toString() {
		return "clapCountLast=" + clapCountLast + ", clapCountLive=" + clapCountLive + ", leftIR=" + leftIR + ", rightIR=" + rightIR + ", centreIR=" + centreIR;
	}
}
