/*
 * Opens the chat screen for a tapped dialogs-list entry, passing the entry's user id and chat id
 * as intent extras.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.DialogsList;

public class DialogsItemClickListener implements AdapterView.OnItemClickListener {

    final DialogsList list;

    public DialogsItemClickListener(DialogsList list) {
        this.list = list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object entry = list.getItemAtPosition(position);
        Long uid = null;
        Long chatId = null;
        // A null entry opens nothing.
        if (entry == null)
            return;
        // A Chat supplies its user id as the uid extra and its chat id as the chat id. Other
        // entry types are ignored.
        if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            uid = chat.getUserId();
            chatId = chat.getChatId();
        } else if (entry instanceof Conversation) {
            Conversation convo = (Conversation) entry;
            uid = convo.userId;
            chatId = convo.chatId;
        } else
            return;
        // The Long values go in through the Serializable overload of putExtra, so a null id is
        // stored as a null extra instead of failing to unbox.
        Intent i = new Intent(list.getContext(), ChatActivity.class);
        i.putExtra("extraUid", uid);
        i.putExtra("extraChatId", chatId);
        list.getContext().startActivity(i);
    }
}
