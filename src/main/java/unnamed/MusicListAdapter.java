package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeto.vkmessenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The music list. The loaded tracks are kept in a static cache, so a new screen shows them at once
 * and the player can move to the next or previous track. While a search is shown its result
 * replaces the tracks: typing filters the loaded tracks, Enter asks the server. The playing track
 * is marked with the play or pause icon.
 */
public class MusicListAdapter extends BaseAdapter {
	private static final List<AudioItem> tracks = Collections.synchronizedList(new ArrayList<AudioItem>());
	/** The search result shown instead of the tracks, or null when not searching. */
	private static volatile List<AudioItem> results;

	private final LayoutInflater inflater;
	private final AudioPlayer player;
	private AudioSearchTask searchTask;

	public MusicListAdapter(Context context, AudioPlayer player) {
		this.inflater = LayoutInflater.from(context);
		this.player = player;
		// A new screen starts without a search.
		results = null;
	}

	public static void clearCache() {
		tracks.clear();
		results = null;
	}

	/**
	 * The position of the track in the shown list, or -1.
	 */
	public static int indexOf(AudioItem track) {
		return getShown().indexOf(track);
	}

	public static AudioItem getNext(AudioItem track) {
		List<AudioItem> list = getPlaylist(track);
		synchronized (list) {
			int index = list.indexOf(track);
			return index >= 0 && index + 1 < list.size() ? list.get(index + 1) : null;
		}
	}

	public static AudioItem getPrevious(AudioItem track) {
		List<AudioItem> list = getPlaylist(track);
		synchronized (list) {
			int index = list.indexOf(track);
			return index > 0 ? list.get(index - 1) : null;
		}
	}

	private static List<AudioItem> getShown() {
		List<AudioItem> shown = results;
		return shown != null ? shown : tracks;
	}

	/**
	 * The search result if the track was played from it, else the loaded tracks.
	 */
	private static List<AudioItem> getPlaylist(AudioItem track) {
		List<AudioItem> shown = results;
		return shown != null && shown.contains(track) ? shown : tracks;
	}

	public void addItems(List<AudioItem> items) {
		tracks.addAll(items);
	}

	public void removeItem(AudioItem item) {
		tracks.remove(item);
		List<AudioItem> shown = results;
		if (shown != null) {
			shown.remove(item);
		}
	}

	public boolean isSearching() {
		return results != null;
	}

	/**
	 * A local search shows the loaded tracks whose artist or title contains the query. A remote
	 * one shows what the server finds, telling the listener when it starts and ends.
	 */
	public void search(String query, boolean remote, SearchListener listener) {
		stopSearchTask();
		if (remote) {
			searchTask = new AudioSearchTask(this, query, listener);
			searchTask.execute(new Void[0]);
		} else {
			String lowerQuery = query.toLowerCase();
			List<AudioItem> found = Collections.synchronizedList(new ArrayList<AudioItem>());
			synchronized (tracks) {
				for (AudioItem track : tracks) {
					if (getName(track).toLowerCase().contains(lowerQuery)) {
						found.add(track);
					}
				}
			}
			results = found;
			notifyDataSetChanged();
		}
	}

	public void cancelSearch() {
		stopSearchTask();
		results = null;
		notifyDataSetChanged();
	}

	private void stopSearchTask() {
		if (searchTask != null) {
			searchTask.cancel(true);
			if (searchTask.listener != null) {
				searchTask.listener.onSearchCancel();
			}
			searchTask = null;
		}
	}

	private static String getName(AudioItem track) {
		if (track.artist == null || track.artist.length() == 0) {
			return track.title;
		}
		return track.artist + " \u2013 " + track.title;
	}

	@Override
	public int getCount() {
		return getShown().size();
	}

	@Override
	public Object getItem(int position) {
		return getShown().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.music_list_item, parent, false);
		}
		AudioItem track = (AudioItem) getItem(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView duration = (TextView) convertView.findViewById(R.id.duration);
		title.setText(getName(track));
		duration.setText(DateUtil.formatDuration(track.duration));
		int icon = 0;
		if (track.equals(player.getTrack())) {
			icon = player.isPlaying() ? R.drawable.ic_music_pause : R.drawable.ic_music_play;
		}
		title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return convertView;
	}

	/**
	 * Asks the server for tracks matching the query and shows them.
	 */
	static class AudioSearchTask extends AsyncTask<Void, Void, List> {
		final MusicListAdapter adapter;
		final String query;
		final SearchListener listener;

		AudioSearchTask(MusicListAdapter adapter, String query, SearchListener listener) {
			this.adapter = adapter;
			this.query = query;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.onSearchStart();
			}
		}

		@Override
		protected List doInBackground(Void... params) {
			try {
				return MessengerApp.getInstance().getApi().searchAudio(query, Long.valueOf(0L));
			} catch (Throwable e) {
				Log.e("MusicListAdapter", "Failed to search audio records!", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List found) {
			if (adapter.searchTask == this) {
				adapter.searchTask = null;
			}
			// On failure the list shown so far stays.
			if (found != null) {
				results = Collections.synchronizedList(new ArrayList<AudioItem>(found));
				adapter.notifyDataSetChanged();
			}
			if (listener != null) {
				listener.onSearchEnd();
			}
		}
	}
}
