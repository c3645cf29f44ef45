/*
 * Single-method contract for objects that can be told to refresh.
 */
package unnamed;

public abstract interface ChatRefreshable
{
  public abstract void refresh();
}
