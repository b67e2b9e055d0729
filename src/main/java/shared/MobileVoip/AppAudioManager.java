/*
 * Declares an empty class with no fields or methods.
 */
package shared.MobileVoip;

public class AppAudioManager {
}
