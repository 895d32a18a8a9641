package unnamed;

import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the real MIDlet in MicroEmulator's Headless host and drives it on its event thread. */
public class Harness {
	public static GameMIDletDRV midlet;

	/** Starts the host once per test JVM and waits for the main menu. */
	public static GameMIDletDRV start() throws Exception {
		// midlet is static, so the host starts only once per JVM; a daemon thread lets the JVM
		// exit while the host still runs.
		if (midlet == null) {
			Thread host = new Thread(() -> org.microemu.app.Headless.main(
					new String[] { "--usesystemclassloader", GameMIDletDRV.class.getName() }));
			host.setDaemon(true);
			host.start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDletDRV, 10000);
			midlet = (GameMIDletDRV) MIDletBridge.getCurrentMIDlet();
			waitFor(() -> state() == 1 && current() == midlet.menuScreen, 15000);
		}
		return midlet;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			// The condition is checked first, so a condition that already holds passes even with a
			// timeout of 0.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs on the host's event thread and waits for it. */
	public static void onEventThread(Runnable task) throws Exception {
		// One-element arrays carry the result out of the lambda.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		GameMIDletDRV.display.callSerially(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				// Caught so that done is still set; the failure is rethrown on the test thread.
				failure[0] = t;
			}
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			while (!done[0]) {
				// The timeout only wakes the thread to check again; the loop waits until the task
				// has run.
				done.wait(10000);
			}
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Runs one of the MIDlet's private methods, as its start-up does, on the event thread. */
	public static void call(String name) throws Exception {
		Method method = GameMIDletDRV.class.getDeclaredMethod(name);
		method.setAccessible(true);
		onEventThread(() -> {
			try {
				method.invoke(midlet);
			} catch (Exception e) {
				// Reflection failures, including those from the invoked method, leave the event
				// thread as unchecked exceptions.
				throw new RuntimeException(e);
			}
		});
	}

	public static Displayable current() {
		return GameMIDletDRV.display.getCurrent();
	}

	public static void command(Command command) throws Exception {
		onEventThread(() -> midlet.commandAction(command, current()));
	}

	/** Presses and releases a key on the display, by key code or (negative) game action. */
	public static void key(int code) throws Exception {
		// the code pressed is released: the press may put a screen that is not a Canvas in front
		int keyCode = press(code);
		onEventThread(() -> display().keyReleased(keyCode));
	}

	/** Presses a key and returns the key code it resolved to. */
	public static int press(int code) throws Exception {
		int[] keyCode = new int[1];
		onEventThread(() -> display().keyPressed(keyCode[0] = keyCode(code)));
		return keyCode[0];
	}

	private static int keyCode(int code) {
		// A negative code is a game action, resolved by the current screen, which must then be a
		// Canvas.
		return code < 0 ? ((Canvas) current()).getKeyCode(-code) : code;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Chooses the menu entry with this label and presses OK. */
	public static void choose(String label) throws Exception {
		MenuScreen menu = midlet.menuScreen;
		// At most 20 DOWN presses; if the label is still not selected, the assert fails.
		for (int i = 0; i < 20 && !menu.getSelectedText().equals(label); i++) {
			key(-Canvas.DOWN);
		}
		assertTrue(label, menu.getSelectedText().equals(label));
		command(midlet.okCommand);
	}

	/** Back to the main menu from wherever a test left the MIDlet. */
	public static void toMenu() throws Exception {
		start();
		onEventThread(() -> {
			if (midlet.gameView != null) {
				midlet.gameView.stop();
			}
			// Resets only the first six options; option 6, the unlock flag, keeps its value.
			System.arraycopy(new boolean[] { true, true, true, false, true, false }, 0, midlet.optionValues, 0, 6);
			midlet.transitionTo(1);
		});
		waitFor(() -> current() == midlet.menuScreen, 5000);
	}

	/** From the main menu: a Driving Games style through the Quick Guide to its briefing. */
	public static MissionGame startDrivingGame(String style) throws Exception {
		toMenu();
		choose("Driving Games");
		choose(style);
		return throughQuickGuide();
	}

	public static MissionGame throughQuickGuide() throws Exception {
		waitFor(() -> state() == 22, 5000);
		command(midlet.okCommand);
		waitFor(() -> state() == 44 && midlet.gameWorld.state == 3, 5000);
		return midlet.gameWorld;
	}

	/** OK on the briefing: the mission plays. */
	public static MissionGame play() throws Exception {
		key(-Canvas.FIRE);
		waitFor(() -> state() == 24 && midlet.gameWorld.state == 2, 5000);
		return midlet.gameWorld;
	}

	/** Plays, then stops the loop so that a test ticks the world itself. */
	public static MissionGame frozen(String style) throws Exception {
		startDrivingGame(style);
		MissionGame game = play();
		onEventThread(() -> midlet.gameView.pause());
		Thread.sleep(100);
		return game;
	}

	/** Ticks the world n times on the event thread with these keys held. */
	public static void ticks(int n, int held) throws Exception {
		MissionGame game = midlet.gameWorld;
		onEventThread(() -> {
			// Stops early once the mission leaves state 2, so ticks after its end are skipped.
			for (int i = 0; i < n && game.state == 2; i++) {
				game.inputHeld = held;
				// Each tick sees the keys as both held and newly pressed; held is cleared after
				// the loop.
				game.inputPressed = held;
				game.tick();
			}
			game.inputHeld = 0;
		});
	}

	/** Moves car index n times at full speed, as its ticks would, into whatever is ahead. */
	public static void ram(int index, int n) throws Exception {
		MissionGame game = midlet.gameWorld;
		onEventThread(() -> {
			game.cars[index].speed = MissionGame.MAX_SPEED;
			for (int i = 0; i < n; i++) {
				game.moveCar(index);
			}
		});
	}

	/** Teleports a car to a tile's centre. */
	public static void placeAt(Car car, int col, int row, int heading) {
		// Writes the tile's world position into car.position itself; speed 0 leaves the car
		// standing.
		midlet.gameWorld.traffic.toWorld(new int[] { col, row }, car.position);
		car.turnTo(heading);
		car.speed = 0;
	}

	public static int state() throws Exception {
		return (Integer) get(midlet, "state");
	}

	private static boolean hasField(Class<?> type, String name) {
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static Object get(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		// Walks up to the superclass that declares the field, stopping below Object.
		while (type.getSuperclass() != Object.class && !hasField(type, name)) {
			type = type.getSuperclass();
		}
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
