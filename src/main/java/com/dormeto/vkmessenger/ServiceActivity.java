/*
 * Gives subclass activities a channel for replies from VKService. onCreate builds the dialog
 * controllers and wraps the subclass's Handler in a Messenger, and registerCallback sends that
 * Messenger to the service as an ADD_CALLBACK request so replies reach the handler. Registration
 * is not automatic: a subclass calls registerCallback before its request. onDestroy sends
 * REMOVE_CALLBACK, and onPause closes any open dialog.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.dormeto.vkmessenger.service.VKService;

import unnamed.AlertDialogController;
import unnamed.MessengerApp;
import unnamed.ActionType;
import unnamed.ProgressDialogController;

/**
 * Base class for activities that need to use background service API.
 */
public abstract class ServiceActivity extends Activity {

    protected Handler handler;
    protected Messenger messenger;

    public AlertDialogController alertController;
    public ProgressDialogController progressController;

    /**
     * Creates activity-specific service response handler.
     *
     * @return activity-specific service response handler.
     */
    protected abstract Handler createHandler();

    /**
     * The Messenger is rebuilt along with the handler, so the service's replies go to the handler
     * just set.
     */
    protected void setHandler(Handler h) {
        handler = h;
        messenger = new Messenger(h);
    }

    /**
     * Notify the service where to send the messages.
     */
    public void registerCallback() {
        // Skipped when no MessengerApp instance exists; the same check guards unregisterCallback.
        if(MessengerApp.getInstance() != null) {
            Intent i = VKService.newIntent(this, ActionType.ADD_CALLBACK);
            i.putExtra("extra_callback", messenger);
            startService(i);
        }
    }

    /**
     * Notify the service to stop sending messages to this activity.
     */
    public void unregisterCallback() {
        if(MessengerApp.getInstance() != null) {
            Intent i = VKService.newIntent(this, ActionType.REMOVE_CALLBACK);
            i.putExtra("extra_callback", messenger);
            startService(i);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        alertController = new AlertDialogController(this);
        progressController = new ProgressDialogController(this);
        setHandler(createHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is removed before the controllers are destroyed, sending the same Messenger
        // object built in setHandler.
        unregisterCallback();
        alertController.destroy();
        progressController.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        alertController.dismissDialog();
        progressController.dismissProgress();
    }
}
