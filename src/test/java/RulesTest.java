/*
 * Checks object rules by calling the game's methods through reflection. The rules covered are tile
 * collision push-out, value keys that reach the stored record or the object's own values, what a
 * checkpoint keeps, spawn refusal, and a trigger's block. The game is set up once for the whole
 * class, so the tests share its state, and the test that creates objects releases them again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The object rules that play rests on, checked on the first level as loaded by the game. */
public class RulesTest {
	/**
	 * Runs once for the class; the game is left on the pause menu (screen 11), and the trigger
	 * test advances play itself with stepGame and runUntilIdle.
	 */
	@BeforeClass
	public static void play() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
	}

	/**
	 * Searches the class, then each superclass, for the first declared method with this name and
	 * argument count, with no check of parameter types. Overloads that share a count are picked in
	 * getDeclaredMethods order, which Java leaves unspecified.
	 */
	static Object invoke(Object target, String name, Object... args) throws Exception {
		for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for(Method m : c.getDeclaredMethods()) {
				if(m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Only the first four values are used, each narrowed to short; fewer than four throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static short[] rect(int... v) {
		return new short[] { (short) v[0], (short) v[1], (short) v[2], (short) v[3] };
	}

	/** Calls a static method of Sprite2 by name. */
	static Object sprite2(String name, Object... args) throws Exception {
		for(Method m : Game.loader.loadClass("Sprite2").getDeclaredMethods()) {
			if(m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object collide(short[] r) throws Exception {
		return sprite2("collide", null, r, true);
	}

	@Test
	public void wallsPushOutTheShortWayAndOpenFloorDoesNot() throws Exception {
		// 4 px into the left wall (column 0), over two of its tiles, and 2 px into the top wall.
		assertTrue((Boolean) collide(rect(24, 40, 40, 60)));
		// Column 0 spans x 0 to 27, so a left edge at 24 overlaps it by 4 px, giving a push of 4
		// << 8 = 1024 in 8.8 fixed point; y 40 to 60 crosses rows 1 and 2.
		assertEquals(4 << 8, Game.i("Sprite2.pushX"));
		assertEquals(0, Game.i("Sprite2.pushY"));
		assertTrue((Boolean) collide(rect(100, 26, 116, 40)));
		assertEquals(0, Game.i("Sprite2.pushX"));
		// Row 0 ends at y 28, so a top edge at 26 overlaps it by 2 px.
		assertEquals(2 << 8, Game.i("Sprite2.pushY"));
		assertFalse((Boolean) collide(rect(100, 100, 116, 120)));
		// Outside the map counts as wall.
		assertEquals(10, sprite2("tileAt", -1, 3));
	}

	@Test
	public void recordKeysReachTheStoredRecordAndOtherKeysTheValues() throws Exception {
		Object coin = Game.object(1);
		int record = (Integer) Game.of(coin, "spawnIndex");
		int at = ((short[]) Game.get("objectStateOffset"))[record];
		// Key 0x4005 writes word 5 of the stored record in objectData, while 0x2005 writes slot 5
		// of the object's own values array and leaves the record at 77.
		invoke(coin, "setValue", (short) 0x4005, 77);
		assertEquals(77, ((short[]) Game.get("objectData"))[at + 5]);
		assertEquals((short) 77, invoke(coin, "getValue", (short) 0x4005));
		invoke(coin, "setValue", (short) 0x2005, 33);
		assertEquals(33, ((short[]) Game.of(coin, "values"))[5]);
		assertEquals(77, ((short[]) Game.get("objectData"))[at + 5]);
	}

	@Test
	public void checkpointsKeepOnlyTheLastingFlagsAndRefuseGoneRecords() throws Exception {
		Object coin = Game.object(1);
		int record = (Integer) Game.of(coin, "spawnIndex");
		int at = ((short[]) Game.get("objectStateOffset"))[record];
		// Of these six bits, the saved record keeps only 0x08 and 0x01 (0x09), and the live object
		// loses 0x80000000 and 0x02.
		Game.put(coin, "flags", 0x80000000 | 0x40000000 | 0x100 | 0x08 | 0x02 | 0x01);
		// A live object without a record is saved with the rest and leaves no record behind.
		Object loose = sprite2("create", 8, 5, 8, 9, true);
		assertNotNull(loose);
		Game.call("saveCheckpoint");
		assertEquals(0x09, ((short[]) Game.get("savedObjectData"))[at + 1]);
		assertEquals(0, (Integer) Game.of(coin, "flags") & 0x80000002);
		Game.call("releaseObject", Game.of(coin, "poolIndex"));
		// The released record still has bit 0 set, so an unforced spawn returns null; with force
		// set to true it spawns anyway under the same spawnIndex.
		assertNull(Game.call("spawnObject", record, false));
		Object forced = Game.call("spawnObject", record, true);
		assertEquals(record, Game.of(forced, "spawnIndex"));
		Game.call("releaseObject", Game.of(forced, "poolIndex"));
		Game.call("releaseObject", Game.of(loose, "poolIndex"));
	}

	@Test
	public void triggerPlaysItsBlockToTheEnd() throws Exception {
		Object hero = Game.hero();
		Object trigger = Game.object(6);
		// x 256 lies inside column 9 (252 to 279) on row 7's centre line, which is where the
		// trigger stands.
		Game.moveTo(hero, 9 * 28 + 4, 7 * 28 + 14);
		Game.call("stepGame");
		assertEquals(0, Game.i("activeBlock"));
		assertEquals(trigger, Game.get("goalSprite"));
		Game.call("runUntilIdle");
		assertEquals(-1, Game.i("activeBlock"));
		assertNull(Game.get("messageText"));
		assertEquals(9 * 28 + 14 + 28, (Integer) Game.of(hero, "posX") >> 8);
		// Both bits 0x40000000 and 0x02000000 are set on the hero once the block ends.
		assertEquals(0x42000000, (Integer) Game.of(hero, "flags") & 0x42000000);
		assertEquals(1, (Integer) Game.of(trigger, "flags") & 1);
	}
}
