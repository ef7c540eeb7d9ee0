import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class P84Ever extends MIDlet implements Runnable {
    private static byte a;
    private static GameCanvas a_3;
    private static boolean b;
    private static Graphics a_5;
    private static int a_8;
    private static int b_2;
    private static boolean c;
    private static int[] a_9;
    private static int c_2;
    private static boolean d;
    private static int d_2;
    private static int e;
    private static int f;
    private static int g;
    private static int h;
    private static int[] b_3;
    private static int[] c_3;
    private static int[] d_3;
    private static int[] e_2;
    private static boolean e_3;
    private static int i;
    private static int j;
    private static int k;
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

    // Draws the 7 low bits of a byte as a horizontal run of pixels.
    private static void b(int col, int row, byte bits) {
        if (!e_3) {
            int sx;
            a(sx = col * 7, row);
            if (sx + 6 > j) {
                j = sx + 6;
            }
            if (d) {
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
            int idx = (sx = col * 7) + 280 * row;
            int sy = row * c_2 >>> 4;
            a(sx * c_2 >>> 4, sy);
            if (d) {
                for (int bit = 0; bit < 7; bit++) {
                    if ((bits & 1) != 0) {
                        if ((a_9[idx] & 0x80000000) == 0) {
                            int tableIdx = (sx & 0xf) + ((row & 0xf) << 4);
                            tx = sx * c_2 >>> 4;
                            int p1 = sy + f * (e - tx);
                            a_9[p1] += b_3[tableIdx];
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
            tx++;
            a(tx, ++sy);
        }
    }

    private static void a(int col, int row, boolean set) {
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
        a_5.setColor(127);
        a_5.fillRect(0, 0, a_8, b_2);
        a(0, 0);
        a(d_2 - 1, f - 1);
        a_3.flushGraphics();
    }

    private static void a(byte value) {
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
        if ((byte) (addr & 0x7f) > 119) return;
        byte val = b_5[addr];
        int offset = addr & 0x3ff;
        byte column = (byte) (addr & 0x7f);
        int row = (offset >>> 7) + ((column / 40) << 3);
        if (j_2 || (!k_2 && row > 19)) a(column % 40, row, val);
    }

    private static void f(int addr) {
        if ((byte) (addr & 0x7f) > 119) return;
        byte val = b_5[addr];
        int offset = addr & 0x1fff;
        byte column = (byte) (addr & 0x7f);
        int row = (offset >>> 10) + ((column / 40) << 6) + ((offset & 0x380) >>> 4);
        if (k_2 || row < 160) b(column % 40, row, val);
    }

    private static void f() {
        int lim;
        if (l_2) {
            t = 8192;
            u = 16383;
            r = 1024;
            lim = 2047;
        } else {
            t = 16384;
            u = 24575;
            r = 2048;
            lim = 3327;
        }
        s = lim;
        if (j_2 || m_2) u = 0;
        else {
            if (k_2) s = 0;
        }
    }

    private static void g() {
        v = r;
        w = t;
    }

    private static byte a(int addr) {
        boolean flag = j_2;
        boolean flag1 = k_2;
        boolean flag2 = l_2;
        boolean flag3 = m_2;
        switch (addr) {
            case 49152:
                return b_4;

            case 49168:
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
        if (flag != j_2 || flag1 != k_2 || flag2 != l_2 || flag3 != m_2) g();
        return (byte) 0xFF;
    }

    private static void a(int addr, byte value) {
        switch (addr) {
            case 49661:
                c_2 = value & 0xff;
                b();
                g();
                e();
                return;
            case 49662:
                d = value != 0;
                a(false);
                b();
                g();
                e();
                return;
            case 49663:
                try {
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
        m_2 = true;
        v = 32767;
        w = 32767;
        a((byte) -128);
        b((byte) -128);
        c((byte) -128);
        d((byte) -128);
    }

    private static void i() {
        if (y - m > 2816) {
            m = y - 2816;
        }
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
        b_5[addr] = value;
    }
}
