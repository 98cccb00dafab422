/*
 * Polls a condition every 20 ms for up to 20 seconds. Each round drains the Robolectric main
 * looper, so results posted from background threads reach the views. The test fails on timeout or
 * interrupt.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition set by a background thread holds. */
final class Wait {
	private Wait() {
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
