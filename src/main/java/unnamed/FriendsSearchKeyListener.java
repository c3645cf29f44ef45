package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.FriendsListView;

public class FriendsSearchKeyListener implements View.OnKeyListener {

    final FriendsListView view;
    final Context context;

    public FriendsSearchKeyListener(FriendsListView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Enter toggles the soft keyboard once, on key down, and both its events are consumed, so
        // the field never sees it. Other keys return false and pass on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
            ret = true;
        }
        return ret;
    }
}
