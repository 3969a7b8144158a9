/*
 * Compares two values where null is allowed: two nulls are equal.
 */
package com.mivorio.dev24957.app175583;

final class EqualsHelper {
	private EqualsHelper() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
