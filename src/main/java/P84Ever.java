/*
 * Runs a 6502 machine inside a MIDlet. startApp loads three things from data.bin: a 64K memory
 * image, eight bytes of CPU and display-mode state, and a 768-byte font. It then starts a
 * low-priority thread whose run loop repeats three steps: execute about 33000 guest cycles with
 * g(int), copy the dirty rectangle of the frame buffer to the screen with d(), and sleep to keep
 * each pass near 33 ms. A guest write that lands in the active text or high-resolution page is
 * drawn at once into one shared static frame buffer, either one to one or area-averaged at a scale
 * in sixteenths, and optionally rotated for tall screens. Guest reads and writes in $C000-$C1FF
 * reach the keyboard latch, buttons, paddle timers, display switches and scale controls instead of
 * memory.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class P84Ever extends MIDlet implements Runnable {
	/**
	 * Last mapped key code; 0 means the pressed key has no mapping.
	 */
	private static byte a;
	private static Display a_2;
	private static GameScreen a_3;
	/**
	 * Pause flag: while set, run only sleeps.
	 */
	private static boolean a_4;
	/**
	 * Stop flag: ends run's loop for good.
	 */
	private static boolean b;
	private static Graphics a_5;
	/**
	 * Font rows, read as the last 768 bytes of data.bin and indexed by the character drawer.
	 */
	private static byte[] a_6;
	private Thread a_7 = null;
	/**
	 * Display width; it and the height below only ever grow.
	 */
	private static int a_8;
	private static int b_2;
	/**
	 * Redraw request: run clears the screen before its next pass when set.
	 */
	private static boolean c;
//	u_2 --> the frame is being flushed: a host that paints the canvas to flush it asks no whole redraw
	private static boolean u_2;

//	a_9 --> frame buffer (280 x 192 pixels at most)
	private static int[] a_9;

//	scale (7 - 16)
	private static int c_2;
//		scale = 16 --> factor = 1
//		scale =  8 --> factor = 2
//		scale =  7 --> factor = 2.28571428
	private static boolean d;

	/**
	 * Scaled frame width in pixels (d_2), d_2 - 1 (e) and scaled frame height (f).
	 */
	private static int d_2;
	private static int e;
	private static int f;

//	g,h --> top left corner of footprint (in display space)
	private static int g;
	private static int h;

	/**
	 * Coverage tables indexed by (x phase) + 16 * (y phase), each phase taken mod 16. b_3 holds
	 * the share a source pixel adds to its main target, c_3 the share to the target on the right,
	 * d_3 the share below, and e_2 the share below-right. All are green values pre-shifted into
	 * bits 8-15.
	 */
	private static int[] b_3;
	private static int[] c_3;
	private static int[] d_3;
	private static int[] e_2;
	/**
	 * Scaled mode, true whenever the scale is below 16.
	 */
	private static boolean e_3;
	/**
	 * True while no pixel has been marked since the last copy to the screen.
	 */
	private static boolean f_2;
	/**
	 * Dirty rectangle in frame coordinates: i..j is the x range and k..l the y range, both
	 * inclusive.
	 */
	private static int i;
	private static int j;
	private static int k;
	private static int l;
	/**
	 * Cycle count at the last paddle trigger ($C070).
	 */
	private static int m;
	/**
	 * Keyboard latch read at $C000; bit 7 marks a waiting key.
	 */
	private static byte b_4;
	/**
	 * Value returned by a $C010 read; a key release clears its bit 7.
	 */
	private static byte c_4;
	/**
	 * Button states read at $C061-$C063.
	 */
	private static boolean g_2;
	private static boolean h_2;
	private static boolean i_2;
	/**
	 * Paddle thresholds in cycles, each set to value * 11.
	 */
	private static int n;
	private static int o;
	private static int p;
	private static int q;
	/**
	 * Active text range [r, s) and high-resolution range [t, u); a range whose end is 0 draws
	 * nothing.
	 */
	private static int r;
	private static int s;
	private static int t;
	private static int u;
	/**
	 * Redraw scan positions within the text and high-resolution ranges, advanced by i().
	 */
	private static int v;
	private static int w;
	/**
	 * Display switches: j_2 text mode, k_2 full screen (false means mixed), l_2 page 1, m_2 low
	 * resolution.
	 */
	private static boolean j_2;
	private static boolean k_2;
	private static boolean l_2;
	private static boolean m_2;
	/**
	 * Byte latched by a $C1FF write and returned by a $C1FF read.
	 */
	private static byte d_4;
	/**
	 * 6502 registers: e_4 A, f_3 X, g_3 Y, h_3 stack pointer.
	 */
	private static byte e_4;
	private static byte f_3;
	private static byte g_3;
	private static byte h_3;
	/**
	 * Status flags, unpacked by e(byte): n_2 N, o_2 V, p_2 B, q_2 D, r_2 I, s_2 Z, t_2 C.
	 */
	private static boolean n_2;
	private static boolean o_2;
	private static boolean p_2;
	private static boolean q_2;
	private static boolean r_2;
	private static boolean s_2;
	private static boolean t_2;
	/**
	 * Program counter, kept within 0-0xffff.
	 */
	private static int x;
	/**
	 * Running cycle count. It is compared only through differences, so wrapping past the int range
	 * is harmless.
	 */
	private static int y;
	/**
	 * Guest memory, 64K.
	 */
	private static byte[] b_5;

//	z --> addressing mode of each 6502 opcode, a row of 16 a line:
//		i #imm, z zp, x zp+X, y zp+Y, a abs, X abs+X, Y abs+Y, p (zp+X), q (zp)+Y, r relative, . none
	private static final String z = ".p...zz..i...aa." + "rq...xx..Y...XX."
			+ "ap..zzz..i..aaa." + "rq...xx..Y...XX." + ".p...zz..i..aaa." + "rq...xx..Y...XX."
			+ ".p...zz..i..aaa." + "rq...xx..Y...XX." + ".p..zzz.....aaa." + "rq..xxy..Y...X.."
			+ "ipi.zzz..i..aaa." + "rq..xxy..Y..XXY." + "ip..zzz..i..aaa." + "rq...xx..Y...XX."
			+ "ip..zzz..i..aaa." + "rq...xx..Y...XX.";

