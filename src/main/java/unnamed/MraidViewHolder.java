/*
 * Holds one MraidView reference fixed at construction and returns it unchanged from its getter.
 */
package unnamed;

import ru.melterel.plus1.sdk.MraidView;

class MraidViewHolder {

    private final MraidView mraidView;

    MraidViewHolder(MraidView mraidView) {
        this.mraidView = mraidView;
    }

    public MraidView getMraidView() {
        return mraidView;
    }

}
