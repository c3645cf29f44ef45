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
		ViewabilityEvent event = new ViewabilityEvent(viewable);
		return event;
	}

	@Override
	public String toJsonPair()
	{
		return "viewable: " + (viewable ? "true" : "false");
	}
}
