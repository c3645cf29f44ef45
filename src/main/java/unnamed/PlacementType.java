/*
 * Where an ad sits: inline with other content, or as an interstitial.
 */
package unnamed;

public enum PlacementType
{
	INLINE,
	INTERSTITIAL
}
