package unnamed;

/**
 * {@code DialogUpdate} represents the updates made to a list of dialogs.
 */
public class DialogUpdate
{
    final UpdateType2 type;
    
    /**
     * Runtime type depends on type; DialogsStore.applyPending casts it accordingly.
     */
    final Object data;
    
    public DialogUpdate(final UpdateType2 type, final Object data)
    {
        this.type = type;
        this.data = data;
    }
}
