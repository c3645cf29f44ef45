/*
 * MraidProperty holding one viewability flag; toJsonPair gives, for example, viewable: true, with
 * the key unquoted.
 */
package unnamed;

class ViewabilityEvent extends MraidProperty
{
	private final boolean viewable;

	ViewabilityEvent(boolean viewable)
	{
		this.viewable = viewable;
	}

	public static ViewabilityEvent create(boolean viewable)
	{
		return new ViewabilityEvent(viewable);
	}

	@Override
	public String toJsonPair()
	{
		return "viewable: " + (viewable ? "true" : "false");
	}
}
