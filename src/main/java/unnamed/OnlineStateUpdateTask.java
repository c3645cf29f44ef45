/*
 * Runnable that pushes a user's cached online flag to the owner's chat activity, acting only when
 * the uid it holds is the chat's current contact.
 */
package unnamed;

import com.dormeto.vkmessenger.ChatActivity;

class OnlineStateUpdateTask
  implements Runnable
{
  final ChatEventHandler owner;
  final long uid;

  OnlineStateUpdateTask(ChatEventHandler owner, long uid)
  {
    this.owner = owner;
    this.uid = uid;
  }

  @Override
  public void run()
  {
    if (ChatActivity.getContactUid(owner.activity).longValue() == uid)
    {
      // The user is read from the cache when the task runs, not when it is created.
      User user = MessengerApp.getInstance().getUserCache().get(uid);
      // Only online changes for the open contact update the online state.
      ChatActivity.updateOnlineStateFor(owner.activity, user.online.booleanValue());
    }
  }
}
