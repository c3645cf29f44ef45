// Stand-in for a piece of the Plus1 ad SDK: the MRAID placementType property (MraidWebViewClient fires it after the first load).
package unnamed;

public class PlacementTypeProperty extends MraidProperty {

	private final PlacementType placementType;

	PlacementTypeProperty(PlacementType placementType) {
		this.placementType = placementType;
	}

	public static PlacementTypeProperty create(PlacementType placementType) {
		return new PlacementTypeProperty(placementType);
	}

	@Override
	public String toJsonPair() {
		return "placementType: '" + placementType.name().toLowerCase() + "'";
	}
}
