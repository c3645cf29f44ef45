/*
 * Keeps the lists of received invites and friend suggestions, and feeds changes to them through a
 * queue. enqueue stores a ModelUpdate and tells listeners that new data is waiting. View listeners
 * are told through a post to the UI thread; otherwise the queue is applied at once. applyQueued
 * replaces or trims the lists in queue order, then tells every listener the lists changed. Each
 * user placed in a list is also put in the shared UserCache.
 */
package unnamed;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class InvitesModel {

	private final List<InviteItem> invites;
	private final List<InviteItem> suggestions;
	private final UserCache friends;
	public static final AtomicInteger idSequence = new AtomicInteger(0);

	/**
	 * Updates wait here until applyQueued runs; this queue is locked on itself, apart from the
	 * item lists.
	 */
	private final Queue<ModelUpdate> pendingUpdates;
	private final List<InvitesListener> listeners;

	public InvitesModel(UserCache friends){
		this.friends = friends;
		// These are synchronized wrappers, yet callers still lock on the list itself around
		// multi-step work such as iteration.
		invites = Collections.synchronizedList( new ArrayList<InviteItem>() );
		suggestions = Collections.synchronizedList( new ArrayList<InviteItem>() );
		pendingUpdates = new LinkedList<ModelUpdate>();
		listeners = Collections.synchronizedList( new ArrayList<InvitesListener>() );
	}

	private void setInvites(List<User> invites){
		synchronized ( this.invites ) {
			replaceItems( this.invites, invites, ListItemType.INVITE );
		}
	}

	/**
	 * Replaces the list's contents and passes each user to friends.put. Users registered by
	 * earlier calls are not removed here.
	 */
	private void replaceItems(List<InviteItem> items, List<User> newItems, ListItemType type){
		items.clear();
		for ( User user : newItems ) {
			friends.put(user);
			items.add( toListItem( user, type ) );
		}
	}

	private void setSuggestions(List<User> suggestions){
		synchronized ( this.suggestions ) {
			replaceItems( this.suggestions, suggestions, ListItemType.SUGGESTION );
		}
	}

	/** Returns true if at least one listener was notified asynchronously via its view. */
	private boolean notifyListenersAdded(){
		boolean delayed = false;
		synchronized ( listeners ) {
			for ( InvitesListener listener : listeners ) {
				// A failing listener is logged and the remaining listeners are still told.
				try {
					// A View listener is told later on the UI thread through View.post; others are
					// called right here on the calling thread.
					if (listener instanceof android.view.View) {
						((View) listener).post( new InvitesAddedNotifier(this, listener) );
						delayed = true;
					} else
						listener.onInvitesAdded();
				}catch(Throwable th){
					Log.e( "InvitesModel", "Failed to notify listener about new friend", th );
				}
			}
		}
		return delayed;
	}

	private void notifyListenersChanged(){
		synchronized (listeners){
			for(InvitesListener listener : listeners)
				try {
					// Same split as for added data: Views through a post, others at once.
					if (listener instanceof android.view.View)
						((View) listener).post( new InvitesChangedNotifier(this, listener) );
					else
						listener.onInvitesChanged();
				}catch(Throwable th){
					Log.e( "InvitesModel", "Failed to notify listener about new friend", th );
				}
		}
	}

	public static InviteItem toListItem(User user, ListItemType type){
		// Copies the user's fields into a new row of the given type; a missing sex is stored as 0.
		return new InviteItem( user.id, user.name, user.online, user.sex != null ? user.sex : 0, type );
	}

	/**
	 * Listeners are dropped too, so anyone still wanting change events must call addListener
	 * again.
	 */
	public void clear(){
		synchronized ( listeners ) {
			listeners.clear();
		}

		synchronized ( pendingUpdates ) {
			pendingUpdates.clear();
		}

		synchronized ( invites ) {
			invites.clear();
		}

		synchronized ( suggestions ) {
			suggestions.clear();
		}
	}

	public void addListener(InvitesListener listener){
		synchronized (listeners){
			// A listener is held at most once.
			if (!listeners.contains( listener ))
				listeners.add(listener);
		}
	}

	public void enqueue(ModelUpdate update){
		synchronized ( pendingUpdates ) {
			pendingUpdates.add( update );
		}
		// With no View listener, including no listener at all, the queue is applied right away;
		// otherwise it waits for a later applyQueued call.
		if (!notifyListenersAdded())
			applyQueued();
	}

	public InviteItem getInvite(int position){
		synchronized ( invites ) {
			return invites.get( position );
		}
	}
	public InviteItem getSuggestion(int position){
		synchronized ( suggestions ) {
			return suggestions.get( position );
		}
	}

	public void applyQueued(){
		synchronized ( pendingUpdates ) {
			try {
				// An empty queue returns without notifying listeners.
				if (pendingUpdates.size() == 0)
					return;

				// Updates apply in arrival order. For example, SET_INVITES followed by
				// REMOVE_INVITE for one of those users leaves the list without that user.
				for (ModelUpdate update : pendingUpdates) {
					switch (update.type) {
						case REMOVE_INVITE: {
							// A payload of the wrong type throws ClassCastException, which the
							// catch below logs.
							removeInvite( (Long)update.payload );
							break;
						}
						case SET_INVITES: {
							setInvites( (List<User>) update.payload );
							break;
						}
						case SET_SUGGESTIONS: {
							setSuggestions( (List<User>) update.payload );
							break;
						}
					}
				}
				// The queue is cleared only after every update is applied. If one throws, the
				// catch logs it and the whole queue, including updates already applied, stays for
				// the next call.
				pendingUpdates.clear();

				// Listeners are told while this method still holds the queue's lock.
				notifyListenersChanged();
			} catch(Throwable th){
				Log.e("InvitesModel", "Failed to apply queued data update", th);
			}
		}
	}

	private void removeInvite(Long userId){
		// A user is removed from at most one list: the first matching invite or, failing that, the
		// first matching suggestion.
		boolean invitesDecremented = false;
		synchronized(invites){
			for(int i =0; i < invites.size(); i++)
				if (invites.get( i ).id == userId){
					invites.remove( i );
					invitesDecremented = true;
					break;
				}
		}
		if (invitesDecremented)
			return;

		synchronized(suggestions){
			for(int i =0; i < suggestions.size(); i++)
				if (suggestions.get( i ).id == userId){
					suggestions.remove( i );
					break;
				}
		}
	}

	public void removeListener(InvitesListener listener){
		synchronized (listeners){
			listeners.remove(listener);
		}
	}

	public int getInviteCount() {
		synchronized ( invites ) {
			return invites.size();
		}
	}

	public int getSuggestionCount() {
		synchronized ( suggestions ) {
			return suggestions.size();
		}
	}

	/**
	 * The ids of the users who sent the held invites, comma-separated, e.g. "5,7"; the server
	 * leaves them out of the suggestions.
	 */
	public String getSuggestionsKey() {
		// Ids are copied under the lock so that join runs without holding it.
		List<Long> ids = new ArrayList<Long>();
		synchronized ( invites ) {
			for ( InviteItem item : invites ) {
				ids.add( item.id );
			}
		}
		return PluralUtil.join( ids );
	}
}
