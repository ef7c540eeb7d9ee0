import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The screens, the soft switches and the paddles, as guest programs see and set them.
class ScreenTest {
	// stores [value] at [addr] from a guest program
	private static void store(int value, int addr) throws Exception {
		// LDA #value, then STA addr, whose high byte the loader cuts to 8 bits.
		Guest.load(0x300, 0xa9, value, 0x8d, addr, addr >> 8, 0x4c, 0x05, 0x03);
		Guest.run(0x300, 20);
	}

	// the lit pixels of the 7 x 8 character cell at [col], [row]
	private static boolean[] cell(int col, int row) throws Exception {
		boolean[] pixels = new boolean[56];
		for (int i = 0; i < 56; i++)
			pixels[i] = Guest.lit(col * 7 + i % 7, row * 8 + i / 7);
		return pixels;
	}

	// the pixels that the font gives its character [index]: 7 rows of 7, then a blank row
	private static boolean[] glyph(int index) throws Exception {
		byte[] font = (byte[]) Guest.get("a_6");
		boolean[] pixels = new boolean[56];
		for (int i = 0; i < 49; i++)
			pixels[i] = (font[index * 7 + i / 7] >> (i % 7 + 1) & 1) != 0;
		return pixels;
	}

	@Test
	void textStoreDrawsTheGlyph() throws Exception {
		Guest.boot(280, 192);
		// Row 8 starts at $0428. Screen code 0xc1 draws glyph 0x41 - 32 = 33.
		store(0xc1, 0x0429); // 'A' at column 1 of row 8
		assertArrayEquals(glyph(33), cell(1, 8));
	}

	@Test
	void everyBlockOfScreenCodesShowsItsOwnCharacters() throws Exception {
		Guest.boot(280, 192);
		for (int code : new int[] { 0x01, 0x1f }) // 'A' and '_' in each block of 64 codes
			for (int block = 0x00; block < 0x100; block += 0x40) {
				store(code + block, 0x400);
				assertArrayEquals(glyph(code + 32), cell(0, 0), "code " + (code + block));
			}
	}

	@Test
	void hiresStoreLightsItsRowAndColumn() throws Exception {
		Guest.boot(280, 192);
		Guest.load(65543, 0x06); // graphics, full screen, page 1, hi-res
		Guest.call("f");
		// $2000 + $400 is row 1. 0x83 sets bits 0 and 1.
		store(0x83, 0x2400); // row 1: pixels 0 and 1; bit 7 is no pixel
		// Row 191 starts at $3FD0, and column 39 adds $27. Bits 0 and 6 are pixels 39 * 7 = 273
		// and 279.
		store(0x41, 0x3ff7); // row 191, column 39: pixels 273 and 279
		for (int x = 0; x < 7; x++) {
			assertEquals(x < 2, Guest.lit(x, 1));
			assertEquals(x == 0 || x == 6, Guest.lit(273 + x, 191));
		}
	}

	@Test
	void switchesRedrawTheShownScreen() throws Exception {
		Guest.boot(280, 192);
		Guest.load(0x400, 0xc1);
		// Row 20 starts at $0400 + $0200 + $0050.
		Guest.load(0x650, 0xc1); // row 20
		Guest.load(0x2000, 0x7f);
		Guest.load(0x2250, 0x7f); // row 160, under the mixed text
		// JMP $0306 is the jump's own address.
		Guest.load(0x300, 0xad, 0x57, 0xc0, 0xad, 0x50, 0xc0, 0x4c, 0x06, 0x03); // hi-res, graphics
		Guest.run(0x300, 20);
		for (int x = 0; x < 7; x++)
			assertTrue(Guest.lit(x, 0) && Guest.lit(x, 160));
		// Mixed puts text rows 20 to 23 over hi-res rows 160 and below, while row 0 stays hi-res.
		Guest.load(0x300, 0xad, 0x53, 0xc0, 0x4c, 0x03, 0x03); // mixed
		Guest.run(0x300, 20);
		assertTrue(Guest.lit(0, 0));
		assertArrayEquals(glyph(33), cell(0, 20));
	}

	@Test
	void textPage2DrawsOnlyItsOwnBytes() throws Exception {
		Guest.boot(280, 192);
		Guest.load(0x800, 0xc2);
		Guest.load(0x880, 0xc2);
		// These bytes sit just past page 2 and must not be drawn.
		for (int addr = 0xc00; addr < 0xd00; addr++)
			Guest.load(addr, 0xd8);
		Guest.load(0x300, 0xad, 0x55, 0xc0, 0x4c, 0x03, 0x03); // page 2
		Guest.run(0x300, 20);
		assertArrayEquals(glyph(34), cell(0, 0));
		assertArrayEquals(glyph(34), cell(0, 1));
	}

	@Test
	void fitsTheScreenToTheDisplay() throws Exception {
		// full size where it fits; turned where taller; scaled by 7/16 at the least
		int[][] cases = { { 280, 192, 16, 0 }, { 240, 320, 16, 1 }, { 200, 150, 11, 0 }, { 100, 60, 7, 0 } };
		for (int[] c : cases) {
			Guest.boot(c[0], c[1]);
			assertEquals(c[2], Guest.get("c_2"));
			assertEquals(c[3] == 1, Guest.get("d"));
		}
	}

	@Test
	void scaledCellsClearBackToBlack() throws Exception {
		// Checks both unturned and turned layouts.
		for (int[] display : new int[][] { { 200, 150 }, { 150, 200 } }) {
			Guest.boot(display[0], display[1]);
			store(0xc1, 0x400);
			assertTrue(java.util.Arrays.stream((int[]) Guest.get("a_9")).anyMatch(p -> p != 0));
			store(0xa0, 0x400);
			assertTrue(java.util.Arrays.stream((int[]) Guest.get("a_9")).allMatch(p -> p == 0));
		}
	}

	@Test
	void paddleStaysHighUntilItsCountHasPassed() throws Exception {
		Guest.boot(280, 192);
		Guest.load(0x300, 0xad, 0x70, 0xc0, 0xad, 0x64, 0xc0, 0x85, 0x50, // strobe; read paddle 0; STA $50
				0xa0, 0x02, 0xa2, 0x00, 0xca, 0xd0, 0xfd, 0x88, 0xd0, 0xf8, // wait about 2,000 cycles
				0xad, 0x64, 0xc0, 0x85, 0x51, 0x4c, 0x17, 0x03); // read paddle 0 again; STA $51
		Guest.run(0x300, 3000);
		// Right after the strobe the paddle reads bit 7 high. Once its count has passed, it reads
		// 0.
		assertEquals(0xff, Guest.mem(0x50));
		assertEquals(0x00, Guest.mem(0x51));
	}
}
