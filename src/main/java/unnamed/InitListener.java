/*
 * Single callback InitializerTask calls after it has fetched and stored the current user.
 */
package unnamed;

public interface InitListener {
    void onInitialized();
}
