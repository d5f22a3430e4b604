/*
 * An IntProgression with equality and hashing based on its two bounds, where isEmpty tests first >
 * last.
 */
package app.intrange;

public final class IntRange extends IntProgression {
	
	public IntRange(int start, int endInclusive, int step) {
		super(start, endInclusive, step);
	}
	
	@Override
	public final boolean equals(Object other) {
		if (other instanceof IntRange) {
			// Two empty ranges are equal whatever their bounds; otherwise first and last must
			// match, and step is not compared.
			if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
				IntRange otherRange = (IntRange)other;
				if (this.first != otherRange.first) {
					return false;
				}

				if (this.last != otherRange.last) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		// All empty ranges hash to -1, consistent with equals treating them as equal.
		return this.isEmpty() ? -1 : this.first * 31 + this.last;
	}
	
	public final boolean isEmpty() {
		return this.first > this.last;
	}
	
	@Override
	public final String toString() {
		return this.first + ".." + this.last;
	}
	
	static {
		new IntRange(1, 0, 1);
	}
}
