/*
 * Orders Long values from largest to smallest; compare casts both arguments to Long.
 */
package unnamed;

import java.util.Comparator;

public class SectionIdComparator implements Comparator {
    public int compareDescending(Long o1, Long o2) {
        // compare(-65L, -66L) is negative, so -65 (header 'A') sorts before -66 ('B').
        return o2.compareTo(o1);
    }

    @Override
    public int compare(Object object, Object object1) {
        return compareDescending((Long) object, (Long) object1);
    }
}
