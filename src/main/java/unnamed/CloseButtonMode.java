/*
 * Three modes for a close button: always shown, always hidden, or left to the ad.
 */
package unnamed;

public enum CloseButtonMode
{
	ALWAYS_VISIBLE,
	ALWAYS_HIDDEN,
	AD_CONTROLLED
}
