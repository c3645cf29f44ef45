// Stand-in for a piece of the Plus1 ad SDK: an MRAID property that MraidView sends to the ad's
// script as one "name: value" pair of a change event (ViewabilityEvent, PlacementTypeProperty).
package unnamed;

public abstract class MraidProperty {

	public abstract String toJsonPair();
}
