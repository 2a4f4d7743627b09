/*
 * Checks checktimediff at a 900-second limit: exactly 15 minutes passes, one second more fails,
 * and an empty last time fails.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PSInitTest {

	@Test
	public void checktimediffIsTrueWithinTheLimitOnly()
	{
		assertTrue(PSInit.checktimediff("2026-12-16 17:00:00", "2026-12-16 17:15:00", 900));
		assertFalse(PSInit.checktimediff("2026-12-16 17:00:00", "2026-12-16 17:15:01", 900));
		assertFalse(PSInit.checktimediff("", "2026-12-16 17:15:00", 900));
	}
}
