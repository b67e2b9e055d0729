/*
 * Lets an implementer report whether screen rotation is allowed.
 */
package shared.MobileVoip;

public interface RotationControl {

	public boolean RotationAllowed();
}
