package unnamed;

final class NullValue {
	NullValue() {
	}

	// Equal only to null and to itself.
	public final boolean equals(Object obj) {
		if (obj == null || obj == this) {
			return true;
		} else {
			return false;
		}
	}

	public final String toString() {
		return "null";
	}
}
