package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.ContactsListView;

public class ContactsKeyListener implements View.OnKeyListener {

    final ContactsListView listView;
    final Context context;

    public ContactsKeyListener(ContactsListView listView, Context context) {
        this.listView = listView;
        this.context = context;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Enter toggles the soft keyboard once, on key down, and both its events are consumed, so
        // the field never receives it. All other keys return false and pass on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
            ret = true;
        }
        return ret;
    }
}
