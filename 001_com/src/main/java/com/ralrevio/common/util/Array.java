/*
 * An ArrayList whose reads by index return null instead of throwing when out of range, with reads
 * from either end and appending from an array.
 */
package com.ralrevio.common.util;

import java.util.ArrayList;

public class Array<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public Array(Array<T> other) {
		super(other);
	}
	
	public Array() {
		super();
	}
	
	public T getLast() {
		return getLast(0);
	}
	
	/**
	 * id counts back from the end: with size 3, id 0 reads index 2, id 2 reads index 0, and id 3
	 * gives null.
	 */
	public T getLast(int id) {
		int i = size();
		if (i > id) {
			return super.get(i - 1 - id);
		} else {
			return null;
		}
	}
	
	public T getFirst() {
		return (size() > 0) ? super.get(0) : null;
	}
	
	@Override
	public T get(int i) {
		if (i >= 0 && i < size()) {
			return super.get(i);
		} else {
			return null;
		}
	}
	
	public void addAll(T[] array) {
		for (T t : array) {
			add(t);
		}
	}
	
	public boolean hasElements() {
		return !isEmpty(); 
	}
	
	public boolean isNotEmpty() {
		return !isEmpty(); 
	}
	
}
