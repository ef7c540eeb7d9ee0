import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reaches P84Ever's private statics for the tests: the machine's state, its loader and its methods.
final class Guest {
	/**
	 * Reads a static field of P84Ever by name, past its private access; null stands for the
	 * missing instance.
	 */
	static Object get(String name) throws Exception {
		Field field = P84Ever.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field field = P84Ever.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// calls the method [name] whose parameters are the primitive types of [args]
	static Object call(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = (Class<?>) args[i].getClass().getField("TYPE").get(null);
		Method method = P84Ever.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	// a fresh machine on a [width] x [height] display: memory and A, X, Y, status cleared, S = $FF, data.bin's font
	static void boot(int width, int height) throws Exception {
		call("j");
		call("h");
		load(65536, 0, 0, 0, 0xff, 0);
		// readFully throws if data.bin is shorter, so the copy below never sees missing bytes.
		byte[] data = new byte[66312];
		new DataInputStream(P84Ever.class.getResourceAsStream("/data.bin")).readFully(data);
		set("a_6", java.util.Arrays.copyOfRange(data, 65544, 66312));
		set("a_8", width);
		set("b_2", height);
		call("a");
	}

	// places [bytes] at [addr] through the snapshot loader
	static void load(int addr, int... bytes) throws Exception {
		for (int i = 0; i < bytes.length; i++)
			call("b", addr + i, (byte) bytes[i]);
	}

	// runs the guest from [pc] for [cycles] cycles
	static void run(int pc, int cycles) throws Exception {
		// The loader keeps the low byte of each value, so 0x300 is stored as 0x00 then 0x03.
		load(65541, pc, pc >> 8);
		call("g", cycles);
	}

	static int mem(int addr) throws Exception {
		// Masked to 0..255, since Java bytes are signed.
		return ((byte[]) get("b_5"))[addr] & 0xff;
	}

	static int reg(String name) throws Exception {
		return ((Byte) get(name)) & 0xff;
	}

	// whether pixel [x],[y] of the unscaled, unturned frame buffer is lit
	static boolean lit(int x, int y) throws Exception {
		// 280 pixels to a row, unscaled.
		return ((int[]) get("a_9"))[x + y * 280] != 0;
	}
}
