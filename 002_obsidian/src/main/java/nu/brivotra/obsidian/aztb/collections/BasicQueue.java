/*
 * Minimal queue contract: add elements, peek at or poll the head, clear, and report size.
 */
package nu.brivotra.obsidian.aztb.collections;

public interface BasicQueue<E> {

    public boolean add(E element);

    public E peek();

    public E poll();

    public void thrash();

    public void clear();

    public int size();

    public boolean isEmpty();

}
