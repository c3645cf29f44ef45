package unnamed;

class RefreshRunnable implements Runnable {
    final MessengerCallback callback;

    RefreshRunnable(MessengerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs on the UI thread and only notifies analytics that friends changed.
        MessengerApp.getInstance().getAnalytics().applyPending();
    }
}
