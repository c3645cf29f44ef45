package unnamed;

class RefreshRunnable implements Runnable {
    final MessengerCallback callback;

    RefreshRunnable(MessengerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs on the UI thread and only applies the dialogs store's pending updates.
        MessengerApp.getInstance().getDialogsStore().applyPending();
    }
}
