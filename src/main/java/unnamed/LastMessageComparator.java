package unnamed;

import java.util.Comparator;

/**
 * Orders dialogs newest first by the time of their last message, then by message id, so
 * placeholders without a message go last.
 */
public class LastMessageComparator implements Comparator<Chat> {
	final DialogsStore store;

	public LastMessageComparator(DialogsStore store) {
		this.store = store;
	}

	@Override
	public int compare(Chat lhs, Chat rhs) {
		Conversation left = lhs.getLastMessage();
		Conversation right = rhs.getLastMessage();
		if (left.timestamp != right.timestamp) {
			return left.timestamp > right.timestamp ? -1 : 1;
		}
		if (left.messageId != right.messageId) {
			return left.messageId > right.messageId ? -1 : 1;
		}
		return 0;
	}
}
