package unnamed;

public class DreamRobot extends UnitConverter {
	
}
