package unnamed;

/**
 * {@code DialogUpdate} represents the updates made to a list of dialogs.
 */
public class DialogUpdate
{
    final DialogUpdateType type;
    
    /**
     * Runtime type depends on type; DialogsStore.applyPending casts it accordingly.
     */
    final Object data;
    
    public DialogUpdate(final DialogUpdateType type, final Object data)
    {
        this.type = type;
        this.data = data;
    }
}
