/*
 * Linked queue in which producers on several threads can offer: each atomically swaps the tail to
 * its new node and then links the old tail to it. poll moves head to its successor without
 * compare-and-set, so it assumes one consuming thread. Head always points at a sentinel whose item
 * is null, the first element lives in head's next node, and isEmpty compares head with tail.
 */
package queue;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Lock-free queue for lock-free operations.
 */
public final class LockFreeQueue {
    private final AtomicReference<Node> tail = new AtomicReference<>();
    private final AtomicReference<Node> head = new AtomicReference<>();

    final Node getHead() {
        return this.head.get();
    }

    final Node getTail() {
        return this.tail.get();
    }

    final void setHead(Node newHead) {
        this.head.lazySet(newHead);
    }

    final Node swapTail(Node newTail) {
        return this.tail.getAndSet(newTail);
    }

    /**
     * Head and tail start on the same empty node, so the queue reports empty.
     */
    public LockFreeQueue() {
        Node emptyNode = new Node();
        setHead(emptyNode);
        swapTail(emptyNode);
    }

    final Node loadHead() {
        return this.head.get();
    }

    public final boolean offer(Object item) {
        if (item != null) {
            Node node = new Node(item);
            // Until setNext runs, the old tail has no link; poll spins over that gap.
            swapTail(node).setNext(node);
            return true;
        }
        // Null is refused because poll returns null to mean empty.
        throw new NullPointerException("Null is not a valid element");
    }

    public final boolean isEmpty() {
        return loadHead() == getTail();
    }

    public final void drain() {
        while (poll() != null && !isEmpty()) {
        }
    }

    public final Object poll() {
        Node currentHead = getHead();
        Node headNext = currentHead.getNext();
        if (headNext != null) {
            // Clearing the item stops the node that becomes the new sentinel from keeping the
            // element alive.
            Object item = headNext.consume();
            setHead(headNext);
            return item;
        } else if (currentHead == getTail()) {
            return null;
        } else {
            // a producer has swapped the tail but not yet linked the node
            do {
                headNext = currentHead.getNext();
            } while (headNext == null);
            Object item2 = headNext.consume();
            setHead(headNext);
            return item2;
        }
    }

    static final class Node extends AtomicReference<Node> {
        private Object item;

        public final Node getNext() {
            return get();
        }

        public final void setNext(Node newNext) {
            lazySet(newNext);
        }

        public final Object getItem() {
            return this.item;
        }

        public final void setItem(Object value) {
            this.item = value;
        }

        public final Object consume() {
            Object consumed = getItem();
            setItem(null);
            return consumed;
        }

        Node(Object item2) {
            setItem(item2);
        }

        Node() {
            this(null);
        }
    }
}
