import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class P84Ever extends MIDlet implements Runnable {
	private static byte a;
	private static Display a_2;
	private static GameScreen a_3;
	private static boolean a_4;
	private static boolean b;
	private static Graphics a_5;
	private static byte[] a_6;
	private Thread a_7 = null;
	private static int a_8;
	private static int b_2;
	private static boolean c;

//	a_9 --> frame buffer (280 x 192 pixels at most)
	private static int[] a_9;

//	scale (7 - 16)
	private static int c_2;
//		scale = 16 --> factor = 1
//		scale =  8 --> factor = 2
//		scale =  7 --> factor = 2.28571428
	private static boolean d;

	private static int d_2;
	private static int e;
	private static int f;

//	g,h --> top left corner of footprint (in display space)
	private static int g;
	private static int h;

	private static int[] b_3;
	private static int[] c_3;
	private static int[] d_3;
	private static int[] e_2;
	private static boolean e_3;
	private static boolean f_2;
	private static int i;
	private static int j;
	private static int k;
	private static int l;
	private static int m;
	private static byte b_4;
	private static byte c_4;
	private static boolean g_2;
	private static boolean h_2;
	private static boolean i_2;
	private static int n;
	private static int o;
	private static int p;
	private static int q;
	private static int r;
	private static int s;
	private static int t;
	private static int u;
	private static int v;
	private static int w;
	private static boolean j_2;
	private static boolean k_2;
	private static boolean l_2;
	private static boolean m_2;
	private static byte d_4;
	private static byte e_4;
	private static byte f_3;
	private static byte g_3;
	private static byte h_3;
	private static boolean n_2;
	private static boolean o_2;
	private static boolean p_2;
	private static boolean q_2;
	private static boolean r_2;
	private static boolean s_2;
	private static boolean t_2;
	private static int x;
	private static int y;
	private static byte[] b_5;

//	translate a pressed key into its key code
	private static void c(int keyCode) {
		a = 0;
		
		switch (a_3.getGameAction(keyCode)) {
			case Canvas.UP :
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
			b_4 = a;
			c_4 = a;
		}
	}

//	clear the key strobe when a mapped key is released
	private static void d(int keyCode) {
		int released = 0;
		switch (a_3.getGameAction(keyCode)) {
			case Canvas.UP :
		        released = (d) ? -1 : -1;
				break;
			case Canvas.LEFT :
		        released = (d) ? -1 : -1;
				break;
			case Canvas.RIGHT :
		        released = (d) ? -1 : -1;
				break;
			case Canvas.DOWN :
		        released = (d) ? -1 : -1;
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
		    c_4 &= 0x7f;
		}
	}
	
	public final void destroyApp(boolean unconditional) {
		// control the program flow
		a_4 = true;
		b = true;

		// wait for threads finish
		while (a_7.isAlive())
			Thread.yield();

		// release the handles to makes GC works
		a_7 = null;
		a_6 = null;
		a_3 = null;
		k();
		c();
		System.gc();
	}

	public final void pauseApp() {
		a_4 = true;
	}

	public final void startApp() {
		b = false;
		a_4 = true;

		// perform initialisation on first startApp
		if (a_7 == null) {
			c = true;

			byte[] block = new byte[4096];
			a_6 = new byte[768];

			int bytesRead = 0;
			int pos = 0;

			j();
			h();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
			
			try {
				for (int idx = 0; idx < 65544; idx++) {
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

			// initialise the screen and graphic info
			a_8 = b_2 = 0;
			a_2 = Display.getDisplay(this);
			a_3 = new GameScreen(false);
			a_3.setFullScreenMode(true);
			a_2.setCurrent(a_3);
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
			if (a_8 < a_3.getWidth())
				a_8 = a_3.getWidth();
			if (b_2 < a_3.getHeight())
				b_2 = a_3.getHeight();
			a_5 = a_3.frameGraphics();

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

			g(33000);
			d();

			now = System.currentTimeMillis();
			target += 33;
			elapsed = (int) (elapsed + (now - reported));
			reported = now;
			if ((diff = (target - elapsed)) < 0) {
				if (diff < -33)
					target = elapsed - 0x10;
				Thread.yield();
			} else {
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
		
		if ((index = 0xff & code) < 32)
			index += 32;
		else if (index < 64)
			index -= 32;
		else if (index < 96)
			index -= index - 32;
		else if (index < 128)
			index -= 96;
		else if (index < 160)
			index = 33;
		else
			index -= 160;
		
//		char font bytes start
		index *= 7;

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
		a_9 = new int[53760];
		b_3 = new int[0x100];
		c_3 = new int[0x100];
		d_3 = new int[0x100];
		e_2 = new int[0x100];
		a(true);
	}

//	modify [scale] based on how to fit the original display
	private static void a(boolean flip) {
		if (a_8 > 0x117 && b_2 > 0xbf && flip) {
			c_2 = 0x10;
			d = false;
		} else {
			int sw = a_8;
			int sh = b_2;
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
		e_3 = c_2 != 0x10;
		int tmp;
		if (e_3 == false) {
			d_2 = 0x118;
			tmp = 0xc0;
			f = tmp;
		} else {
			d_2 = 0x1 + ((0x118 * c_2) >>> 0x4);
			if (1 + (0x117 * c_2 >>> 0x4) == d_2)
				d_2++;
			f = 0x1 + ((0xc0 * c_2) >>> 0x4);
			if (1 + (0xbf * c_2 >>> 0x4) == f) {
				tmp = f + 1;
				f = tmp;
			}
		}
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
				b_3[cp + (idx << 0x4)] = (((int) sizes[cp] * sizes[idx] * 0xff) >> 0x8) << 0x8;
				c_3[cp + (idx << 0x4)] = (((int) overflow[cp] * sizes[idx] * 0xff) >> 0x8) << 0x8;
				d_3[cp + (idx << 0x4)] = (((int) sizes[cp] * overflow[idx] * 0xff) >> 0x8) << 0x8;
				e_2[cp + (idx << 0x4)] = (((int) overflow[cp] * overflow[idx] * 0xff) >> 0x8) << 0x8;
			}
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
			graph.drawRGB(buf, offset, scanline, dstX, dstY, dstW, dstH, false);
			a_3.flushGraphics();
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
}
