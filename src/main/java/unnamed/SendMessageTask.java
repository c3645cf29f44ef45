/*
 * Sends the typed message with its attachments in the background. Attachments are split into
 * forwarded message ids, a geo point and local photo paths. Photos are uploaded first while
 * progress updates show and hide an upload dialog, then the API send is tried up to three times.
 * On success the attach panel and input are cleared; on a captcha error the client message id is
 * kept on the activity and CaptchaActivity opens. Other failures show an error message.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.dormeto.vkmessenger.CaptchaActivity;
import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SendMessageTask extends AsyncTask<Void, Boolean, Long>
{
  final ChatActivity activity;
  private Throwable sendError;
  private String tag = "SendMsgTask";
  private String clientMessageId;
  private String messageBody;
  private String captchaKey;
  private String captchaSid;

  public SendMessageTask(ChatActivity activity, String messageBody, String captchaKey, String captchaSid)
  {
    this.activity = activity;
    this.messageBody = messageBody;
    this.captchaKey = captchaKey;
    this.captchaSid = captchaSid;
    // Reuses a GUID stored on the activity by an earlier captcha attempt, otherwise takes a fresh
    // id from System.nanoTime(). The stored value is then cleared, so only one task picks it up.
    this.clientMessageId = (ChatActivity.getGuid(activity) != null ? ChatActivity.getGuid(activity) : String.valueOf(System.nanoTime()));
    ChatActivity.setGuid(activity, null);
  }

  protected Long sendInBackground(Void[] voids)
  {
    // With no connection the task returns null without setting sendError, so onMessageSent shows
    // the generic send error.
    if (!MessengerApp.getInstance().isConnected())
      return null;
    List attachments = ChatActivity.getAttachPanel(activity).getAttachments();
    List forwardedIds = null;
    String latitude = null;
    String longitude = null;
    List photoPaths = null;
    Iterator attachmentIterator = attachments.iterator();
    while (attachmentIterator.hasNext())
    {
      Attachment attachment = (Attachment)attachmentIterator.next();
      // Later forwarded or geo attachments overwrite the values of earlier ones, while photo paths
      // accumulate.
      if (attachment.forwarded != null)
      {
        forwardedIds = new ArrayList(attachment.forwarded.size());
        Iterator pairIterator = attachment.forwarded.iterator();
        while (pairIterator.hasNext())
        {
          Pair pair = (Pair)pairIterator.next();
          // Only the first element of each forwarded pair is sent.
          forwardedIds.add(pair.first);
        }
      }
      else if (attachment.geo != null)
      {
        latitude = attachment.geo.latitude;
        longitude = attachment.geo.longitude;
      }
      else if (attachment.photo != null)
      {
        if (photoPaths == null)
          photoPaths = new ArrayList();
        photoPaths.add(attachment.photo.path);
      }
    }
    ArrayList uploadedPhotos = null;
    if ((photoPaths != null) && (photoPaths.size() > 0))
      try
      {
        // Publishing true shows the upload dialog; the false published on both paths below
        // dismisses it.
        publishProgress(new Boolean[] { Boolean.valueOf(true) });
        List uploaded = PhotoUploader.getInstance().uploadPhotos(photoPaths);
        // A null upload result leaves uploadedPhotos null, and the message is then sent without
        // photos.
        if (uploaded != null)
        {
          uploadedPhotos = new ArrayList(uploaded.size());
          Iterator uploadedIterator = uploaded.iterator();
          while (uploadedIterator.hasNext())
          {
            PhotoAttachment photo = (PhotoAttachment)uploadedIterator.next();
            uploadedPhotos.add(photo.toString());
          }
        }
      }
      catch (Throwable e)
      {
        // An upload failure fails the send, so the photos stay attached and their files are kept.
        Log.e(tag, "Error occurred while uploading attached photos!");
        publishProgress(new Boolean[] { Boolean.valueOf(false) });
        return null;
      }
    publishProgress(new Boolean[] { Boolean.valueOf(false) });
    // Up to three attempts, with a 500 ms pause after each failure. sendError is reset each time,
    // so it holds the last attempt's error.
    for (int i = 0; i < 3; i++)
    {
      try
      {
        this.sendError = null;
        Long messageId = MessengerApp.getInstance().getApi().sendMessage(ChatActivity.getContactUid(activity), ChatActivity.getChatId(activity).longValue(), this.messageBody, null, uploadedPhotos, latitude, longitude, forwardedIds, this.clientMessageId, this.captchaKey, this.captchaSid);
        if ((photoPaths != null) && (photoPaths.size() > 0))
        {
          Iterator pathIterator = photoPaths.iterator();
          while (pathIterator.hasNext())
          {
            String path = (String)pathIterator.next();
            try
            {
              // After a successful send, only source files inside the cache directory are deleted.
              // A failed delete is logged and does not fail the send.
              if (ImageUtil.isInCacheDirectory(path))
                new File(path).delete();
            }
            catch (Throwable e)
            {
              Log.e(tag, "Error occured while deleting sent photo source file!", e);
            }
          }
        }
        // If long-poll activity is recorded but is older than 30 seconds (for example 40000 ms
        // ago), a LoadHistoryTask with offset 0 and count 10 is started. A value of 0 or less
        // skips this.
        long lastActivity = LongPollThread.lastActivity.get();
        if ((lastActivity > 0L) && (lastActivity < System.currentTimeMillis() - 30000L))
          new LoadHistoryTask(activity, 0L, Integer.valueOf(10)).execute(new Void[0]);
        return messageId;
      }
      catch (ApiException e)
      {
        Log.e(tag, "Failed to send outgoing chat message!", e);
        this.sendError = e;
        // A captcha error ends the retries at once and leaves sendError set for onMessageSent.
        if ((e.captchaUrl != null) && (e.captchaSid != null))
          return null;
      }
      catch (Throwable e)
      {
        Log.e(tag, "Failed to send outgoing chat message!", e);
        this.sendError = e;
      }
      try
      {
        Thread.sleep(500L);
      }
      catch (Throwable e)
      {
      }
    }
    return null;
  }

  protected void onMessageSent(Long result)
  {
    if (result != null)
    {
      ChatActivity.getAttachPanel(activity).removeAll();
      ChatActivity.clearInputFor(activity);
    }
    else
    {
      if ((this.sendError instanceof ApiException))
      {
        ApiException apiError = (ApiException)this.sendError;
        if (apiError.captchaUrl != null && apiError.captchaSid != null)
        {
          Log.d(tag, "Captcha needed!");
          // If a captcha screen is already showing, no second one starts and the generic error
          // appears instead. Request code 6 identifies the captcha result back in the activity.
          if (!CaptchaActivity.active.get())
          {
            // Stored so the next task built after the captcha is answered reuses this client
            // message id.
            ChatActivity.setGuid(activity, this.clientMessageId);
            Intent intent = new Intent(activity, CaptchaActivity.class);
            intent.putExtra("captchaUrl", apiError.captchaUrl);
            intent.putExtra("captchaSid", apiError.captchaSid);
            activity.startActivityForResult(intent, 6);
            return;
          }
          else
            Log.e(tag, "Captcha already visible.");
        }
      }
      ChatActivity.getAlertHelper(activity).showMessage(R.string.error_send_msg);
    }
  }

  public void onUploadProgress(Boolean[] values)
  {
    // A null array or a false value dismisses the dialog.
    if ((values != null) && (values[0].booleanValue()))
      ChatActivity.getProgressDialog(activity).showProgress(R.string.photo_upload_progress);
    else
      ChatActivity.getProgressDialog(activity).dismissProgress();
  }

  @Override
  protected Long doInBackground(Void[] params)
  {
    return sendInBackground(params);
  }

  @Override
  protected void onPostExecute(Long result)
  {
    onMessageSent(result);
  }

  @Override
  public void onProgressUpdate(Boolean[] values)
  {
    onUploadProgress(values);
  }    
}
