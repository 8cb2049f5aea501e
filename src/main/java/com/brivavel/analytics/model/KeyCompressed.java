/*
 * Key form that crushNulls fills by packing only the non-null components.
 */
package com.brivavel.analytics.model;

import java.util.Collection;

public class KeyCompressed extends KeyBase {
	public KeyCompressed(int size) {
		super(size);
	}

	public KeyCompressed(Collection<Component<?, ?>> comps) {
		super(comps);
	}

}
