package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dormeto.vkmessenger.ChatActivity;

public class ChatInputWatcher implements TextWatcher {

    final ChatActivity activity;

    public ChatInputWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Stamps the last keystroke; TypingNotifyTimerTask tells the server while it is recent.
        // Clearing the field after a send is not typing.
        if (s.length() > 0)
            ChatActivity.getLastInputTime(activity).set(System.currentTimeMillis());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
