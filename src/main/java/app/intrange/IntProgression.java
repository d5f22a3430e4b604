/*
 * Describes an arithmetic int sequence by first, last and a nonzero step; the constructor moves
 * the given end back to the last term the step actually reaches, and iterator hands these three
 * values to an IntProgressionIterator, which stops when it lands on last exactly.
 */
package app.intrange;

import java.util.Iterator;

public abstract class IntProgression implements Iterable {
	
	public final int first;
	public final int last;
	public final int step;
	
	/**
	 * @exception IllegalArgumentException if step is equal to 0.
	 */
	public IntProgression(int start, int endInclusive, int step) {
		if (step == 0) {
			throw new IllegalArgumentException("Step must be non-zero.");
		} else if (step == Integer.MIN_VALUE) {
			// Refused because the descending branch negates the step, and -Integer.MIN_VALUE
			// overflows.
			throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
		}
		this.first = start;
		// the last element actually reached when stepping from start
		int end = endInclusive;
		// Both remainders are forced into 0..step-1 so negative operands work; e.g. 0 to 10 by 3
		// gives remainder 1 and last 9, while 1 to 10 by 3 keeps 10.
		if (step > 0) {
			if (start < end) {
				int rem = end % step;
				if (rem < 0) {
					rem = rem + step;
				}
				int rem2 = start % step;
				if (rem2 < 0) {
					rem2 = rem2 + step;
				}
				int remainder = (rem - rem2) % step;
				if (remainder < 0) {
					remainder = (remainder + step);
				}
				end = end - remainder;
			}
		} else {
			if (!(step < 0)) {
				throw new IllegalArgumentException("Step is zero.");
			}
			// Mirror case: 10 down to 0 by -3 gives remainder 1, so last becomes 1 (10, 7, 4, 1);
			// an empty range in either direction keeps its end as given.
			if (start > end) {
				int step2 = -step;
				int rem = start % step2;
				if (rem < 0) {
					rem = rem + step2;
				}
				int rem2 = end % step2;
				if (rem2 < 0) {
					rem2 = rem2 + step2;
				}
				int remainder = (rem - rem2) % step2;
				if (remainder < 0) {
					remainder = (remainder + step2);
				}
				end = end + remainder;
			}
		}

		this.last = end;
		this.step = step;
	}
	
	@Override
	public final Iterator iterator() {
		int step = this.step;
		int first = this.first;
		int last = this.last;
		IntProgressionIterator iterator = new IntProgressionIterator(first, last, step);
		return iterator;
	}
}
