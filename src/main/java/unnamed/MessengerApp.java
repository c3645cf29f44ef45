package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeto.vkmessenger.R;

import java.io.File;

/**
 * The process-wide session: builds every shared model, cache and client once, in getOrCreate,
 * and holds the signed-in user. It keeps the application context, not an Activity.
 */
public class MessengerApp {
	private static volatile MessengerApp instance;

	private final Context context;
	private final AppPreferences prefs;
	private final VKApiWrapper api;
	private final CacheDatabase database;
	private final UserCache userCache;
	private final FriendsModel friendsModel;
	private final InvitesModel invitesModel;
	private final DialogsStore dialogsStore;
	private final AvatarCache imageLoader;
	private final AudioPlayer audioPlayer;
	private final AttachmentLoader attachmentLoader;
	private final ContactIdMap contactMap;

	private volatile Long userId;
	private volatile User currentUser;
	private volatile ContactPhotos currentUserPhotos;
	/** Set right after a login, so the first screen can show the contacts. */
	private volatile boolean loggedIn;

	private MessengerApp(Context context) {
		this.context = context;
		prefs = new AppPreferences(context);
		// The credentials are set later, from the stored session or by the login.
		api = new VKApiWrapper(prefs.getApiUrl());
		database = new CacheDatabase(context);
		userCache = new UserCache();
		friendsModel = new FriendsModel(userCache);
		invitesModel = new InvitesModel(userCache);
		dialogsStore = new DialogsStore();

		Resources res = context.getResources();
		ContactPhotos placeholder = new ContactPhotos(
				BitmapFactory.decodeResource(res, R.drawable.contact_nophoto_small),
				BitmapFactory.decodeResource(res, R.drawable.contact_nophoto),
				BitmapFactory.decodeResource(res, R.drawable.contact_nophoto_medium));
		// A directory of its own, since clearCache deletes every file in it.
		File avatarDir = new File(context.getCacheDir(), "avatars");
		avatarDir.mkdirs();
		imageLoader = new AvatarCache(avatarDir, placeholder, userCache);
		imageLoader.start();

		audioPlayer = new AudioPlayer(context);
		attachmentLoader = new AttachmentLoader();
		contactMap = new ContactIdMap();
	}

	/**
	 * May be null before getOrCreate and after resetInstance.
	 */
	public static MessengerApp getInstance() {
		return instance;
	}

	public static synchronized MessengerApp getOrCreate(Context context) {
		if (instance == null) {
			instance = new MessengerApp(context.getApplicationContext());
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * Stops the avatar thread and the player and empties the models; called when the service
	 * ends.
	 */
	public void shutdown() {
		imageLoader.interrupt();
		audioPlayer.release();
		friendsModel.clear();
		dialogsStore.clear();
		invitesModel.clear();
		userCache.clear();
		contactMap.clear();
		database.close();
	}

	public Context getContext() {
		return context;
	}

	public AppPreferences getPrefs() {
		return prefs;
	}

	public VKApiWrapper getApi() {
		return api;
	}

	public CacheDatabase getDatabase() {
		return database;
	}

	public UserCache getUserCache() {
		return userCache;
	}

	public FriendsModel getFriendsModel() {
		return friendsModel;
	}

	public InvitesModel getInvitesModel() {
		return invitesModel;
	}

	public DialogsStore getDialogsStore() {
		return dialogsStore;
	}

	public AvatarCache getImageLoader() {
		return imageLoader;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public AttachmentLoader getAttachmentLoader() {
		return attachmentLoader;
	}

	public ContactIdMap getContactMap() {
		return contactMap;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public void setCurrentUserPhotos(ContactPhotos photos) {
		this.currentUserPhotos = photos;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
