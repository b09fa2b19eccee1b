/*
 * Checks that getByElementId maps each CountUpdate's element id back to that same constant, and
 * that it returns null for id 0.
 */
package lt.drabeto.flirtas;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConstTest {

	@Test
	public void countUpdateMappingsAreInverses() {
		for (Const.CountUpdate update : Const.CountUpdate.values()) {
			assertSame(update, Const.CountUpdate.getByElementId(update.getElementId()));
		}
		assertNull(Const.CountUpdate.getByElementId(0));
	}
}
