/*
 * Steps from first toward last by step, returning one boxed int per next call, and relies on last
 * being reachable exactly from first, as IntProgression ensures; removal is not supported.
 */
package app.intrange;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
	
	public final int step;
	public final int last;
	public boolean hasNextValue;
	public int nextValue;
	
	public IntProgressionIterator(int first, int last, int step) {
		this.step = step;
		this.last = last;
		boolean isEmpty;
		if (step > 0) {
			isEmpty = first > last;
		} else {
			isEmpty = first < last;
		}
		
		this.hasNextValue = !isEmpty;
		// An empty sequence parks nextValue on last, so a stray nextInt finds value equal to last
		// with hasNextValue false and throws NoSuchElementException.
		this.nextValue = isEmpty ? last : first;
	}
	
	@Override
	public final Object next() {
		return this.nextInt();
	}
	
	@Override
	public final boolean hasNext() {
		return this.hasNextValue;
	}
	
	public final Object nextInt() {
		int value = this.nextValue;
		// Reaching last returns it and ends iteration; e.g. 0 to 9 by 3 yields 0, 3, 6, 9.
		if (value == this.last) {
			if (!this.hasNextValue) {
				throw new NoSuchElementException();
			}

			this.hasNextValue = false;
		} else {
			this.nextValue = value + this.step;
		}

		return value;
	}
	
	public final void throwUnsupported() {
		throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	}
	
	@Override
	public final void remove() {
		throwUnsupported();
		throw null;
	}
}
