/*
 * Deletes a given collection of messages on the server in the background. If the call fails, it
 * shows an error message on the UI thread; success causes no local change in this class.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.R;

import java.util.Collection;

public class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean>
{
  final ChatActivity activity;
  private String tag = "DeleteMsgTask";
  private Collection messages;

  public DeleteMessagesTask(ChatActivity activity, Collection messages)
  {
    this.activity = activity;
    this.messages = messages;
  }

  protected Boolean deleteMessagesInBackground(Void[] voids)
  {
    // Any Throwable is logged with the tag and reported as false rather than thrown out of
    // doInBackground.
    try
    {
      MessengerApp.getInstance().getApi().deleteMessages(messages);
      return true;
    }
    catch (Throwable e)
    {
      Log.e(tag, "Could not delete messages!", e);
      return false;
    }
  }

  protected void onDeleteMessagesResult(Boolean result)
  {
    if (!result)
    {
      if (messages.size() > 1)
        ChatActivity.getAlertHelper(activity).showMessage(R.string.error_delete_msgs);
      else
        ChatActivity.getAlertHelper(activity).showMessage(R.string.error_delete_msgs);
    }
  }

  @Override
  protected Boolean doInBackground(Void[] params)
  {
    return deleteMessagesInBackground(params);
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    onDeleteMessagesResult(result);
  }    
}
