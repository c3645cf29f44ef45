package unnamed;

class RefreshRunnable implements Runnable {
    final MessengerCallback callback;

    RefreshRunnable(MessengerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs on the UI thread and only notifies the dialogs store that friends changed.
        MessengerApp.getInstance().getDialogsStore().applyPending();
    }
}
