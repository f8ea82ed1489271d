/*
 * Adds nothing to UnitConverter; the servo status type extends it.
 */
package unnamed;

public class ServoBase extends UnitConverter {
}
