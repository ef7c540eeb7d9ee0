import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// The MIDlet started by MicroEmulator's Headless host in this JVM, on its 176 x 220 display.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MidletTest {
	private static P84Ever midlet;
	private static GameCanvas screen;

	@BeforeAll
	static void start() throws Exception {
		// The MIDlet runs in this JVM, so the reflection below reaches the same statics.
		Headless.main(new String[] { "--appclassloader", "system", "P84Ever" });
		midlet = (P84Ever) MIDletBridge.getCurrentMIDlet();
		screen = (GameCanvas) Guest.get("a_3");
	}

	// waits up to two seconds for [done]
	private static boolean within(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// 200 tries of 10 ms. The last call counts a condition met during the final sleep.
		for (int i = 0; i < 200 && !done.call(); i++)
			Thread.sleep(10);
		return done.call();
	}

	// calls the screen's handler [name] as the host does
	private static void on(String name, Integer... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		// Every handler called this way takes only ints.
		Arrays.fill(types, int.class);
		Method method = screen.getClass().getMethod(name, types);
		method.setAccessible(true);
		method.invoke(screen, (Object[]) args);
	}

	private static void press(int action) throws Exception {
		int key = screen.getKeyCode(action);
		on("keyPressed", key);
		on("keyReleased", key);
	}

	// pauses the frames, and waits for the one under way to end
	private static void pause() throws Exception {
		midlet.pauseApp();
		// Assumes a frame under way ends within 100 ms.
		Thread.sleep(100);
	}

	// runs [program] at $0300 on this thread, the frames paused
	private static void guest(int... program) throws Exception {
		Guest.load(0x300, program);
		Guest.run(0x300, 100);
	}

	// the colour that the host's display shows at [x], [y]
	private static int shown(int x, int y) throws Exception {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		Field context = display.getClass().getDeclaredField("context");
		context.setAccessible(true);
		int[] pixel = new int[1];
		((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage().getRGB(pixel, 0, 1, x, y, 1, 1);
		// Drops alpha, leaving 0xRRGGBB.
		return pixel[0] & 0xffffff;
	}

	@Test
	@Order(1)
	void startLoadsTheSnapshotAndShowsTheKeys() throws Exception {
		// Turned, the 220 rows cover 220 / 280 of the full scale 16, so 12.
		assertEquals(12, Guest.get("c_2"));
		assertEquals(true, Guest.get("d"));
		press(Canvas.GAME_A);
		// In the shown snapshot GAME_A types '0', read back with bit 7 set at the first text cell.
		assertTrue(within(() -> Guest.mem(0x400) == 0xb0));
		press(Canvas.GAME_C);
		assertTrue(within(() -> Guest.mem(0x401) == 0xb1));
		int[] frame = (int[]) Guest.get("a_9");
		int height = (Integer) Guest.get("f"), last = (Integer) Guest.get("e");
		boolean lit = false;
		for (int i = 0; i < 36; i++) // the first cell, turned: x runs down the buffer's rows
			lit |= (frame[i / 6 + height * (last - i % 6)] & 0xff00) != 0;
		assertTrue(lit);
		assertTrue(within(() -> { // the host shows it at the end of the frame: x runs up from 213, y right from 15
			boolean shown = false;
			for (int i = 0; i < 36; i++) {
				int green = shown(15 + i / 6, 213 - i % 6);
				// Counts only pure green, with red and blue both 0.
				shown |= green != 0 && (green & 0xff00ff) == 0;
			}
			return shown;
		}));
		// 127 is blue 0x7f with no red or green.
		assertEquals(127, shown(0, 0)); // the border
	}

	@Test
	@Order(2)
	void keyboardAndButtonsTurnWithTheScreen() throws Exception {
		// Each program ends with a JMP to its own address, so it spins there until its cycles run
		// out. This one spins at $0314.
		int[] read = { 0xad, 0x00, 0xc0, 0x85, 0x10, 0xad, 0x10, 0xc0, 0x85, 0x11, // $C000, $C010
				0xad, 0x00, 0xc0, 0x85, 0x12, 0xad, 0x61, 0xc0, 0x85, 0x13, 0x4c, 0x14, 0x03 }; // $C000, $C061
		// A running frame would take the pressed key before the program reads it.
		pause(); // no frame takes the keys
		int up = screen.getKeyCode(Canvas.UP);
		on("keyPressed", up);
		guest(read);
		assertEquals(0xcb, Guest.mem(0x10)); // turned: up is right, K
		assertEquals(0xcb, Guest.mem(0x11)); // still down
		// Reading $C010 cleared bit 7, so $C000 now gives 0x4b.
		assertEquals(0x4b, Guest.mem(0x12)); // strobe cleared
		on("keyReleased", up);
		guest(read);
		assertEquals(0x4b, Guest.mem(0x11));
		// Unturned, up gives 'I', 0xc9.
		Guest.set("d", false);
		on("keyPressed", up);
		guest(read);
		assertEquals(0xc9, Guest.mem(0x10));
		on("keyReleased", up);
		Guest.set("d", true);
		int fire = screen.getKeyCode(Canvas.FIRE);
		on("keyPressed", fire);
		guest(read);
		assertEquals(0xa0, Guest.mem(0x10));
		// $C061 reads 0xff only while fire is down.
		assertEquals(0xff, Guest.mem(0x13));
		on("keyReleased", fire);
		guest(read);
		assertEquals(0, Guest.mem(0x13));
		int[] games = { Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D };
		for (int i = 0; i < 4; i++) {
			press(games[i]);
			guest(read);
			// A, B, C and D give '0', '0', '1' and '2', with bit 7 set.
			assertEquals("0012".charAt(i) | 0x80, Guest.mem(0x10));
		}
		// Later tests expect frames running again.
		midlet.startApp();
	}

	@Test
	@Order(3)
	void guestSetsScaleAndTurnAndReadsTheVersion() throws Exception {
		pause();
		guest(0xa9, 0x10, 0x8d, 0xfd, 0xc1, 0xad, 0xfd, 0xc1, 0x85, 0x10, // scale 16; read it back
				0xa9, 0x00, 0x8d, 0xfe, 0xc1, 0xad, 0xfe, 0xc1, 0x85, 0x11, 0x4c, 0x14, 0x03); // unturn
		assertEquals(16, Guest.mem(0x10));
		assertEquals(0, Guest.mem(0x11));
		assertEquals(10, Guest.get("c_2")); // re-fit unturned: 176 / 280 of 16
		// version[1] is the LDA operand, the index written to $C1FF.
		int[] version = { 0xa9, 0x00, 0x8d, 0xff, 0xc1, 0xad, 0xff, 0xc1, 0x85, 0x12, 0x4c, 0x0a, 0x03 };
		int[][] picks = { { 0, 'M' }, { 6, 'E' }, { 100, 0 } }; // 'e' reads back upper case; past the end, 0
		for (int[] pick : picks) {
			version[1] = pick[0];
			guest(version);
			assertEquals(pick[1], Guest.mem(0x12));
		}
		// Turning again brings the fit back to 12.
		guest(0xa9, 0x01, 0x8d, 0xfe, 0xc1, 0x4c, 0x05, 0x03);
		assertEquals(12, Guest.get("c_2"));
		midlet.startApp();
	}

	@Test
	@Order(4)
	void paintAsksForTheWholeRedraw() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
		field.setAccessible(true);
		Image buffer = (Image) field.get(screen);
		assertTrue(within(() -> !(Boolean) Guest.get("c"))); // a redraw still under way would end after the mark and clear paint's request
		// A pixel drawn over the border shows whether the redraw repainted it.
		buffer.getGraphics().fillRect(0, 0, 1, 1);
		Method paint = screen.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		// The Graphics passed in is a throwaway 1 x 1 image.
		paint.invoke(screen, Image.createImage(1, 1).getGraphics());
		assertTrue((Boolean) Guest.get("c"));
		assertTrue(within(() -> !(Boolean) Guest.get("c")));
		int[] pixel = new int[1];
		buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(127, pixel[0] & 0xffffff);
		for (int i = 0; i < 30; i++, Thread.sleep(10)) // the redraw's own flushes ask for no more
			assertFalse((Boolean) Guest.get("c"));
	}

	@Test
	@Order(5)
	void sizeChangedKeepsTheLargestSize() throws Exception {
		// Each dimension keeps its largest value: 400 wide from the second call, 300 high from the
		// first.
		on("sizeChanged", 100, 300);
		on("sizeChanged", 400, 10);
		assertEquals(400, Guest.get("a_8"));
		assertEquals(300, Guest.get("b_2"));
	}

	@Test
	@Order(6)
	void pauseResumeAndDestroy() throws Exception {
		pause();
		int cycles = (Integer) Guest.get("y");
		Thread.sleep(200);
		// While paused, y must not move.
		assertEquals(cycles, Guest.get("y"));
		midlet.startApp();
		assertTrue(within(() -> !Guest.get("y").equals(cycles)));
		Field field = P84Ever.class.getDeclaredField("a_7");
		field.setAccessible(true);
		Thread frames = (Thread) field.get(midlet);
		midlet.destroyApp(true);
		// destroyApp must end the frame thread before it returns.
		assertFalse(frames.isAlive());
		assertNull(Guest.get("b_5"));
	}
}
