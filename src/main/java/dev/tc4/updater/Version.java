/*
 * Parses release numbers of the form w.x.y or w.x.y.z and orders them numerically; exactly three
 * parts mark a stable release.
 */
package dev.tc4.updater;

import java.math.BigInteger;
import java.util.List;

public record Version(List<BigInteger> parts) implements Comparable<Version> {
	public static Version parse(String value) {
		if (value == null || !value.matches("(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)(?:\\.[1-9][0-9]*)?")) throw new IllegalArgumentException("Invalid release version: " + value);
		// An optional fourth component must be positive; no component may
		// carry a leading zero.
		return new Version(java.util.Arrays.stream(value.split("\\.")).map(BigInteger::new).toList());
	}
	public boolean stable() { return parts.size() == 3; }
	@Override public int compareTo(Version other) {
		// Missing parts count as zero, so 1.2.3 sorts below 1.2.3.1. A parsed fourth part is never
		// zero, so compareTo returns 0 only for equal part lists.
		for (int i = 0; i < 4; i++) {
			BigInteger left = i < parts.size() ? parts.get(i) : BigInteger.ZERO, right = i < other.parts.size() ? other.parts.get(i) : BigInteger.ZERO;
			int compared = left.compareTo(right); if (compared != 0) return compared;
		}
		return 0;
	}
}
