package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.LoginActivity;

public class LoginKeyListener implements View.OnKeyListener {

    final LoginActivity activity;

    public LoginKeyListener(LoginActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Enter toggles the soft keyboard once, on key down, and both its events are consumed, so
        // the field never sees it. Other keys pass on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                ((InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
            ret = true;
        }
        return ret;
    }
}
