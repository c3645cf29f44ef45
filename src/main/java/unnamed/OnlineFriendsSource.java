/*
 * Points the adapter at the online-only list: items, row count and header flags come from the
 * model's online structures, and filters search that list.
 */
package unnamed;

public class OnlineFriendsSource extends FriendsSource{
    public OnlineFriendsSource(FriendsModel model) {
       super(model);
    }

    @Override
    public Object getItem(int position) {
        return model.getOnlineFriend(position);
    }

    @Override
    public boolean isOnlineOnly() {
        return true;
    }

    @Override
    public int getCount() {
        return model.getOnlineListCount();
    }

    @Override
    public boolean isBeforeHeader(int position) {
        return model.isOnlineBeforeHeader(position);
    }

}