//	z_2 --> base cycle count of each 6502 opcode (2 for the undocumented ones)
	private static final String z_2 = "7622235232222462" + "2522246224222472"
			+ "6622335242224462" + "2522246224222472" + "6622235232223462" + "2522246224222472"
			+ "6622235242225462" + "2522246224222472" + "2622333222224442" + "2622444225222522"
			+ "2622333222224442" + "2522444224224442" + "2622335222224462" + "2522246224222472"
			+ "2622335222224462" + "2522246224222472";

//	translate a pressed key into its key code
	private static void c(int keyCode) {
		// Every mapped code has bit 7 set, so a != 0 below also means a key is ready.
		a = 0;
		
		switch (a_3.getGameAction(keyCode)) {
			case Canvas.UP :
		        // When rotated, the arrows turn a quarter so they match the turned picture. For
		        // example, the device's LEFT sends the code an unrotated UP sends.
		        a = (byte) ((d) ? 0xcb : 0xc9);
				break;
			case Canvas.LEFT :
		        a = (byte) ((d) ? 0xc9 : 0xca);
				break;
			case Canvas.RIGHT :
		        a = (byte) ((d) ? 0xcd : 0xcb);
				break;
			case Canvas.DOWN :
		        a = (byte) ((d) ? 0xca : 0xcd);
				break;
			case Canvas.FIRE :
				a = (byte) 0xa0;
				// FIRE also holds button 0 ($C061) down until its release.
				g_2 = true;
				break;
			case Canvas.GAME_A :
		        a = (byte) 0xb0;
				break;
			case Canvas.GAME_B :
		        a = (byte) 0xb0;
				break;
			case Canvas.GAME_C :
		        a = (byte) 0xb1;
				break;
			case Canvas.GAME_D :
		        a = (byte) 0xb2;
				break;
		}
		if (a != 0) {
			// The latch and the $C010 return value take the same code; only a key release later
			// changes the $C010 copy.
			b_4 = a;
			c_4 = a;
		}
	}

