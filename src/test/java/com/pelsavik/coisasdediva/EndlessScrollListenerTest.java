/*
 * Drives EndlessScrollListener with a threshold of 2 and counts finish calls through an anonymous
 * subclass. The onScroll arguments are the first visible item, the visible count and the total.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndlessScrollListenerTest {

	private int finished;

	private final EndlessScrollListener listener = new EndlessScrollListener(2) {
		@Override
		public void finish() {
			finished++;
		}
	};

	@Test
	public void finishIsCalledOncePerNewEndWithinTheThreshold() {
		// With a total of 12 and only items 0 to 2 visible, nine items remain below, more than the
		// threshold, so nothing fires.
		listener.onScroll(null, 0, 3, 12);
		assertEquals(0, finished);
		// Two scrolls near the end of the same total of 12 give one call, and a new total of 22
		// counts as a new end.
		listener.onScroll(null, 7, 3, 12);
		listener.onScroll(null, 9, 3, 12);
		assertEquals(1, finished);
		listener.onScroll(null, 19, 3, 22);
		assertEquals(2, finished);

		// Resetting the remembered total makes the old end count again.
		listener.setPreviousTotal(0);
		listener.onScroll(null, 9, 3, 12);
		assertEquals(3, finished);
	}
}
