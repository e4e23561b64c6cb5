/*
 * Lets the values of a SparseArray be walked with for-each by visiting indexes 0 to size()-1,
 * which follows ascending key order.
 */
package lu.aldeza.common.utils;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A SparseArray whose values can be walked with a for-each loop, in key order.
 */
public class IterableSparseArray<T> extends SparseArray<T> implements Iterable<T> {

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // size() is read on every call, so the iterator follows the array's current size
                // rather than its size when the iterator was made.
                return index < size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return valueAt(index++);
            }
        };
    }
}
