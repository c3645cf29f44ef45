/*
 * Background check of whether the chat's contact is online, used to show a last-seen time.
 * doInBackground asks the API for a pair holding an online flag and a timestamp. onPostExecute
 * shows that timestamp only when the flag says offline.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Pair;

import com.dormeto.vkmessenger.ChatActivity;

public class CheckPeerStateTask extends AsyncTask<Void, Void, Pair>
{
  final ChatActivity activity;

  private CheckPeerStateTask(ChatActivity activity)
  {
    this.activity = activity;
  }

  public CheckPeerStateTask(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  public Pair loadPeerState(Void[] voids)
  {
    // Negative uids skip the request, and any failure also yields null, which onPeerStateLoaded
    // ignores.
    if (ChatActivity.getContactUid(activity) >= 0L)
      try
      {
        return MessengerApp.getInstance().getApi().getOnlineStatus(ChatActivity.getContactUid(activity).longValue());
      }
      catch (Throwable e)
      {
      }
    return null;
  }

  protected void onPeerStateLoaded(Pair pair)
  {
    if ((pair != null) && !(Boolean)pair.first)
      ChatActivity.showLastSeenFor(activity, ((Long)pair.second).longValue());
  }

  @Override
  public Pair doInBackground(Void[] params)
  {
    return loadPeerState(params);
  }

  @Override
  protected void onPostExecute(Pair result)
  {
    onPeerStateLoaded(result);
  }
}
