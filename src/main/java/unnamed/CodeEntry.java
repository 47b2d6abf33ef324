/*
 * Turns a stream of key codes into six-digit combos and checks them against a fixed list.
 * startSession must run first: it clears the history and opens a 50-second window, outside which
 * recordCode rejects input and matchCombo returns -1. recordCode maps ten key codes to digits 0–9
 * and stores them in a six-slot ring buffer, which matchCombo reads oldest first.
 */
package unnamed;

public final class CodeEntry {
	private static int[] recentCodes = new int[6];
	private static long lastInputTime;
	private static long sessionStart;
	private static int historyIndex;
	private static final int[] targetCodes = new int[]{191900, 282837, 373746, 464655, 513795, 646473, 737382, 828291};

	public static void startSession() {
		resetHistory();
		sessionStart = System.currentTimeMillis();
	}

	private static boolean isSessionAlive() {
		return System.currentTimeMillis() - sessionStart < 50000L;
	}

	private static void resetHistory() {
		historyIndex = 0;

		for (int i = 0; i < recentCodes.length; ++i) {
			recentCodes[i] = 0;
		}

	}

	public static boolean recordCode(int keyCode) {
		int value;
		switch (keyCode) {
		case 128:
			value = 0;
			break;
		case 256:
			value = 1;
			break;
		case 512:
			value = 2;
			break;
		case 1024:
			value = 3;
			break;
		case 2048:
			value = 4;
			break;
		case 16:
			value = 5;
			break;
		case 4096:
			value = 6;
			break;
		case 8192:
			value = 7;
			break;
		case 16384:
			value = 8;
			break;
		case 32768:
			value = 9;
			break;
		default:
			value = -1;
		}

		if (!isSessionAlive()) {
			return false;
		} else if (value < 0) {
			return false;
		} else {
			// More than ten seconds since the last accepted key drops the partial combo before
			// this digit is stored.
			if (System.currentTimeMillis() - lastInputTime > 10000L) {
				resetHistory();
			}

			recentCodes[historyIndex] = value;
			historyIndex = (historyIndex + 1) % recentCodes.length;
			lastInputTime = System.currentTimeMillis();
			return true;
		}
	}

	public static int matchCombo() {
		if (!isSessionAlive()) {
			return -1;
		} else {
			int entered = 0;

			// After digits 1 to 6 the index has wrapped to 0 and entered is 123456; unfilled slots
			// act as leading zeros.
			for (int i = 0; i < recentCodes.length; ++i) {
				entered *= 10;
				entered += recentCodes[(historyIndex + i) % recentCodes.length];
			}

			for (int i = 0; i < targetCodes.length; ++i) {
				if (entered == targetCodes[i]) {
					resetHistory();
					return i;
				}
			}

			return -1;
		}
	}
}
