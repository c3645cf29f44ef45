/*
 * Feeds a list view with the messages of one Chat, reading the count and each item from the chat
 * by position, so rows follow the chat's current sorted order. getView inflates one of two
 * layouts, outgoing or incoming, matching the two view types, and caches the row's children in a
 * ViewHolder. It then binds text, time, selection colours, unread background, a map, photos and
 * forwarded messages. Selected message IDs live in a set guarded by its own monitor. The parent
 * ViewGroup must implement both AttachmentListener and AvatarCallback, because getView casts it to
 * each. notifyDataSetChanged starts a MarkReadTask whenever the chat still has unread IDs.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dormeto.vkmessenger.FwdMsgView;
import com.dormeto.vkmessenger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChatHistoryAdapter extends BaseAdapter implements ListAdapter {
	
	/**
	 * Bottom margin in pixels for each photo view. It is static, so it is shared by all adapters,
	 * and it only affects photo views created after a change.
	 */
	public static int photoSpacing = 5;
	
	private int unreadBgColor;
    private int selectedTextColor;
    private int textColor;
    private int bgColor; 
	private int listTextColor;
	private int forwardCountColor;
	private int forwardTimeColor;
	/**
	 * Holds message IDs, not positions, so a selection stays on its message when inserts shift
	 * positions.
	 */
	private final Set selectedIds;
	private Resources resources;
	/**
	 * Paddings captured from the first outgoing and the first incoming row. getView reapplies them
	 * after each background change, because setBackgroundDrawable can replace padding with the
	 * drawable's own.
	 */
	private Rect outPadding = null;
	private Rect inPadding = null;
	private boolean hasMapApi;
	
	Chat chat;
	LayoutInflater inflater;
	
	public ChatHistoryAdapter(Context context, Chat chat) {
		this.chat = chat;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		Resources res = context.getResources();
		bgColor = res.getColor(R.color.chat_history_bg);
		textColor = res.getColor(R.color.chat_history_fg);
		selectedTextColor = res.getColor(R.color.chat_history_sel_fg);
		unreadBgColor = res.getColor(R.color.chat_history_unread_bg);
		listTextColor = context.getResources().getColor(R.color.list_fg);
		forwardTimeColor = context.getResources().getColor(R.color.chat_fwd_msg_time_fg);
		forwardCountColor = context.getResources().getColor(R.color.chat_fwd_msg_count_fg);
		selectedIds = new HashSet();
		
		try {
			// map clicks are only handled if the Google Maps API is available
			Class.forName("com.google.android.maps.MapView");
			hasMapApi = true;
			
		} catch (ClassNotFoundException e) { 
			hasMapApi = false;
		}
	}
	
	/**
	 * An unmodifiable view of the live set, not a copy: later changes show through, and iterating
	 * it does not take the monitor.
	 */
	public Collection getSelectedIds() {
		synchronized (selectedIds) {
			return Collections.unmodifiableCollection(selectedIds);
		}
	}
	
	/**
	 * The position is resolved through the chat at call time. This does not call
	 * notifyDataSetChanged, so the row redraws only when the caller refreshes.
	 */
	public void toggleSelection(int position) {
		synchronized (selectedIds) {
			Conversation item = (Conversation) getItem(position);
			synchronized (selectedIds) {
				if (selectedIds.contains(item.messageId)) {
					selectedIds.remove(item.messageId);
				} else {
					selectedIds.add(item.messageId);
				}
			}
		}
	}
	
	public void selectIds(long[] messageIds) {
		synchronized (selectedIds) {
			for (long messageId : messageIds) {
				selectedIds.add(messageId);
			}
		}
	}
	
	public boolean isSelected(Conversation item) {
		synchronized (selectedIds) {
			return selectedIds.contains(item.messageId);
		}
	}
	
	/**
	 * Order follows HashSet iteration, which is unspecified.
	 */
	public long[] getSelectedItemIds() {
		synchronized (selectedIds) {
            long[] ids = new long[selectedIds.size()];
            int i = 0;
            for (Iterator iter = selectedIds.iterator(); iter.hasNext();) {
				Long t = (Long) iter.next();
				ids[i] = t;
				i++;
			}
            return ids;
		}
	}
	
	/**
	 * Looks each selected ID up in the chat and takes the sender's userId from the stored message.
	 */
	public long[] getSelectedSenderIds() {
		synchronized (selectedIds) {
            long[] ids = new long[selectedIds.size()];
            int i = 0;
            for (Iterator iter = selectedIds.iterator(); iter.hasNext();) {
				Long t = (Long) iter.next();
				Conversation item = chat.getMessageById(t);
				ids[i] = item.userId;
				i++;
			}
            return ids;
		}
	}
	
	public int getSelectedCount() {
		synchronized (selectedIds) {
			return selectedIds.size();
		}
	}
	
	public void clearSelection() {
		synchronized (selectedIds) {
			selectedIds.clear();
		}
	}
	
	/**
	 * Drops IDs whose messages the chat no longer holds, for example after removeMessage or
	 * clearHistory. The view is refreshed outside the monitor, and only when something was
	 * dropped.
	 */
	public boolean removeMissingSelections() {
		boolean deleted = false;
		synchronized (selectedIds) {
			
			for (Iterator iter = selectedIds.iterator(); iter.hasNext();) {
				Long t = (Long) iter.next();
				if (chat.getMessageById(t) == null) {
					iter.remove();
					deleted = true;
				}
			}
		}
		if (deleted) {
			notifyDataSetChanged();
		}
		return deleted;
	}
	
	@Override
	public int getCount() {
		return chat.getMessageCount();
	}

	@Override
	public Object getItem(int position) {
		return chat.getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift when a message is inserted above.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		Conversation item = (Conversation) getItem(position);
        // Type 0 is outgoing and 1 is incoming, both below getViewTypeCount's 2. Recycling then
        // only hands back a row of the same direction, which is why getView can reuse the holder
        // from convertView as it is.
        return item.outgoing ? 0 : 1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Conversation item = (Conversation) getItem(position);
		final boolean selected = isSelected(item);
		ViewHolder holder;
		View view;
		if (convertView == null) {
			if (item.outgoing) {
				view = inflater.inflate(R.layout.chat_history_list_item_out, null);
			} else {
				view = inflater.inflate(R.layout.chat_history_list_item, null);
			}
			holder = new ViewHolder();
			holder.msgContainer = view.findViewById(R.id.chat_history_msg_container);
			holder.msgText = (TextView)view.findViewById(R.id.chat_history_msg_text);
			holder.msgTime = (TextView)view.findViewById(R.id.chat_history_msg_time);
			holder.outBackground = resources.getDrawable(R.drawable.msgout);
			holder.outSelectedBackground = resources.getDrawable(R.drawable.msgout_selected);
			holder.inBackground = resources.getDrawable(R.drawable.msgin_inbox);
			holder.inSelectedBackground = resources.getDrawable(R.drawable.msgin_selected);
			holder.mapContainer = view.findViewById(R.id.chat_history_map_container);
			holder.mapImage = (ImageView) view.findViewById(R.id.map);
			holder.mapAddress = (TextView) view.findViewById(R.id.map_address);
			holder.photoContainer = view.findViewById(R.id.chat_history_photo_container);
			holder.photoList = (LinearLayout) view.findViewById(R.id.photo_list);
			holder.photoCount = (TextView) view.findViewById(R.id.photo_count);
			holder.forwardContainer = view.findViewById(R.id.chat_history_msg_fwd_container);
			holder.forwardList = (LinearLayout) view.findViewById(R.id.fwd_msg_list);
			holder.forwardCount = (TextView) view.findViewById(R.id.fwd_msg_count);
			// Only the incoming layout has an avatar, so the holder's avatar stays null for
			// outgoing rows.
			if (!item.outgoing) {
				holder.avatar = (ImageView) view.findViewById(R.id.chat_contact_avatar);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		if (!item.outgoing && holder.avatar != null) {
			// Avatars are shown only when the chat has a chat ID.
			if (!chat.hasChatId()) {
				holder.avatar.setVisibility(View.GONE);
			} else {
				holder.avatar.setImageBitmap(MessengerApp.getInstance().getImageLoader().getAvatar(item.userId, (AvatarCallback)parent).photo);
				holder.avatar.setVisibility(View.VISIBLE);
			}
		}
		// Layouts with a container get background and padding on it; otherwise they go on the text
		// view.
		View msgBody = holder.msgContainer == null ? holder.msgText : holder.msgContainer;
		if (item.outgoing && outPadding == null) {
			outPadding = new Rect(msgBody.getPaddingLeft(), msgBody.getPaddingTop(), 
					msgBody.getPaddingRight(), msgBody.getPaddingBottom());
		} else if (!item.outgoing && inPadding == null) {
			inPadding = new Rect(msgBody.getPaddingLeft(), msgBody.getPaddingTop(), 
					msgBody.getPaddingRight(), msgBody.getPaddingBottom());
		}
		if (selected) {
			if (item.outgoing) {
				msgBody.setBackgroundDrawable(holder.outSelectedBackground);
			} else {
				msgBody.setBackgroundDrawable(holder.inSelectedBackground);
			}
			holder.msgText.setTextColor(selectedTextColor);
		} else {
			if (item.outgoing) {
				msgBody.setBackgroundDrawable(holder.outBackground);
			} else {
				msgBody.setBackgroundDrawable(holder.inBackground);
			}
			holder.msgText.setTextColor(textColor);
		}
		// Always set, because a recycled row may still carry a selected or unselected background's
		// padding.
		if (item.outgoing) {
			msgBody.setPadding(outPadding.left, outPadding.top, outPadding.right, outPadding.bottom);
		} else {
			msgBody.setPadding(inPadding.left, inPadding.top, inPadding.right, inPadding.bottom);
		}
		holder.msgText.setText(item.text);
		if (item.text.length() == 0) {
			holder.msgText.setVisibility(View.GONE);
		} else {
			holder.msgText.setVisibility(View.VISIBLE);
		}
		// refresh the formatted time at most once per hour
		long now = System.currentTimeMillis();
		// The time is 3600000 ms, one hour. Text formatted at 10:00 is reused on a redraw at 10:59
		// and reformatted at 11:00, when now is passed so the output can be relative to it.
		if (now - item.timeUpdated >= 3600000) {
			item.timeText = DateUtil.formatTimestamp(item.timestamp, now);
			item.timeUpdated = now;
		}
		// The whole row, not just the bubble, gets the unread colour until the message is read.
		if (item.read) {
			view.setBackgroundColor(bgColor);
		} else {
			view.setBackgroundColor(unreadBgColor);
		}
		holder.msgTime.setText(item.timeText);
		// Each bind method also resets the parts it owns, because a recycled row may still show
		// the previous message's map, photos or forwards.
		bindMapView(view, (AttachmentListener) parent, selected, item, holder);
		bindPhotos(view, (AttachmentListener) parent, selected, item, holder);
		bindForwardedViews(view, (AvatarCallback) parent, selected, item, holder, now);
		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every refresh with unread IDs starts a new task that sends all of them; the local read
		// flags are not changed here.
		if (chat.getUnreadCount() > 0) {
			new MarkReadTask(this).execute(new Void[0]);
		}
	}
	
	/**
	 * Forward views form a pool that only grows, one FwdMsgView per forwarded message, with
	 * surplus views hidden at the tail.
	 */
	private void bindForwardedViews(View view, AvatarCallback avatarCallback, boolean selected, 
			Conversation item, ViewHolder holder, long now) {
		if (item.forwarded != null && item.forwarded.size() != 0) {
			int size = item.forwarded.size();
			
			// Repeats getView's rule that empty text is hidden, so forwards alone fill the bubble.
			if (item.text.length() == 0 && holder.msgText.getVisibility() != View.GONE) {
				holder.msgText.setVisibility(View.GONE);
			}

			holder.forwardCount.setText(ForwardedCountText.format(size));
			if (selected) {
				holder.forwardCount.setTextColor(selectedTextColor);
			} else {
				holder.forwardCount.setTextColor(forwardCountColor);
			}
			
			// add more views as needed
			int viewCount = holder.forwardViews.size();
			while (viewCount < size) {
				FwdMsgView v = new FwdMsgView(inflater.getContext());
				holder.forwardViews.add(v);
				holder.forwardList.addView(v);
				viewCount++;
			}
			// hide unused views
			for (int i = size; i < holder.forwardViews.size(); i++) {
				View v = (View) holder.forwardViews.get(i);
				if (v.getVisibility() != View.GONE) {
					((FwdMsgView)holder.forwardViews.get(i)).setVisibility(View.GONE);
				} else {
					// all later views should be hidden as well
					break;
				}
			}
			
			// bind each forwarded message to its view
			for (int i = 0; i < size; i++) {
				Conversation fwd = (Conversation) item.forwarded.get(i);
				User user = MessengerApp.getInstance().getUserCache().get(fwd.userId);
				FwdMsgView v = (FwdMsgView) holder.forwardViews.get(i);
				if (user == null) {
					// A sender not in the user cache gets an empty name rather than the previous
					// row's name.
					v.contactName.setText("");
				} else {
					v.contactName.setText(user.name);
				}
				v.avatar.setImageBitmap(MessengerApp.getInstance().getImageLoader().getAvatar(fwd.userId, avatarCallback).smallPhoto);
				if (now - fwd.timeUpdated >= 3600000) {
					fwd.timeText = DateUtil.formatTimestamp(fwd.timestamp, now);
					fwd.timeUpdated = now;
				}
				v.time.setText(fwd.timeText);
				if (fwd.text.length() == 0) {
					v.text.setVisibility(View.GONE);
				} else {
					v.text.setText(fwd.text);
					v.text.setVisibility(View.VISIBLE);
				}
				// The count label shows the number of the forwarded message's attachments and is
				// hidden when there are none.
				if (fwd.attachments == null || fwd.attachments.size() <= 0) {
					v.count.setVisibility(View.GONE);
				} else {
					v.count.setVisibility(View.VISIBLE);
					v.count.setText(ForwardedCountText.format(fwd.attachments.size()));
				}
				v.setSelected(selected, selectedTextColor, listTextColor, forwardTimeColor, textColor, forwardCountColor);
				v.setVisibility(View.VISIBLE);
	        }
			
			holder.forwardContainer.setVisibility(View.VISIBLE);
			view.invalidate();
		} else {
			// Skipped when the layout has no forward container.
			if (holder.forwardContainer != null && holder.forwardContainer.getVisibility() != View.GONE) {
				holder.forwardContainer.setVisibility(View.GONE);
			}
		}
		
	}

	private void bindPhotos(View view, AttachmentListener attachmentListener, 
			boolean selected, Conversation item, ViewHolder holder) {
		// Photos without a bitmap are requested through the attachment loader with the parent as
		// listener and are left out of this binding.
		if (item.attachments != null && item.attachments.size() != 0) {
			List photos = new ArrayList();
			// find all photo attachments that have a bitmap available
			for (Iterator iter = item.attachments.iterator(); iter.hasNext();) {
		        Attachment a = (Attachment) iter.next();
		        if (a.photo != null) {
		        	if (a.photo.bitmap != null) {
		        		photos.add(a.photo);
		        	} else {
		        		MessengerApp.getInstance().getAttachmentLoader().load(a, attachmentListener);
		        	}
		        }
	        }
			
			if (photos.size() == 0) {
				holder.photoContainer.setVisibility(View.GONE);
				return;
			}
			if (holder.photoContainer.getVisibility() != View.VISIBLE) {
				holder.photoContainer.setVisibility(View.VISIBLE);
			}
			
			// hide unused photo views and create missing views in the container
			int size = photos.size();
			
			// add more views as needed
			int viewCount = holder.photoViews.size();
			while (viewCount < size) {
				ImageView imageView = new ImageView(inflater.getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, photoSpacing);
				imageView.setLayoutParams(params);
				holder.photoViews.add(imageView);
				holder.photoList.addView(imageView);
				viewCount++;
			}
			// hide unused views
			for (int i = size; i < holder.photoViews.size(); i++) {
				View v = (View) holder.photoViews.get(i);
				if (v.getVisibility() != View.GONE) {
					((ImageView)holder.photoViews.get(i)).setVisibility(View.GONE);
				} else {
					// all later views should be hidden as well
					break;
				}
			}
			
			// bind each photo to its view
			for (int i = 0; i < size; i++) {
				PhotoAttachment photo = (PhotoAttachment) photos.get(i);
				((ImageView)holder.photoViews.get(i)).setImageBitmap(photo.bitmap);
				((ImageView)holder.photoViews.get(i)).setClickable(true);
				((ImageView)holder.photoViews.get(i)).setOnClickListener(new PhotoClickListener(this, photo));
				((ImageView)holder.photoViews.get(i)).setVisibility(View.VISIBLE);
	        }
			
			// Counts only the photos shown here, not those still loading.
			holder.photoCount.setText(PhotoAttachment.format(size));
			if (selected) {
				holder.photoCount.setTextColor(selectedTextColor);
			} else {
				holder.photoCount.setTextColor(forwardCountColor);
			}
			holder.photoContainer.setVisibility(View.VISIBLE);
			view.invalidate();
		} else {
			holder.photoContainer.setVisibility(View.GONE);
		}
	}

	private void bindMapView(View view, AttachmentListener attachmentListener, 
			boolean selected, Conversation item, ViewHolder holder) {
		// Only the first geo attachment is considered; the loop breaks there whether or not its
		// bitmap is loaded. An unloaded one is requested and the map stays hidden.
		if (item.attachments != null && item.attachments.size() != 0) {
			GeoAttachment loc = null;
			// use the first location attachment, requesting its bitmap if it is not loaded yet
			for (Iterator iter = item.attachments.iterator(); iter.hasNext();) {
		        Attachment a = (Attachment) iter.next();
		        if (a.geo != null) {
		        	if (a.geo.bitmap != null) {
		        		loc = a.geo;
		        	} else {
		        		MessengerApp.getInstance().getAttachmentLoader().load(a, attachmentListener);
		        	}
		        	break;
		        }
	        }
			
			if (loc == null) {
				holder.mapContainer.setVisibility(View.GONE);
				return;
			}
			holder.mapImage.setImageBitmap(loc.bitmap);
			// The click handler is set only when the maps library was found in the constructor.
			if (hasMapApi) {
				holder.mapImage.setOnClickListener(new MapClickListener(this, loc));
			}
			// The address line is hidden unless the location has a place with a name.
			if (loc.place == null || loc.place.name == null) {
				holder.mapAddress.setVisibility(View.GONE);
			} else {
				holder.mapAddress.setText(loc.place.name);
				if (selected) {
					holder.mapAddress.setTextColor(selectedTextColor);
				} else {
					holder.mapAddress.setTextColor(forwardCountColor);
				}
				if (holder.mapAddress.getVisibility() != View.VISIBLE) {
					holder.mapAddress.setVisibility(View.VISIBLE);
				}
			}
			if (holder.mapContainer.getVisibility() != View.VISIBLE) {
				holder.mapContainer.setVisibility(View.VISIBLE);
			}
			view.invalidate();
		} else {
			holder.mapContainer.setVisibility(View.GONE);
		}
	}
}
