/**
 * First-in, first-out queue of objects kept on a singly linked chain of nodes. enqueue links a
 * node at the tail and dequeue unlinks it from the head, returning null when the queue is empty.
 * The size count decides which links enqueue sets.
 */
public final class ObjectQueue {
	private Node head;
	private Node tail;
	private int size;

	public ObjectQueue() {
		head = null;
		tail = null;
		size = 0;
	}

	public final boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}

	public final void enqueue(Object value) {
		Node node = new Node(this);
		node.value = value;
		node.next = null;
		if (size == 0) {
			head = node;
		} else if (size == 1) {
			tail = node;
			head.next = tail;
		} else {
			tail.next = node;
			tail = node;
		}
		size++;
	}

	public final Object dequeue() {
		if (size == 0) {
			return null;
		}
		Object value = head.value;
		head = head.next;
		size--;
		return value;
	}
}
