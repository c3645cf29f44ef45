/*
 * Loads a chat's message history in two stages: the local database once per chat screen, then one
 * page from the server. Each result is published as progress, so the chat info merges it on the UI
 * thread. Only server pages are saved back to the database, on a separate thread. When the task
 * finishes or is cancelled, it hides the progress indicator and clears the activity's load-task
 * reference under the activity's load lock.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.dormeto.vkmessenger.ChatActivity;

import java.util.List;

public class LoadHistoryTask extends AsyncTask<Void, List, Void>
{
  final ChatActivity activity;
  private Long offset;
  private Integer count;
  private String tag = "LoadHistoryTask";

  public LoadHistoryTask(ChatActivity activity)
  {
    // The default offset is the number of messages already held, so the server page continues
    // after them; a null count requests a page of 100.
    this(activity, ChatActivity.getChatInfo(activity).getMessageCount(), null);
  }

  LoadHistoryTask(ChatActivity activity, long offset, Integer count)
  {
    this.activity = activity;
    this.offset = Long.valueOf(offset);
    this.count = count;
  }

  private void finishLoading()
  {
    activity.setProgressVisible(false);
    // Clearing the reference under the activity's load lock keeps it in step with any other code
    // that takes that lock.
    ChatActivity.getLoadLock(activity).lock();
    try
    {
      ChatActivity.setLoadTask(activity, null);
    }
    finally
    {
      ChatActivity.getLoadLock(activity).unlock();
    }
  }

  private void saveMessagesAsync(List messages)
  {
    new SaveHistoryThread(this, "saveMessages2DB", messages).start();
  }

  protected Void loadHistoryInBackground(Void[] voids)
  {
    try
    {
      // The cache flag is set only after the database read succeeds, so a failed read is tried
      // again by the next task.
      if (!ChatActivity.getCacheLoaded(activity).get())
      {
        publishProgress(new List[] { MessengerApp.getInstance().getDatabase().getHistory(ChatActivity.getContactUid(activity).longValue(), ChatActivity.getChatId(activity).longValue()), null });
        ChatActivity.getCacheLoaded(activity).set(true);
      }
    }
    catch (Throwable e)
    {
      Log.e(tag, "Failed to load chat history from cache!", e);
    }
    try
    {
      publishProgress(new List[] { MessengerApp.getInstance().getApi().getHistory(ChatActivity.getContactUid(activity).longValue(), ChatActivity.getChatId(activity).longValue(), offset, count != null ? count.intValue() : 100) });
    }
    catch (Throwable e)
    {
      Log.e(tag, "Failed to load chat history from server!", e);
    }
    return null;
  }

  protected void onHistoryLoaded(Void result)
  {
    ChatActivity.getHistoryList(activity).setInitialized(true);
    // The contact is added to the recent uids only for a one-to-one chat (chat id 0 or -1).
    if (ChatActivity.getChatId(activity).longValue() <= 0L)
      ChatActivity.getRecentUids().add(ChatActivity.getContactUid(activity));
    finishLoading();
  }

  public void onHistoryChunk(List... chunks)
  {
    List messages = ChatActivity.getChatInfo(activity).addMessages(chunks[0]);
    // Cached chunks are published with a second element, so only server results get stored
    if ((chunks.length == 1) && (messages.size() > 0))
      saveMessagesAsync(messages);
  }

  @Override
  protected Void doInBackground(Void[] params)
  {
    return loadHistoryInBackground(params);
  }

  @Override
  protected void onCancelled()
  {
    finishLoading();
  }

  @Override
  protected void onPostExecute(Void result)
  {
    onHistoryLoaded(result);
  }

  @Override
  public void onPreExecute()
  {
    activity.runOnUiThread(new ShowLoadingTask(this));
  }

  @Override
  public void onProgressUpdate(List[] values)
  {
    onHistoryChunk(values);
  }
}
