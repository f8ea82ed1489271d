/*
 * Holds one product activation and checks it by passing its signature, product id, model variant
 * and username to the licence key's verify.
 */
package unnamed;

/**
 * Represents an activated product.
 */

public final class Activation {

	public String productId;
	public RobotModel model;
	public String username;
	public LicenceKey key;
	public String signature;
	
	public final boolean isValid() {
		return key.verify(signature, productId, model.variant, username);
	}
}
