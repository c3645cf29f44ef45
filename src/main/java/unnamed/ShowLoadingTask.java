/*
 * Runnable that turns on the owning history load's progress indicator on the UI thread.
 */
package unnamed;

class ShowLoadingTask
  implements Runnable
{
  final LoadHistoryTask owner;

  ShowLoadingTask(LoadHistoryTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.activity.setProgressVisible(true);
  }
}