//	clear the key strobe when a mapped key is released
	private static void d(int keyCode) {
		int released = 0;
		switch (a_3.getGameAction(keyCode)) {
			case Canvas.UP :
		        released = -1;
				break;
			case Canvas.LEFT :
		        released = -1;
				break;
			case Canvas.RIGHT :
		        released = -1;
				break;
			case Canvas.DOWN :
		        released = -1;
				break;
			case Canvas.FIRE :
				released = -1;
				g_2 = false;
				break;
			case Canvas.GAME_A :
		        released = -1;
				break;
			case Canvas.GAME_B :
		        released = -1;
				break;
			case Canvas.GAME_C :
		        released = -1;
				break;
			case Canvas.GAME_D :
		        released = -1;
				break;
		}
		if (released != 0) {
		    // Only the $C010 copy loses bit 7; the $C000 latch keeps the key until the guest reads
		    // $C010.
		    c_4 &= 0x7f;
		}
	}
	
	public final void destroyApp(boolean unconditional) {
		// control the program flow
		a_4 = true;
		// With b set, run leaves its loop, so the wait below ends.
		b = true;

		// wait for threads finish
		while (a_7.isAlive())
			Thread.yield();

		// release the handles to makes GC works
		a_7 = null;
		a_6 = null;
		a_3 = null;
		// Memory and frame buffers are dropped only after the thread has stopped, since the thread
		// uses them.
		k();
		c();
		System.gc();
	}

	public final void pauseApp() {
		a_4 = true;
	}

	public final void startApp() {
		b = false;
		// Stays paused through first-time setup; the last line of this method unpauses.
		a_4 = true;

		// perform initialisation on first startApp
		if (a_7 == null) {
			// The first pass of run clears the screen and marks the whole frame dirty.
			c = true;

			byte[] block = new byte[4096];
			a_6 = new byte[768];

			int bytesRead = 0;
			int pos = 0;

			j();
			h();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
			
			try {
				// Indices 0-65535 fill memory. Indices 65536-65543 set A, X, Y, SP, P, PC low, PC
				// high and the mode bits through b(int, byte). f and g run after every byte, so
				// the page ranges follow the mode bits once they load.
				for (int idx = 0; idx < 65544; idx++) {
					// A new block is read once the previous one is used up; read can return fewer
					// than 4096 bytes, so bytesRead marks where valid data ends.
					if (bytesRead == pos) {
						bytesRead = stream.read(block);
						pos = 0;
					}
					b(idx, block[pos++]);
					f();
					g();
				}
				for (int idx = 0; idx < 768; idx++) {
					if (bytesRead == pos) {
						bytesRead = stream.read(block);
						pos = 0;
					}
					a_6[idx] = block[pos++];
				}
			} catch (IOException ex) {
				System.err.print("Error reading ");
			}
			try {
				stream.close();
			} catch (IOException ex) {
			}

			// initialise the screen and graphic info
			a_8 = b_2 = 0;
			a_2 = Display.getDisplay(this);
			a_3 = new GameScreen(false);
			a_3.setFullScreenMode(true);
			a_2.setCurrent(a_3);
			try {
				// The short sleep lets the full-screen canvas settle before its size is read.
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
			if (a_8 < a_3.getWidth())
				a_8 = a_3.getWidth();
			if (b_2 < a_3.getHeight())
				b_2 = a_3.getHeight();
			// Draws go to the canvas's off-screen buffer and appear only on flushGraphics.
			a_5 = a_3.frameGraphics();

			// Frame buffers and the scale must exist before the thread can draw.
			a();

			// start thread
			a_7 = new Thread(this);
			a_7.setPriority(Thread.MIN_PRIORITY);
			a_7.start();
		}
		a_4 = false;
	}

	public final void run() {
		int elapsed = 0;
		int target = 0;
		long reported = System.currentTimeMillis();
		long now;
		int diff;
		// Each pass adds 33 ms to target and the measured time to elapsed; diff is how far the
		// emulation runs ahead of real time.
		while (!b) {
			if (a_4)
				try {
					Thread.sleep(100);
					continue;
				} catch (InterruptedException ex) {
					continue;
				}
			if (c) {
				e();
				c = false;
			}

			// 33000 cycles per pass of about 33 ms is roughly one guest cycle per microsecond.
			g(33000);
			d();

			now = System.currentTimeMillis();
			target += 33;
			elapsed = (int) (elapsed + (now - reported));
			reported = now;
			// If a pass took 80 ms, diff = -47 < -33, so target resets to elapsed - 16 and the
			// backlog is dropped instead of caught up.
			if ((diff = (target - elapsed)) < 0) {
				if (diff < -33)
					target = elapsed - 0x10;
				Thread.yield();
			} else {
				// A pass of 10 ms leaves diff = 23 > 16, so the thread sleeps 23 ms. Sleeps are
				// capped at 33 ms, and target is then resynchronised to elapsed.
				if (diff > 16) {
					if (diff > 33) {
						diff = 33;
						target = elapsed;
					}
					try {
						Thread.sleep(diff);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

//	ask [run] to clear the screen and redraw the whole frame
	private static void a_2(boolean redraw) {
		c = redraw;
	}

//	the display width
	private static int a_3() {
		return a_8;
	}

//	keep [width] as the display width
	private static void a_4(int width) {
		a_8 = width;
	}

//	the display height
	private static int b_2() {
		return b_2;
	}

//	keep [height] as the display height
	private static void b(int height) {
		b_2 = height;
	}

//	hand a pressed key to the keyboard
	private static void a_5(int keyCode) {
		c(keyCode);
	}

//	hand a released key to the keyboard
	private static void b_3(int keyCode) {
		d(keyCode);
	}

	private static final class GameScreen extends GameCanvas {
		/**
		 * Creates a new <code>GameCanvas</code>.
		 * 
		 * @param suppressKeyEvents if this parameter is <code>true</code>, the
		 *            system will not generate key events corresponding to game
		 *            actions
		 */
		GameScreen(boolean suppressKeyEvents) {
			super(suppressKeyEvents);
		}

		public final void paint(Graphics g) {
			super.paint(g);
			// A repaint outside d()'s own flush may have covered the frame, so a full redraw is
			// requested.
			if (!P84Ever.u_2)
				P84Ever.a_2(true);
		}

		public final Graphics frameGraphics() {
			return getGraphics();
		}

		public final void sizeChanged(int w, int h) {
			if (P84Ever.a_3() < w)
				P84Ever.a_4(w);
			if (P84Ever.b_2() < h)
				P84Ever.b(h);
		}

		public final void keyPressed(int keyCode) {
			P84Ever.a_5(keyCode);
		}

		public final void keyReleased(int keyCode) {
			P84Ever.b_3(keyCode);
		}
	}

//	draw on the screen at [x,y] a coloured pixel
	private static void a(int x, int y, int color) {
		a_5.setColor(color);
		a_5.drawLine(x, y, x, y);
	}
	
//	display a text character in the [x,y] char location
	private static void a(int x, int y, byte code) {
		int index;
		
		// Codes map onto 64 glyphs whatever their top bits. For example, 0x01, 0x41 and 0xC1 all
		// give index 33.
		if ((index = 0xff & code) < 32)
			index += 32;
		else if (index < 64)
			index -= 32;
		else if (index < 96)
			index -= 32;
		else if (index < 128)
			index -= 96;
		else if (index < 160)
			index -= 96;
		else
			index -= 160;
		
//		char font bytes start
		index *= 7;

		// Text cells are 8 pixel rows high and 7 pixels wide, so 40 x 24 cells fill 280 x 192.
		int px = y * 8;
		for (int row = 0; row < 8; row++) {
//			draw the scanned column
			byte bits = (byte) (a_6[index + row] >>> 1);
			if (row == 7)
				bits = 0;
			P84Ever.b(x, px + row, bits);
		}
		if (x >= 0)
			return;

//		if x is negative --> draw the character pixel by pixel from the right edge
		int base = x * 7;
		for (int row = 0; row < 8; row++) {
			byte bits = a_6[index + row];
			for (int col = 0; col < 7; col++) {
				P84Ever.a(279 - base - col, px + row, ((bits & 0x2) != 0) && row != 7);
				bits >>>= 1;
			}
		}
	}

	private static void a() {
		// 53760 = 280 * 192, the largest frame at scale 16.
		a_9 = new int[53760];
		b_3 = new int[0x100];
		c_3 = new int[0x100];
		d_3 = new int[0x100];
		e_2 = new int[0x100];
		a(true);
	}

//	modify [scale] based on how to fit the original display
	private static void a(boolean flip) {
		// A screen of at least 280 x 192 gets scale 16 without rotation, but only when flip is
		// set. Otherwise the scale is the largest number of sixteenths that fits both axes.
		if (a_8 > 0x117 && b_2 > 0xbf && flip) {
			c_2 = 0x10;
			d = false;
		} else {
			int sw = a_8;
			int sh = b_2;
			// flip chooses rotation for taller-than-wide screens; when it is false, the current
			// rotation is kept.
			if (flip)
				d = sh > sw;
			if (d) {
				int tmp = sh;
				sh = sw;
				sw = tmp;
				if (sw > 0x118)
					sw = 0x118;
				if (sh > 0xc0)
					sh = 0xc0;
			}
			
			// For a 176 x 208 screen, rotation swaps the axes to 208 x 176. Then sx = 3328 / 280 =
			// 11 and sy = 2816 / 192 = 14, so the scale is 11.
			int sx = (sw << 4) / 0x118;
			int sy = (sh << 4) / 0xc0;

			c_2 = (byte) ((sx < sy) ? sx : sy);
		}
		b();
	}

//	finally adjust the display dimensions
	private static void b() {
		int[] posX = new int[0x10];
		int[] match = new int[0x10];
		byte[] sizes = new byte[0x10];
		byte[] overflow = new byte[0x10];
		f_2 = true;
		if (c_2 > 0x10)
			c_2 = 0x10;
		if (c_2 < 0x7)
			c_2 = 0x7;
		// Frame size is the scaled size plus one spill pixel. A second spill pixel is added when
		// the last source pixel already reaches the final column: at scale 7, 1 + (1960 >> 4) =
		// 123 equals 1 + (1953 >> 4), so d_2 = 124.
		e_3 = c_2 != 0x10;
		if (e_3 == false) {
			d_2 = 0x118;
			f = 0xc0;
		} else {
			d_2 = 0x1 + ((0x118 * c_2) >>> 0x4);
			if (1 + (0x117 * c_2 >>> 0x4) == d_2)
				d_2++;
			f = 0x1 + ((0xc0 * c_2) >>> 0x4);
			if (1 + (0xbf * c_2 >>> 0x4) == f)
				f++;
		}
		// Rotated, the frame is centred across the screen, and its far end sits three quarters of
		// the slack down. Unrotated, it is centred across, with a quarter of the vertical slack
		// above.
		if (d) {
			h = a_8 - f >>> 1;
			g = (b_2 - 1) - (((b_2 - d_2) * 3) >>> 2);
		} else {
			g = a_8 - d_2 >>> 1;
			h = b_2 - f >>> 2;
		}
		e = d_2 - 1;
		byte remain = 0;
		int pos = 0;
		for (int idx = 0; idx < 0x10; idx++) {
			// remain tracks in sixteenths where the next source pixel starts inside its target. At
			// scale 11: phase 0 fills 11; phase 1 fills 5 and spills 6; phase 2 fills 10 and
			// spills 1.
			if (remain + c_2 < 0x10) {
				sizes[idx] = (byte) c_2;
				posX[idx] = pos;
				remain += c_2;
				overflow[idx] = 0;
				match[idx] = 0;
			} else {
				sizes[idx] = (byte) (0x10 - remain);
				posX[idx] = pos;
				pos++;
				remain = (byte) (remain + c_2 - 0x10);
				overflow[idx] = remain;
				match[idx] = pos;
			}
		}
		for (int idx = 0; idx < 0x10; idx++)
			for (int cp = 0; cp < 0x10; cp++) {
				// A covered area of a * b sixteenths squared becomes green a * b * 255 >> 8. A
				// full 16 * 16 gives 255, the same 0xff00 as an unscaled lit pixel; phase (1, 0)
				// at scale 11 gives 54.
				b_3[cp + (idx << 0x4)] = ((sizes[cp] * sizes[idx] * 0xff) >> 0x8) << 0x8;
				c_3[cp + (idx << 0x4)] = ((overflow[cp] * sizes[idx] * 0xff) >> 0x8) << 0x8;
				d_3[cp + (idx << 0x4)] = ((sizes[cp] * overflow[idx] * 0xff) >> 0x8) << 0x8;
				e_2[cp + (idx << 0x4)] = ((overflow[cp] * overflow[idx] * 0xff) >> 0x8) << 0x8;
			}
		// Clearing also removes the lit-source flags kept in bit 31.
		for (int idx = 0; idx < 53760; idx++)
			a_9[idx] = 0;
	}

	private static void c() {
		a_9 = null;
		b_3 = null;
		c_3 = null;
		d_3 = null;
		e_2 = null;
	}

//	promote the dirty frame pixels
	private static void d() {
		if (!f_2) {
			int dstX, dstY, dstW, dstH;
			Graphics graph;
			int[] buf;
			int offset, scanline;
			if (d) {
//				rotated: buffer rows become display columns
				dstX = h + k;
				dstY = g - j;
				dstW = l - k + 1;
				dstH = j - i + 1;
				graph = a_5;
				buf = a_9;
				// Rotated buffer rows run from x = e downward with stride f, so the rectangle's
				// top row in the buffer is e - j.
				offset = k + (e - j) * f;
				scanline = f;
			} else {
				dstX = g + i;
				dstY = h + k;
				dstW = j - i + 1;
				dstH = l - k + 1;
				graph = a_5;
				buf = a_9;
				offset = i + k * d_2;
				scanline = d_2;
			}
			// With processAlpha false, the top byte is ignored, so the lit flags in bit 31 never
			// show.
			graph.drawRGB(buf, offset, scanline, dstX, dstY, dstW, dstH, false);
			// u_2 stops the paint this flush may trigger from asking for a full redraw.
			u_2 = true;
			a_3.flushGraphics();
			u_2 = false;
			f_2 = true;
		}
	}

//	annotate on the rectangle tracker the [x,y] pixel
	private static void a(int x, int y) {
//		if frame is clean start a new dirty rectangle
		if (f_2) {
			f_2 = false;
			i = x;
			j = x;
			k = y;
			l = y;
			return;
		}
		if (x < i)
			i = x;
		else if (x > j)
			j = x;
		
		if (y < k)
			k = y;
		else if (y > l)
			l = y;
	}

    // Draws the 7 low bits of a byte as a horizontal run of pixels.
    private static void b(int col, int row, byte bits) {
        if (!e_3) {
            int sx;
            // Marking only the run's first pixel and widening j by 6 covers all 7 pixels, since
            // they share one row.
            a(sx = col * 7, row);
            if (sx + 6 > j) {
                j = sx + 6;
            }
            if (d) {
                // The first bit lands in buffer row 279 - sx (1152 = 6 * 192), and each later bit
                // moves one row up. x is therefore stored reversed, matching e = 279.
                int sy = row + (273 - sx) * 192;
                sy += 1152;
                for (int bit = 0; bit < 7; bit++) {
                    a_9[sy] = (bits & 1) == 0 ? 0 : 65280;
                    bits >>>= 1;
                    sy -= 192;
                }
            } else {
                int idx = sx + row * 280;
                for (int bit = 0; bit < 7; bit++) {
                    a_9[idx] = (bits & 1) == 0 ? 0 : 65280;
                    bits >>>= 1;
                    idx++;
                }
            }
        } else {
            // Scaled mode: the top bit of each source pixel marks whether it has been added in.
            int tx = 0;
            int sx;
            // idx addresses the source pixel, whose bit 31 says whether its coverage is already in
            // the sums. The same int's low bytes belong to a scaled target pixel.
            int idx = (sx = col * 7) + 280 * row;
            int sy = row * c_2 >>> 4;
            a(sx * c_2 >>> 4, sy);
            if (d) {
                for (int bit = 0; bit < 7; bit++) {
                    if ((bits & 1) != 0) {
                        // Adding only on an off-to-on change and subtracting only on on-to-off
                        // keeps each target equal to the sum over its lit sources, however often a
                        // byte is rewritten.
                        if ((a_9[idx] & 0x80000000) == 0) {
                            int tableIdx = (sx & 0xf) + ((row & 0xf) << 4);
                            tx = sx * c_2 >>> 4;
                            // At scale 11, source x = 1 has phase 1: 5/16 of its width goes to
                            // target x 0 and 6/16 to target x 1.
                            int p1 = sy + f * (e - tx);
                            a_9[p1] += b_3[tableIdx];
                            // Rotated, the next target x is one row back (p1 - f) and the next
                            // target y is the next element (p1 + 1).
                            a_9[p1 - f] += c_3[tableIdx];
                            a_9[++p1] += d_3[tableIdx];
                            a_9[p1 - f] += e_2[tableIdx];
                            a_9[idx] |= 0x80000000;
                        }
                    } else if ((a_9[idx] & 0x80000000) != 0) {
                        int tableIdx = (sx & 0xf) + ((row & 0xf) << 4);
                        tx = sx * c_2 >>> 4;
                        int p1 = sy + f * (e - tx);
                        a_9[p1] -= b_3[tableIdx];
                        a_9[p1 - f] -= c_3[tableIdx];
                        a_9[++p1] -= d_3[tableIdx];
                        a_9[p1 - f] -= e_2[tableIdx];
                        a_9[idx] &= 0x7fffffff;
                    }
                    bits >>>= 1;
                    sx++;
                    idx++;
                }
            } else {
                for (int bit = 0; bit < 7; bit++) {
                    if ((bits & 1) != 0) {
                        if ((a_9[idx] & 0x80000000) == 0) {
                            int tableIdx = (sx & 0xf) + ((row & 0xf) << 4);
                            int p1 = (tx = sx * c_2 >>> 4) + sy * d_2;
                            // Unrotated, the 2 x 2 block is p1, p1 + 1, then p1 + 1 + d_2 and p1 +
                            // d_2 on the next row.
                            a_9[p1] += b_3[tableIdx];
                            a_9[++p1] += c_3[tableIdx];
                            a_9[p1 + d_2] += e_2[tableIdx];
                            a_9[--p1 + d_2] += d_3[tableIdx];
                            a_9[idx] |= 0x80000000;
                        }
                    } else if ((a_9[idx] & 0x80000000) != 0) {
                        int tableIdx = (sx & 0xf) + ((row & 0xf) << 4);
                        int p1 = (tx = sx * c_2 >>> 4) + sy * d_2;
                        a_9[p1] -= b_3[tableIdx];
                        a_9[++p1] -= c_3[tableIdx];
                        a_9[p1 + d_2] -= e_2[tableIdx];
                        a_9[--p1 + d_2] -= d_3[tableIdx];
                        a_9[idx] &= 0x7fffffff;
                    }
                    bits >>>= 1;
                    sx++;
                    idx++;
                }
            }
            // The dirty rectangle grows by one pixel right and down to take in the spill into
            // neighbouring targets.
            tx++;
            a(tx, ++sy);
        }
    }

    private static void a(int col, int row, boolean set) {
        // Only a negative col passes. This variant flags sources with bit 7 and paints each
        // changed target straight to the screen, coloured by its new sum.
        if (col >= 0) {
            return;
        }
        int idx = col + 280 * row;
        if (set) {
            if ((a_9[idx] & 0x80) != 0) {
                return;
            }
            int tableIdx = (col & 0xf) + ((row & 0xf) << 4);
            int sx = col * c_2 >>> 4;
            int sy = row * c_2 >>> 4;
            int p1 = sx + d_2 * sy;
            a_9[p1] += b_3[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[++p1] += c_3[tableIdx];
            a(sx, sy, a_9[p1]);
            p1 += d_2;
            a_9[p1] += e_2[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[--p1] += d_3[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[idx] |= 0x80;
        } else {
            if ((a_9[idx] & 0x80) == 0) {
                return;
            }
            int tableIdx = (col & 0xf) + ((row & 0xf) << 4);
            int sx = col * c_2 >>> 4;
            int sy = row * c_2 >>> 4;
            int p1 = sx + d_2 * sy;
            a_9[p1] -= b_3[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[++p1] -= c_3[tableIdx];
            a(sx, sy, a_9[p1]);
            p1 += d_2;
            a_9[p1] -= e_2[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[--p1] -= d_3[tableIdx];
            a(sx, sy, a_9[p1]);
            a_9[idx] &= 0x7f;
        }
        a(col, row);
    }

    private static void e() {
        // Colour 127 is a pure blue fill. Marking two opposite corners makes the next d() copy the
        // whole frame over it.
        a_5.setColor(127);
        a_5.fillRect(0, 0, a_8, b_2);
        a(0, 0);
        a(d_2 - 1, f - 1);
        a_3.flushGraphics();
    }

    private static void a(byte value) {
        // At value 128, the threshold is 1408 cycles, so $C064 reads 0xFF for 1408 cycles after a
        // $C070 trigger.
        n = (value & 0xff) * 11;
    }

    private static void b(byte value) {
        o = (value & 0xff) * 11;
    }

    private static void c(byte value) {
        p = (value & 0xff) * 11;
    }

    private static void d(byte value) {
        q = (value & 0xff) * 11;
    }

    private static void e(int addr) {
        // The last 8 bytes of each 128-byte group are not shown.
        if ((addr & 0x7f) > 119) return;
        byte val = b_5[addr];
        int offset = addr & 0x3ff;
        byte column = (byte) (addr & 0x7f);
        // Each 128-byte group holds three 40-byte rows that are 8 text rows apart. For $0428,
        // offset 40 gives column 0 of row 8.
        int row = (offset >>> 7) + ((column / 40) << 3);
        // Only the bottom four rows, 20-23, show text in mixed mode.
        if (j_2 || (!k_2 && row > 19)) a(column % 40, row, val);
    }

    private static void f(int addr) {
        if ((addr & 0x7f) > 119) return;
        byte val = b_5[addr];
        int offset = addr & 0x1fff;
        byte column = (byte) (addr & 0x7f);
        // For $2480, this gives 1 + 0 + (0x80 >> 4) = row 9, and $2028 lands on row 64. Mixed mode
        // hides rows 160 and below.
        int row = (offset >>> 10) + ((column / 40) << 6) + ((offset & 0x380) >>> 4);
        if (k_2 || row < 160) b(column % 40, row, val);
    }

    private static void f() {
        int lim;
        // Page 1 is text $0400 and high-resolution $2000; page 2 is $0800 and $4000.
        if (l_2) {
            t = 8192;
            u = 16383;
            r = 1024;
            lim = 2047;
        } else {
            t = 16384;
            u = 24575;
            r = 2048;
            lim = 3071;
        }
        s = lim;
        // Text and low-resolution modes turn off high-resolution drawing, and a full
        // high-resolution screen turns off text. Low resolution is drawn as text.
        if (j_2 || m_2) u = 0;
        else {
            if (k_2) s = 0;
        }
    }

    private static void g() {
        // Restarting the scans makes the next i() redraw both active pages in full.
        v = r;
        w = t;
    }

    private static byte a(int addr) {
        boolean wasText = j_2;
        boolean wasFull = k_2;
        boolean wasPage1 = l_2;
        boolean wasLoRes = m_2;
        // Any access to the display switches flips them, whether it is a read or, through a(int,
        // byte), a write.
        switch (addr) {
            case 49152:
                return b_4;

            case 49168:
                // Reading $C010 acknowledges the key by clearing bit 7 of the $C000 latch.
                b_4 &= 0x7f;
                return c_4;

            case 49232:
                j_2 = false;
                f();
                break;

            case 49233:
                j_2 = true;
                f();
                break;

            case 49234:
                k_2 = true;
                f();
                break;

            case 49235:
                k_2 = false;
                f();
                break;

            case 49236:
                l_2 = true;
                f();
                break;

            case 49237:
                l_2 = false;
                f();
                break;

            case 49238:
                m_2 = true;
                f();
                break;

            case 49239:
                m_2 = false;
                f();
                break;

            case 49249:
                return g_2 ? (byte) 0xFF : 0;

            case 49250:
                return h_2 ? (byte) 0xFF : 0;

            case 49251:
                return i_2 ? (byte) 0xFF : 0;

            case 49252:
                // Each paddle reads 0xFF until its threshold has passed since the last $C070
                // access.
                return (y - m) < n ? (byte) 0xFF : 0;

            case 49253:
                return (y - m) < o ? (byte) 0xFF : 0;

            case 49254:
                return (y - m) < p ? (byte) 0xFF : 0;

            case 49255:
                return (y - m) < q ? (byte) 0xFF : 0;

            case 49264:
                m = y;
                break;

            case 49661:
                return (byte) c_2;

            case 49662:
                return d ? (byte) 1 : 0;

            case 49663:
                return d_4;

            default:
                break;
        }
        // A real mode change also needs both pages redrawn.
        if (wasText != j_2 || wasFull != k_2 || wasPage1 != l_2 || wasLoRes != m_2) g();
        return (byte) 0xFF;
    }

    private static void a(int addr, byte value) {
        switch (addr) {
            case 49661:
                // A new scale rebuilds the layout, clears the screen and redraws both pages. b()
                // clamps the scale to 7-16.
                c_2 = value & 0xff;
                b();
                g();
                e();
                return;
            case 49662:
                d = value != 0;
                // a(false) refits the scale to the new orientation without choosing the
                // orientation itself.
                a(false);
                b();
                g();
                e();
                return;
            case 49663:
                try {
                    // The value indexes the bytes of a fixed string; a negative or too large value
                    // gives 0. Lower-case letters strictly between 'a' and 'z' are raised to upper
                    // case.
                    d_4 = "ME V Dec 22 2005 14:22:36".getBytes()[value];
                    if (d_4 > 97 && d_4 < 122) {
                        d_4 -= 32;
                    }
                    return;
                } catch (IndexOutOfBoundsException ex) {
                    d_4 = 0;
                    return;
                }
            default:
                a(addr);
                return;
        }
    }

    private static void h() {
        r = 1024;
        s = 2047;
        t = 8192;
        u = 16383;
        j_2 = true;
        k_2 = true;
        l_2 = true;
        // Start state: page 1 text, full screen, both scans parked at 32767 so nothing redraws
        // until g() runs. All four paddles start centred at 128.
        m_2 = true;
        v = 32767;
        w = 32767;
        a((byte) -128);
        b((byte) -128);
        c((byte) -128);
        d((byte) -128);
    }

    private static void i() {
        // The largest threshold is 255 * 11 = 2805 < 2816. Clamping therefore changes no paddle
        // answer, while keeping y - m from growing without end.
        if (y - m > 2816) {
            m = y - 2816;
        }
        // Both scans run to the end of their ranges, so a pending page redraw finishes within this
        // one call.
        while (v < s) {
            e(v);
            v++;
        }
        while (w < u) {
            f(w);
            w++;
        }
    }

    private static void j() {
        b_5 = new byte[65536];
    }

    private static void k() {
        b_5 = null;
    }

    private static void e(byte flags) {
        // Bit 5 is not stored; p() always packs it as 1.
        n_2 = (flags & 0x80) != 0;
        o_2 = (flags & 0x40) != 0;
        p_2 = (flags & 0x10) != 0;
        q_2 = (flags & 8) != 0;
        r_2 = (flags & 4) != 0;
        s_2 = (flags & 2) != 0;
        t_2 = (flags & 1) != 0;
    }

    private static void b(int addr, byte value) {
        switch (addr) {
            case 65536: {
                e_4 = value;
                return;
            }
            case 65537: {
                f_3 = value;
                return;
            }
            case 65538: {
                g_3 = value;
                return;
            }
            case 65539: {
                h_3 = value;
                return;
            }
            case 65540: {
                e(value);
                return;
            }
            case 65541: {
                // PC is assembled from two load bytes, so both must be read before it is
                // meaningful.
                x = (x & 0xff00) | (value & 0xff);
                return;
            }
            case 65542: {
                x = (x & 0xff) | ((value & 0xff) << 8);
                return;
            }
            case 65543: {
                j_2 = (value & 1) != 0;
                k_2 = (value & 2) != 0;
                l_2 = (value & 4) != 0;
                m_2 = (value & 8) != 0;
                return;
            }
            default: {
                break;
            }
        }
        // Image bytes go straight to memory without drawing; the first pass redraws the pages
        // through i().
        b_5[addr] = value;
    }

//	run the 6502 until [cycles] more cycles have passed, then finish the pending redraw
	private static void g(int cycles) {
		int end = y + cycles;
		// y - end < 0 stays correct across int wrap-around of the cycle counter.
		while (y - end < 0) {
			int op = m();
			// The operand is fetched before the opcode runs. Opcodes with no case below still
			// consume their operand bytes and cycles.
			int ea = u(z.charAt(op));
			y += z_2.charAt(op) - '0';
			switch (op) {
				case 0xa9: case 0xa5: case 0xb5: case 0xad: case 0xbd: case 0xb9: case 0xa1: case 0xb1:
					e_4 = n(l(ea));
					break;
				case 0xa2: case 0xa6: case 0xb6: case 0xae: case 0xbe:
					f_3 = n(l(ea));
					break;
				case 0xa0: case 0xa4: case 0xb4: case 0xac: case 0xbc:
					g_3 = n(l(ea));
					break;
				case 0x85: case 0x95: case 0x8d: case 0x9d: case 0x99: case 0x81: case 0x91:
					l(ea, e_4);
					break;
				case 0x86: case 0x96: case 0x8e:
					l(ea, f_3);
					break;
				case 0x84: case 0x94: case 0x8c:
					l(ea, g_3);
					break;
				case 0xaa:
					f_3 = n(e_4);
					break;
				case 0xa8:
					g_3 = n(e_4);
					break;
				case 0x8a:
					e_4 = n(f_3);
					break;
				case 0x98:
					e_4 = n(g_3);
					break;
				case 0xba:
					f_3 = n(h_3);
					break;
				case 0x9a:
					h_3 = f_3;
					break;
				case 0x09: case 0x05: case 0x15: case 0x0d: case 0x1d: case 0x19: case 0x01: case 0x11:
					e_4 = n(e_4 | l(ea));
					break;
				case 0x29: case 0x25: case 0x35: case 0x2d: case 0x3d: case 0x39: case 0x21: case 0x31:
					e_4 = n(e_4 & l(ea));
					break;
				case 0x49: case 0x45: case 0x55: case 0x4d: case 0x5d: case 0x59: case 0x41: case 0x51:
					e_4 = n(e_4 ^ l(ea));
					break;
				case 0x69: case 0x65: case 0x75: case 0x6d: case 0x7d: case 0x79: case 0x61: case 0x71:
					q(l(ea));
					break;
				case 0xe9: case 0xe5: case 0xf5: case 0xed: case 0xfd: case 0xf9: case 0xe1: case 0xf1:
					r(l(ea));
					break;
				case 0xc9: case 0xc5: case 0xd5: case 0xcd: case 0xdd: case 0xd9: case 0xc1: case 0xd1:
					s(e_4, l(ea));
					break;
				case 0xe0: case 0xe4: case 0xec:
					s(f_3, l(ea));
					break;
				case 0xc0: case 0xc4: case 0xcc:
					s(g_3, l(ea));
					break;
				case 0x24: case 0x2c:
					// BIT: Z comes from A AND memory, while N and V copy bits 7 and 6 of the
					// memory byte.
					ea = l(ea);
					s_2 = (e_4 & ea) == 0;
					n_2 = ea > 0x7f;
					o_2 = (ea & 0x40) != 0;
					break;
				case 0xe6: case 0xf6: case 0xee: case 0xfe:
					l(ea, n(l(ea) + 1));
					break;
				case 0xc6: case 0xd6: case 0xce: case 0xde:
					l(ea, n(l(ea) - 1));
					break;
				case 0xe8:
					f_3 = n(f_3 + 1);
					break;
				case 0xca:
					f_3 = n(f_3 - 1);
					break;
				case 0xc8:
					g_3 = n(g_3 + 1);
					break;
				case 0x88:
					g_3 = n(g_3 - 1);
					break;
				case 0x0a: case 0x2a: case 0x4a: case 0x6a:
					e_4 = t(op, e_4 & 0xff);
					break;
				case 0x06: case 0x16: case 0x0e: case 0x1e: case 0x26: case 0x36: case 0x2e: case 0x3e:
				case 0x46: case 0x56: case 0x4e: case 0x5e: case 0x66: case 0x76: case 0x6e: case 0x7e:
					l(ea, t(op, l(ea)));
					break;
				case 0x4c:
					x = ea;
					break;
				case 0x6c:
//					the pointer's high byte is read from the same page
					x = l(ea) | l(ea & 0xff00 | (ea + 1) & 0xff) << 8;
					break;
				case 0x20:
					// JSR pushes the address of its own last byte, high byte first; RTS adds 1
					// back.
					o((x - 1) >> 8);
					o(x - 1);
					x = ea;
					break;
				case 0x60:
					// Java evaluates left to right, so the first pull is the low byte.
					x = (o() | o() << 8) + 1 & 0xffff;
					break;
				case 0x00:
					// x already points past the opcode, so BRK pushes the address one byte
					// further, then the status with B set. It then jumps through $FFFE.
					o((x + 1) >> 8);
					o(x + 1);
					o(p());
					r_2 = true;
					x = l(0xfffe) | l(0xffff) << 8;
					break;
				case 0x40:
					e((byte) o());
					x = o() | o() << 8;
					break;
				case 0x48:
					o(e_4);
					break;
				case 0x68:
					e_4 = n(o());
					break;
				case 0x08:
					o(p());
					break;
				case 0x28:
					e((byte) o());
					break;
				case 0x18:
					t_2 = false;
					break;
				case 0x38:
					t_2 = true;
					break;
				case 0x58:
					r_2 = false;
					break;
				case 0x78:
					r_2 = true;
					break;
				case 0xb8:
					o_2 = false;
					break;
				case 0xd8:
					q_2 = false;
					break;
				case 0xf8:
					q_2 = true;
					break;
				case 0x10:
					if (!n_2)
						x = ea;
					break;
				case 0x30:
					if (n_2)
						x = ea;
					break;
				case 0x50:
					if (!o_2)
						x = ea;
					break;
				case 0x70:
					if (o_2)
						x = ea;
					break;
				case 0x90:
					if (!t_2)
						x = ea;
					break;
				case 0xb0:
					if (t_2)
						x = ea;
					break;
				case 0xd0:
					if (!s_2)
						x = ea;
					break;
				case 0xf0:
					if (s_2)
						x = ea;
					break;
			}
		}
		// Mode switches in this pass may have left page redraws pending.
		i();
	}

//	read a byte of the guest's memory: $C000 - $C1FF are the machine's registers
	private static int l(int addr) {
		// Reads here may have side effects, such as acknowledging a key or flipping a switch.
		if (addr >= 0xc000 && addr < 0xc200)
			return a(addr) & 0xff;
		return b_5[addr] & 0xff;
	}

//	write a byte of the guest's memory and draw it at once where the screen shows it
	private static void l(int addr, int value) {
		if (addr >= 0xc000 && addr < 0xc200) {
			a(addr, (byte) value);
			return;
		}
		b_5[addr] = (byte) value;
		// Only the active pages are drawn; writes to the hidden page wait for a mode switch to
		// redraw it.
		if (addr >= r && addr < s)
			e(addr);
		else if (addr >= t && addr < u)
			f(addr);
	}

//	fetch the byte at PC and step PC
	private static int m() {
		int value = l(x);
		x = (x + 1) & 0xffff;
		return value;
	}

//	set N and Z from the low byte of [value] and return that byte
	private static byte n(int value) {
		n_2 = (value & 0x80) != 0;
		s_2 = (value & 0xff) == 0;
		return (byte) value;
	}

//	push a byte on the stack in page 1
	private static void o(int value) {
		// The stack lives in $0100-$01FF; SP is a byte, so it wraps within that page.
		b_5[0x100 | h_3 & 0xff] = (byte) value;
		h_3--;
	}

//	pull a byte from the stack
	private static int o() {
		h_3++;
		return b_5[0x100 | h_3 & 0xff] & 0xff;
	}

//	pack the status flags as PHP and BRK push them, with bits 4 (B) and 5 set
	private static int p() {
		return (n_2 ? 0x80 : 0) | (o_2 ? 0x40 : 0) | 0x30 | (q_2 ? 8 : 0) | (r_2 ? 4 : 0) | (s_2 ? 2 : 0)
				| (t_2 ? 1 : 0);
	}

//	add [value] and the carry to A (ADC), in decimal when D is set
	private static void q(int value) {
		int acc = e_4 & 0xff;
		int carry = t_2 ? 1 : 0;
		int sum = acc + value + carry;
		// V comes from the binary sum even in decimal mode.
		o_2 = ((acc ^ sum) & (value ^ sum) & 0x80) != 0;
		if (q_2) {
			// Decimal 0x19 + 0x28 with no carry: low = 17 > 9 becomes 0x17, then sum = 0x10 + 0x20
			// + 0x17 = 0x47 with C clear.
			int low = (acc & 0xf) + (value & 0xf) + carry;
			if (low > 9)
				low = ((low + 6) & 0xf) + 0x10;
			sum = (acc & 0xf0) + (value & 0xf0) + low;
			if (sum > 0x9f)
				sum += 0x60;
		}
		t_2 = sum > 0xff;
		e_4 = n(sum);
	}

//	subtract [value] and the borrow from A (SBC), in decimal when D is set
	private static void r(int value) {
		int acc = e_4 & 0xff;
		// Carry set means no borrow.
		int borrow = t_2 ? 0 : 1;
		int diff = acc - value - borrow;
		o_2 = ((acc ^ value) & (acc ^ diff) & 0x80) != 0;
		t_2 = diff >= 0;
		if (q_2) {
			// Decimal 0x42 - 0x15 with C set: low = -3 becomes -9, then diff = 0x40 - 0x10 - 9 =
			// 0x27. The binary result 0x2D is not negative, so C is set.
			int low = (acc & 0xf) - (value & 0xf) - borrow;
			if (low < 0)
				low = ((low - 6) & 0xf) - 0x10;
			diff = (acc & 0xf0) - (value & 0xf0) + low;
			if (diff < 0)
				diff -= 0x60;
		}
		e_4 = n(diff);
	}

//	compare [reg] with [value] (CMP, CPX, CPY)
	private static void s(byte reg, int value) {
		// For reg 0x10 and value 0x20, diff = -16: C clears, and the low byte 0xF0 sets N and
		// clears Z.
		int diff = (reg & 0xff) - value;
		t_2 = diff >= 0;
		n(diff);
	}

//	shift [value] left (ASL, ROL) or right (LSR, ROR) as opcode [op] asks; ROL and ROR rotate the carry in
	private static byte t(int op, int value) {
		int result;
		// Opcodes below 0x40 shift left, and 0x20-0x3F also rotate the carry in. For ROL of 0x81
		// with C set, 0x103 gives 0x03 with C set.
		if (op < 0x40)
			result = value << 1 | (op >= 0x20 && t_2 ? 1 : 0);
		else
			result = value >> 1 | (op >= 0x60 && t_2 ? 0x80 : 0);
		t_2 = (op < 0x40) ? value > 0x7f : (value & 1) != 0;
		return n(result);
	}

//	fetch the operand of addressing [mode] and return its address (a branch's target)
	private static int u(char mode) {
		int addr;
		switch (mode) {
			case 'i':
				// For immediate mode, the address of the operand byte is returned, so l(ea) reads
				// the value itself.
				addr = x;
				x = (x + 1) & 0xffff;
				return addr;
			case 'z':
				return m();
			case 'x':
				return (m() + f_3) & 0xff;
			case 'y':
				return (m() + g_3) & 0xff;
			case 'a':
				return m() | m() << 8;
			case 'X':
				return (m() | m() << 8) + (f_3 & 0xff) & 0xffff;
			case 'Y':
				return (m() | m() << 8) + (g_3 & 0xff) & 0xffff;
			case 'p':
				// Both pointer bytes come from zero page, wrapping at $FF.
				addr = (m() + f_3) & 0xff;
				return l(addr) | l((addr + 1) & 0xff) << 8;
			case 'q':
				addr = m();
				return (l(addr) | l((addr + 1) & 0xff) << 8) + (g_3 & 0xff) & 0xffff;
			case 'r':
				// The offset is signed and relative to the next instruction. At $0300, offset 0xFE
				// gives 0x0302 - 2 = 0x0300.
				addr = (byte) m();
				return (x + addr) & 0xffff;
		}
		// Modes without an operand fetch nothing and return 0.
		return 0;
	}
}
