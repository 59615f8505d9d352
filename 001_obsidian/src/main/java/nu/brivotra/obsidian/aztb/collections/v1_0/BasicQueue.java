package nu.brivotra.obsidian.aztb.collections.v1_0;

// a basic queue interface
public interface BasicQueue<E>
{
	// adds a single item onto the queue
	public boolean add(E e);
	// returns the top item of the queue and does not remove it
	public E peek();
	// returns the top item of the queue and removes it
	public E poll();
	// removes the top item of the queue
	public void thrash();
	// clears all items from the queue
	public void clear();
	// gets the size of the queue
	public int size();
	// says if the queue is empty
	public boolean isEmpty();
	}
