/*
 * Inherits all its behaviour from UnitConverter and adds no members.
 */
package unnamed;

public class SensorData extends UnitConverter {
	
}
