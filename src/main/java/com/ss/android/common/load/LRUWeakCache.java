/*
 * Caches values behind soft references, with a HashMap from key to node and a doubly linked list
 * of those nodes between two fixed sentinel nodes, where nodes near mHead are the most recently
 * used and nodes near mTail the least. put adds a new node at the front or moves an existing one
 * there, and enqueue then evicts from the tail once the map grows past capacity. get moves a hit
 * to the front, and drops an entry whose value the garbage collector has cleared. shrink trims
 * from the tail, and the class has no synchronization.
 */
package com.ss.android.common.load;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * implement a LRUCache like method, this not thread safe
 */
public class LRUWeakCache<K, V> implements ICache<K, V> {
	public static final int DEFAULT_CAPACITY = 16;
	class Node {
		K key;
		SoftReference<V> ref;
		Node next;
		Node prev;
	}
	private HashMap<K, Node> mMap;
	private final int mCapacity;
	private final Node mHead;
	private final Node mTail;

	public LRUWeakCache(int capacity) {
		mMap = new HashMap<K, LRUWeakCache<K,V>.Node>();
		// A capacity of 0 or 1 is rejected, so at least two entries can always be held.
		if(capacity <= 1) throw  new IllegalArgumentException("capacity must be great than one");
		mCapacity = capacity;
		mHead = new Node();
		mTail = new Node();
		mHead.next = mTail;
		mTail.prev = mHead;
	}

	public LRUWeakCache() {
		this(DEFAULT_CAPACITY);
	}

	private void detach(Node n) {
		n.prev.next = n.next;
		n.next.prev = n.prev;
		n.next = null;
		n.prev = null;
	}

	private void attach(Node head, Node n) {
		n.prev = head;
		n.next = head.next;
		n.next.prev = n;
		head.next = n;
	}

	private void enqueue(Node n) {
		attach(mHead, n);
		// The new key is already in mMap, so the size includes it; with capacity 16 the 17th
		// distinct key evicts exactly one tail node.
		if (mMap.size() > mCapacity && mTail.prev != mHead) {
			mMap.remove(mTail.prev.key);
			detach(mTail.prev);
		}
	}

	@Override
	public V get(K key) {
		V result = null;
		Node n = mMap.get(key);
		if (n == null) {
			// nothing, need load
		} else {
			result = n.ref.get();
			// A cleared soft reference counts as a miss: the node leaves both the map and the
			// list, and null is returned.
			if (result == null) {
				// gc reclaim it;
				mMap.remove(key);
				if (n.prev != null && n.next != null) {
					detach(n);
				}
			} else {
				// The mHead check skips relinking when the node is already first.
				if (n.prev != null && n.next != null && n.prev != mHead) {
					detach(n);
					attach(mHead, n);
				}
			}
		}
		return result;
	}
	@Override
	public void put(K key, V value){
		if (key == null || value == null) {
			return;
		}
		Node n = mMap.get(key);
		if (n != null) {
			V oldValue = n.ref.get();
			// Compared by identity: putting the same object again keeps its existing
			// SoftReference.
			if (oldValue != value) {
				n.ref = new SoftReference<V>(value);
			}
			n.key = key;
			if (n.prev != null && n.next != null && n.prev != mHead) {
				detach(n);
				attach(mHead, n);
			}
		} else {
			n = new Node();
			n.key = key;
			n.ref = new SoftReference<V>(value);
			mMap.put(key, n);
			enqueue(n);
		}
	}
	@Override
	public void putWeak(K key, V value) {
		put(key, value);
	}
	@Override
	public void clear() {
		mMap.clear();
		mHead.next = mTail;
		mTail.prev = mHead;
	}
	
	@Override
	public void release() {
	}

	public void shrink (int targetSize) {
		if (targetSize <= 0) {
			mMap.clear();
			mHead.next = mTail;
			mTail.prev = mHead;
		} else {
			// Removes least recently used nodes until at most targetSize remain; for example, size
			// 10 with target 4 removes six nodes.
			while (mMap.size() > targetSize && mTail.prev != mHead) {
				mMap.remove(mTail.prev.key);
				detach(mTail.prev);
			}
		}
	}

}
