/*
 * One row of the contacts list: a header, a letter separator or a device contact, optionally
 * linked to a user id and user name. The constructor and setUserName split names into lowercase
 * first and remaining words, and matches tests a search prefix against them and the phone.
 * dividerHidden is set by the adapter on the last row of a letter group.
 */
package unnamed;

import android.graphics.Bitmap;

public class ContactListItem {
	private boolean dividerHidden;
	public Long userId;
	public final Bitmap largePhoto;
	public final Bitmap smallPhoto;
	public final Character initial;
	public final String phone;
	public final String firstWord;
	public final String restWords;
	public String userRestWords;
	public String userFirstWord;
	public String userName;
	public final String displayName;
	public final ContactEntryKind type;

	/**
	 * The name must be non-empty, because its first character, uppercased, becomes the initial
	 * that groups rows under separators.
	 */
	ContactListItem(ContactEntryKind type, String name, String phone,
					Bitmap smallPhoto, Bitmap largePhoto, String userName, Long userId) {
		super();
		this.type = type;
		this.displayName = name;
		// Splits at the first space, or at the first semicolon if there is no space. "Ann Lee"
		// gives "ann" and "lee". With no separator after index 0, the whole name stays in
		// firstWord, lowercased; a separator row keeps its capital letter, so no search matches it.
		int wordSeparator = name.indexOf(" ");
		if (wordSeparator == -1)
			wordSeparator = name.indexOf(";");
		if (wordSeparator > 0) {
			this.firstWord = name.substring(0, wordSeparator).toLowerCase();
			this.restWords = name.substring(wordSeparator + 1, name.length()).toLowerCase();
		} else {
			this.firstWord = type == ContactEntryKind.SEPARATOR ? name : name.toLowerCase();
			this.restWords = null;
		}
		this.phone = phone;
		this.initial = name.toUpperCase().charAt(0);
		this.smallPhoto = smallPhoto;
		this.largePhoto = largePhoto;
		this.setUserName(userName);
		this.userId = userId;
	}
	
	/**
	 * Splits the linked user name only at a space, unlike the contact name. Passing null clears
	 * both user words, as unlinking does.
	 */
	public void setUserName(String name) {
		this.userName = name;
		if (name != null) {
			int wordSeparator = name.indexOf(" ");
			if (wordSeparator > 0) {
				this.userFirstWord = name.substring(0, wordSeparator).toLowerCase();
				this.userRestWords = name.substring(wordSeparator + 1, name.length()).toLowerCase();
			} else {
				this.userFirstWord = name.toLowerCase();
				this.userRestWords = null;
			}
		} else {
			this.userFirstWord = null;
			this.userRestWords = null;
		}
	}

	public void setDividerHidden(boolean dividerHidden) {
		this.dividerHidden = dividerHidden;
	}

	public boolean isDividerHidden() {
		return this.dividerHidden;
	}

	/**
	 * The prefix is expected in lowercase. Each word field matches by prefix only: for "Mary Ann
	 * Lee" restWords is "ann lee", so "ann" matches but "lee" does not. The phone matches
	 * anywhere, so "555" finds "+1 555 0100".
	 */
	public boolean matches(String prefix) {
		return (this.firstWord != null && firstWord.startsWith(prefix))
				|| (this.restWords != null && restWords.startsWith(prefix))
				|| (this.userFirstWord != null && userFirstWord.startsWith(prefix))
				|| (this.userRestWords != null && userRestWords.startsWith(prefix))
				|| (this.phone != null && phone.contains(prefix));
	}
}
