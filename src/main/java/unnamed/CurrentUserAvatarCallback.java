/*
 * When notified, re-reads the avatar for the stored user's id from the image loader, with no
 * callback, and saves it as the current user's photos; the userId argument is not read.
 */
package unnamed;

class CurrentUserAvatarCallback implements AvatarCallback {
        final InitializerTask outer;
        final MessengerApp app ;
        final User user;

        CurrentUserAvatarCallback(InitializerTask outer, MessengerApp app, User user) {
            this.outer = outer;
            this.app = app;
            this.user = user;

        }

        @Override
        public void onAvatarReady(long userId) {
            this.app.setCurrentUserPhotos(this.app.getImageLoader().getAvatar(this.user.id, null));
        }
    }
