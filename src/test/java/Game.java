import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator's headless host, as a phone would run it, and reaches its
 * statics through the MIDlet's own class loader.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final List<String> requests = new ArrayList<>();
	static ClassLoader loader;

	/** Starts a new game with an empty record store, and waits for the sound prompt. */
	static void start() throws Exception {
		delete(new File("target/home/.microemulator"));
		restart();
	}

	static void delete(File f) {
		File[] inside = f.listFiles();
		for(int i = 0; inside != null && i < inside.length; i++) {
			delete(inside[i]);
		}
		f.delete();
	}

	/** Starts the game again, as a phone does, keeping the record store of the last run. */
	static void restart() throws Exception {
		if(loader != null) {
			// The game ends itself, as its Exit item does, and waits for the emulator on its own
			// thread: a destroyApp from here raced that thread's notifyDestroyed.
			set("exitRequested", true);
			waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
					.anyMatch(e -> e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))), 5000);
		}
		Headless.main(new String[] { "--rms", "file", "--device", "game/device.xml", "-cp",
				new File("device").toURI().toString(), "AppHost", "--propertiesjad", "target/game.jad" });
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		loader = access.midlet.getClass().getClassLoader();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if(method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return false;
					}
					return method.invoke(emulator, args);
				}));
		waitFor(() -> i("screenId") == 0 && i("stateFrame") > 95, 30000);
	}

	/** Answers the sound prompt and goes from the title to the main menu. */
	static void toMenu() throws Exception {
		choose(0, 26, 5000);
		choose(0, 7, 5000);
	}

	/** From the main menu: New game, a difficulty (0 Easy, 1 Hard), and play once the level is loaded. */
	static void newGame(int difficulty) throws Exception {
		press(FIRE);
		choose(difficulty, 10, 20000);
	}

	/** Moves a menu's cursor down by some items, confirms, and waits for the screen that follows. */
	static void choose(int downs, int screen, long millis) throws Exception {
		for(int i = 0; i < downs; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(() -> i("screenId") == screen, millis);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses and releases a key a frame apart, as a thumb does, and waits until the game has read
	 * both (the emulator hands keys on from its own thread).
	 */
	static void press(int key) throws Exception {
		display().keyPressed(key);
		frames(1);
		display().keyReleased(key);
		frames(1);
		waitFor(() -> i("keyQueueHead") == i("keyQueueTail"), 3000);
		frames(1);
	}

	static void hold(int key, int frames) throws Exception {
		display().keyPressed(key);
		frames(frames);
		display().keyReleased(key);
		frames(2);
	}

	static void frames(int count) throws InterruptedException {
		Thread.sleep(count * 85L);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while(!condition.call()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on screen " + i("screenId"));
			}
			Thread.sleep(20);
		}
	}

	static Field field(Class<?> c, String name) throws Exception {
		for(; ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch(NoSuchFieldException e) {
				if(c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** A static of GameCanvas, or "Class.field". */
	static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = loader.loadClass(dot < 0 ? "GameCanvas" : name.substring(0, dot));
		return field(c, name.substring(dot + 1)).get(null);
	}

	static int i(String name) {
		try {
			return ((Number) get(name)).intValue();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = loader.loadClass(dot < 0 ? "GameCanvas" : name.substring(0, dot));
		field(c, name.substring(dot + 1)).set(null, value);
	}

	/** A field of an object of the game. */
	static Object of(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void put(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a static method of GameCanvas by name. */
	static Object call(String name, Object... args) throws Exception {
		for(Method m : loader.loadClass("GameCanvas").getDeclaredMethods()) {
			if(m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object hero() throws Exception {
		return get("hero");
	}

	/** The first live object of a type, or null. */
	static Object object(int type) throws Exception {
		Object[] pool = (Object[]) get("objectPool");
		int[] next = (int[]) get("nextActive");
		for(int idx = i("firstActive"); idx >= 0; idx = next[idx]) {
			if((Integer) of(pool[idx], "typeId") == type) {
				return pool[idx];
			}
		}
		return null;
	}

	/** Walks the hero into the first level's door and waits for the results. */
	static void finishFirstLevel() throws Exception {
		moveTo(hero(), 26 * 28 + 14, 2 * 28 + 24);
		waitFor(() -> i("screenId") == 19, 8000);
	}

	/** Puts the hero on an object. */
	static void touch(Object o) throws Exception {
		moveTo(hero(), (Integer) of(o, "posX") >> 8, (Integer) of(o, "posY") >> 8);
	}

	/** Puts an object at a level pixel (8.8 fixed point inside). */
	static void moveTo(Object o, int x, int y) throws Exception {
		put(o, "posX", x << 8);
		put(o, "posY", y << 8);
	}
}
