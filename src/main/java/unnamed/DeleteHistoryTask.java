/*
 * Deletes the whole conversation on the server off the UI thread. On success it clears the local
 * chat history; on failure it shows an error message.
 */
package unnamed;

import android.os.AsyncTask;

import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.R;

public class DeleteHistoryTask extends AsyncTask<Void, Void, Boolean>
{
  final ChatActivity activity;

  private DeleteHistoryTask(ChatActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The marker is ignored; it only picks this constructor.
   */
  public DeleteHistoryTask(ChatActivity activity, ChatAccessMarker marker)
  {
    this(activity);
  }

  protected Boolean deleteHistoryInBackground(Void[] voids)
  {
    // Both the chat id and the contact uid are sent. Any Throwable is swallowed and reported as
    // false, which sends onDeleteHistoryResult to the error branch.
    try
    {
      MessengerApp.getInstance().getApi().deleteDialog(ChatActivity.getChatId(activity).longValue(), ChatActivity.getContactUid(activity).longValue());
      return true;
    }
    catch (Throwable e)
    {
    }
    
    return false;
  }

  protected void onDeleteHistoryResult(Boolean result)
  {
    if (result)
      ChatActivity.getChatInfo(activity).clearHistory();
    else
      ChatActivity.getAlertHelper(activity).showMessage(R.string.delete_msg_history_error);
  }

  @Override
  protected Boolean doInBackground(Void[] params)
  {
    return deleteHistoryInBackground(params);
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    onDeleteHistoryResult(result);
  }    
}
