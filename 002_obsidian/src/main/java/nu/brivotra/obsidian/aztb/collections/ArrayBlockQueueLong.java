/*
 * Holds longs in first-in, first-out order in a ring buffer: head indexes the oldest element and
 * size counts the live ones, so the next free slot is (head + size) modulo the array length. When
 * the array is full, add copies the elements in order into one of twice the length before storing.
 * peek and poll return null on an empty queue.
 */
package nu.brivotra.obsidian.aztb.collections;

/**
 * First-in, first-out queue of longs in a circular array that grows without bound.
 */
public class ArrayBlockQueueLong implements BasicQueue<Long> {

    private long[] elements;
    private int head;
    private int size;

    public ArrayBlockQueueLong(int initialCapacity) {
        // A capacity of zero or less is raised to 1 so that doubling always makes the array
        // larger.
        elements = new long[Math.max(1, initialCapacity)];
    }

    @Override
    public boolean add(Long element) {
        if (size == elements.length) {
            long[] grown = new long[elements.length * 2];
            for (int i = 0; i < size; i++) {
                // Unrolls the ring in order: with length 4 and head 2, old slots 2, 3, 0, 1 land
                // in 0 to 3, which is why head can be reset to 0.
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = element;
        size++;
        return true;
    }

    @Override
    public Long peek() {
        if (size == 0) {
            return null;
        }
        return elements[head];
    }

    @Override
    public Long poll() {
        Long element = peek();
        thrash();
        return element;
    }

    /**
     * Removes the oldest element.
     */
    @Override
    public void thrash() {
        if (size > 0) {
            head = (head + 1) % elements.length;
            size--;
        }
    }

    @Override
    public void clear() {
        // Stale values stay in the array but are unreachable, because only slots from head up to
        // size are ever read.
        head = 0;
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

}
