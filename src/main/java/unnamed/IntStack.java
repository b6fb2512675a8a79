package unnamed;

/**
 * A growable stack of ints; values[0..size-1] hold the entries, the last one on top.
 */
public final class IntStack {

    public int[] values;
    public int size;

    public IntStack(int capacity) {
        values = new int[capacity];
    }

    public void push(int value) {
        if (size == values.length) {
            int[] grown = new int[size * 2 + 1];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public void clear() {
        size = 0;
    }

    public void truncate(int newSize) {
        if (newSize < size) {
            size = newSize;
        }
    }
}
