/*
 * Holds a fixed-length array of nullable Component values that together form one key, with
 * positional accessors, array-based equality and hashing, and an ordering. compareTo puts longer
 * keys first, then compares position by position, with null sorting before non-null.
 * replaceWithGrouped changes the key in place, so a key passed through a grouping step is altered
 * for every holder.
 */
package com.brivavel.analytics.model;

import java.util.Arrays;
import java.util.Collection;

public class KeyBase {
	/**
	 * One slot per dimension; any slot may be null, and the length is fixed once built.
	 */
	protected Component[] components;

	/**
	 * Stores the given array itself without copying, so later writes by the caller show through
	 * this key.
	 */
	protected KeyBase(Component[] c) {
		this.components = c;
	}

	public KeyBase(Collection<Component<?, ?>> comps) {
		this.components = comps.toArray(new Component[comps.size()]);
	}

	public KeyBase(int numDims) {
		this.components = new Component[numDims];
	}

	public String bucketId(int i) {
		return components[i] == null ? null : components[i].getBucketId();
	}

	@SuppressWarnings("unchecked")
	public byte[] bytes(int dimIndex) {
		// TODO fix unchecked warning
		Component<? extends Component, ? extends Comparable> e = (Component<? extends Component, ? extends Comparable>) comp(dimIndex);
		if (e == null)
			return null;
		else
			return e.getCompBytes();
	}
	/**
	 * Shallow copy: replacing a slot in the result leaves the key alone, but the Component objects
	 * are shared.
	 */
	public Component<?,?> [] comps() {
		return components.clone();
	}

	public Component<?,?> comp(int i) {
		return components[i];
	}

	public Component<?,?> compLast() {
		return components[components.length - 1];
	}

	@SuppressWarnings("unchecked")
	public int compareTo(KeyBase other) {
		// A null argument counts as greater, so a real key sorts before null.
		if (other == null)
			return -1;
		// sorts longer keys first
		int cmp = other.components.length - components.length;
		if (cmp != 0)
			return cmp;

		for (int i = 0; i < components.length; i++) {
			Comparable e1 = components[i];
			Comparable e2 = other.components[i];
			// Example: [null] against [5] returns -1 and [5] against [null] returns 1, so nulls
			// come first at each position.
			if (e2 == null) {
				if (e1 == null)
					continue;
				return 1;
			} else {
				if (e1 == null)
					return -1;
				cmp = e1.compareTo(e2);
				if (cmp != 0)
					return cmp;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KeyBase other = (KeyBase) obj;
		if (!Arrays.equals(components, other.components))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(components);
		return result;
	}

	/**
	 * group is indexed by position and must be no longer than the key. Null slots are skipped; a
	 * non-null slot gets its bucket id cleared, then is replaced by the group's result, which may
	 * itself be null.
	 */
	public void replaceWithGrouped(ModelGroup<Component>[] group) {
		for (int i = 0; i < group.length; i++) {
			if (components[i] != null) {
				components[i].setBucketId("");
				components[i] = group[i].apply(components[i]);
			}
		}
	}
    public void setComp(int index, Component<?,?> comp) { 
    	components[index]=comp;
    }
	public int size() {
		return components.length;
	}

	public String toString() {
		return Arrays.toString(components);
	}

	/**
	 * Unwraps the component's raw value, giving null for an empty slot.
	 */
	public Comparable<?> value(int i) {
		Component c = comp(i);
		return c == null ? null : (Comparable) c.value();
	}
}
