/*
 * Static helpers that make common list operations tolerant of null or short lists. Most lookups
 * return null or a given default instead of throwing, and several catch and drop exceptions. The
 * set-like operations build new lists, while addAll, clear, remove, moveAfter and sortStringList
 * change the list passed in. Neighbour lookups and the element move find items by equals and take
 * the first match.
 */
package valnovex.phototracker.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtils {

    /**
     * Private constructor: the class holds only static methods and is not instantiated.
     */
    private ListUtils() { }

    /**
     * Appends into dest and returns that same list. A null dest gives null, and a null src leaves
     * dest unchanged.
     */
    public static <T> List<T> addAll(@NonNull final List<T> dest, @Nullable final List<T> src) {
        if(Utils.isNull(dest)) {
            return null;
        }
        if(Utils.isNull(src)) {
            return dest;
        }
        dest.addAll(src);
        return dest;
    }

    public static <T> void clear(@NonNull final List<T> list){
        if(ListUtils.isEmpty(list)) {
            return;
        }
        list.clear();
    }

    /**
     * Builds a new list with all of list01 followed by all of list02, keeping duplicates; neither
     * input is changed.
     */
    public static <T> List<T> concat(@NonNull final List<T> list01, @NonNull final List<T> list02) {
        final List<T> result = new ArrayList<>();
        result.addAll(list01);
        result.addAll(list02);
        return result;
    }

    public static <U> List<U> convertSetToList(final Set<U> set) {
        return new ArrayList<>(set);
    }

    /**
     * Returns a list of size null entries; a size of zero or less gives an empty list.
     */
    public static <T> List createNullObjectList(final int size) {
        final List empty = new ArrayList();
        for (int i = 0; i < size; i++) {
            empty.add(null);
        }
        return empty;
    }

    public static <T> List createObjectList(final T... objects) {
        ArrayList<T> list = new ArrayList<>();
        Collections.addAll(list, objects);
        return list;
    }

    public static <T> ArrayList createSingeObjectArrayList(final T object) {
        ArrayList<T> singlePointList = new ArrayList<>();
        singlePointList.add(object);
        return singlePointList;
    }

    public static <T> List createSingeObjectList(final T object) {
        return createSingeObjectArrayList(object);
    }

    /**
     * Returns null for a null list or for an index outside 0..size-1, so a null result does not
     * tell an out-of-range index from a stored null element.
     */
    public static <T> T getByIndex(@NonNull final List<T> list, final int index) {
        if(Utils.isNull(list)) {
            return null;
        }
        T result = null;
        try {
            if((index >= 0) && (index < list.size())) {
                result = list.get(index);
            }
        }catch(Exception ignore) {}
        return result;
    }

    public static <T> T getFirst(@NonNull final List<T> list) {
        return getFirst(list, null);
    }

    /**
     * The default is used for a null or empty list, but if the lookup throws, null is returned
     * rather than the default.
     */
    public static <T> T getFirst(@NonNull final List<T> list, @Nullable final T defaultValue) {
        T result;
        try {
            result = (ListUtils.isEmpty(list)) || (list.size() < 1) ? defaultValue : list.get(0);
        }catch(final Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the position of the first element equal to object, or -1 when none matches or the
     * list is null.
     */
    public static <T> int getIndex(@NonNull final List<T> list, @NonNull final T object) {
        if(Utils.isNull(list)) {
            return -1;
        }
        int result = -1;
        int index = -1;
        for(T t: list) {
            index++;
            if(t.equals(object)) {
                result = index;
                break;
            }
        }
        return result;
    }

    public static <T> T getLast(@NonNull final List<T> list) {
        return getLast(list, null);
    }

    /**
     * Mirror of getFirst for the element at size-1, with the same default and exception handling.
     */
    public static <T> T getLast(@NonNull final List<T> list, @Nullable final T defaultValue) {
        T result;
        try {
            result = (ListUtils.isEmpty(list)) || (list.size() < 1) ? defaultValue : list.get(list.size() - 1);
        }catch(final Exception e) {
            result = null;
        }
        return result;
    }

    public static <T> T getNext(@NonNull final List<T> list, @NonNull final T object) {
        return getNextItem(list, object, 1);
    }

    /**
     * Steps position places from object and clamps at the ends. For [A, B, C], getNext(B) is C and
     * getNext(C) stays C because index 3 is out of range. getPrev(A) stays A, and an object not in
     * the list gives A in either direction. An empty or null list gives null.
     */
    private static <T> T getNextItem(@NonNull final List<T> list, @NonNull final T object, int position) {
        T result;
        try {
            if (ListUtils.isEmpty(list) || (list.size() < 1)) {
                return null;
            }
            int index = getIndex(list, object);
            if((index < 0) || (index >= list.size())) {
                return list.get(0);
            }
            int indexNext = index + position;
            if((indexNext < 0) || (indexNext >= list.size())) {
                return list.get(position > 0 ? list.size() - 1 : 0);
            }
            result = list.get(indexNext);
        }catch(final Exception e) {
            result = null;
        }
        return result;
    }

    public static <T> T getPrev(@NonNull final List<T> list, @NonNull final T object) {
        return getNextItem(list, object, -1);
    }

    public static <T> T getPrevLast(@NonNull final List<T> list) {
        return getPrevLast(list, null);
    }

    /**
     * Returns the element at size-2, or the default when there are fewer than two; for [A, B, C]
     * it gives B.
     */
    public static <T> T getPrevLast(@NonNull final List<T> list, @Nullable final T defaultValue) {
        T result;
        try {
            result = (ListUtils.isEmpty(list)) || (list.size() < 2) ? defaultValue : list.get(list.size() - 2);
        }catch(final Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Reverses a new copy; the given list keeps its order.
     */
    public static <T> List<T> getReversedCopy(@NonNull final List<T> list) {
        final List<T> cloneList = new ArrayList<>(list);
        Collections.reverse(cloneList);
        return cloneList;
    }

    /**
     * Keeps src's order and its duplicates: src [1, 2, 2, 3] with dst [2, 3] gives [2, 2, 3]. Each
     * contains call scans dst, so the cost grows with the product of the two sizes.
     */
    public static <T> List<T> intersection(@NonNull final List<T> src, @NonNull final List<T> dst) {
        final List<T> list = new ArrayList<>();

        for (T t : src) {
            if(dst.contains(t)) {
                list.add(t);
            }

        }
        return list;
    }

    public static <T> boolean isEmpty(@NonNull final List<T> list) {
        return Utils.isNull(list) || list.isEmpty();
    }

    /**
     * Two nulls count as equal, while one null or a size difference makes the lists unequal.
     * Otherwise elements are compared pairwise with equals, and null matches only null.
     */
    public static <T> boolean isEquals(@NonNull final List<T> list01, @NonNull final List<T> list02) {
        if(Utils.isNull(list01) && Utils.isNull(list02)) {
            return true;
        }
        if((Utils.isNull(list01) && !Utils.isNull(list02)) || (!Utils.isNull(list01) && Utils.isNull(list02)) || (!Utils.isNull(list01) && !Utils.isNull(list02) && (list01.size() != list02.size()))) {
            return false;
        }
        int index = 0;
        for(T t: list01) {
            if(t == null ? list02.get(index) != null : !t.equals(list02.get(index))) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * A null list or a null object gives false; otherwise the result is true when an element
     * equals object.
     */
    public static <T> boolean isExists(@NonNull final List<T> list, @NonNull final Object object) {
        if(Utils.isNull(list)) {
            return false;
        }
        if(Utils.isNull(object)) {
            return false;
        }
        for(T item: list) {
            if(item.equals(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the element given as after so that it sits right behind object. Nothing happens when
     * any argument is null, when the two are equal, or when either is missing from the list.
     */
    public static <T> void moveAfter(@NonNull final List<T> list, @NonNull final T after, @NonNull final T object) {
        if(Utils.isNullVarArgs(list, after, object)) {
            return;
        }
        moveElementTo(list, after, object, Position.AFTER);
    }

    private static <T> void moveElementTo(@NonNull final List<T> list, @NonNull final T after, @NonNull final T object, final Position position) {
        if(after.equals(object)) {
            return;
        }
        int currentIndex = list.indexOf(after);
        int beforeIndex  = list.indexOf(object);
        if(currentIndex < 0) {
            return;
        }
        if(beforeIndex < 0) {
            return;
        }
        // Because after is typed T, this call resolves to remove(Object) and drops the first equal
        // element, even in a list of Integer.
        list.remove(after);
        // Removing an element ahead of object shifts object down by one. Moving A after C in [A,
        // B, C, D] removes A to give [B, C, D], lowers C's index from 2 to 1 and inserts at 2,
        // giving [B, C, A, D]. Moving D after B needs no shift and gives [A, B, D, C].
        if(currentIndex < beforeIndex) {
            beforeIndex--;
        }
        switch(position) {
            case BEFORE:
                list.add(beforeIndex, after);
                break;
            case AFTER:
                list.add(beforeIndex + 1, after);
                break;
        }
    }

    /**
     * Removes by index and reports success. A null or empty list gives false, and an out-of-range
     * index makes remove throw, which is caught and also gives false.
     */
    public static <T> boolean remove(@NonNull final List<T> list, final int index) {
        if(ListUtils.isEmpty(list)) {
            return false;
        }
        boolean result = false;
        try {
            list.remove(index);
            result = true;
        } catch(Exception ignore) {}
        return result;
    }

    public static <T> int size(@NonNull final List<T> list){
        if(Utils.isNull(list)) {
            return 0;
        }
        return list.size();
    }

    /**
     * Sorts in place; descending order comes from swapping the two arguments. A null on either
     * side compares as equal to anything, so nulls do not throw.
     */
    public static void sortStringList(@NonNull final List<String> list, final boolean ascending) {
        if(Utils.isNull(list)) {
            return;
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(final String s1, final String s2) {
                String firstNullable = ascending ? s1 : s2;
                String secondNullable = ascending ? s2 : s1;
                if(Utils.isNull(firstNullable) || Utils.isNull(secondNullable)) {
                    return 0;
                }
                return firstNullable.compareTo(secondNullable);
            }
        });
    }

    /**
     * Goes through a HashSet, so duplicates, including those within one list, are dropped and the
     * order of the result is not defined.
     */
    public static <T> List<T> union(@NonNull final List<T> list01, @NonNull final List<T> list02) {
        Set<T> set = new HashSet<>();

        set.addAll(list01);
        set.addAll(list02);

        return new ArrayList<>(set);
    }

    /**
     * Where moveElementTo inserts the moved element relative to the target.
     */
    enum Position {
        BEFORE, AFTER
    }

}
