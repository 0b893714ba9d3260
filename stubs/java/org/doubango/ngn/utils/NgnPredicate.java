// Stand-in for the doubango NGN predicate: a test that filters observable lists.
package org.doubango.ngn.utils;

public interface NgnPredicate<T> {

	boolean apply(T item);
}
