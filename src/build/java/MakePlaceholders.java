import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes PLACEHOLDER resource archives for the game: the original art, text, music and data are not
 * part of this project. Run by the Maven build (generate-resources) with the output folder as its
 * argument; it is not one of the game's classes.
 *
 * Archive format (GameCanvas.readAssetArchive): u16 LE count N, N u32 LE offsets, then the data;
 * records 0..N-2. Sprites are in BitmapFont.load's format: every module is a flat opaque box, one
 * colour per sprite. Text records hold empty strings only. Music records are minimal silent MIDI files.
 */
public final class MakePlaceholders {
    /**
     * Output folder taken from the first argument; every archive is written directly under it.
     */
    static String out;
    /**
     * Running count of sprites made so far; each call of sprite() uses the next colour.
     */
    static int colour;

    public static void main(String[] args) throws IOException {
        out = args[0];
        write("d1", new byte[][] { sprite(), sprite(), sprite(), sprite() });
        write("d11", new byte[][] { sprite(), sprite(), sprite(), sprite(), sprite(), sprite(), new byte[256] });
        byte[][] d12 = new byte[19][];
        for (int i = 0; i < d12.length; i++) d12[i] = sprite();
        write("d12", d12);
        write("d13", new byte[][] { sprite(), sprite(), sprite(), sprite(), sprite() });
        write("d14", new byte[][] { sprite(), sprite(), sprite(), sprite(), sprite() });
        byte[][] d0 = new byte[13][];
        d0[0] = sprite(); // records 1..12: empty palette maps (identity)
        write("d0", d0);
        byte[][] d01 = new byte[4][];
        d01[0] = sprite();
        write("d01", d01);
        write("ads", new byte[][] { sprite(), sprite(), sprite(), sprite() });
        write("d2", textAndData());
        byte[][] d4 = new byte[22][];
        for (int i = 0; i < d4.length; i++) d4[i] = hex("4D546864000000060000000100604D54726B0000000400FF2F00");
        write("d4", d4);
        write("dts", courts());
    }

    /** A sprite of 60 boxes of 8x8 in one new colour; 8 frames and 150 two-step animations on box 0. */
    static byte[] sprite() {
        int[] colours = { 0xFFE04040, 0xFF40C040, 0xFF4060E0, 0xFFE0C040, 0xFFC040C0, 0xFF40C0C0, 0xFFE08040, 0xFF8040E0 };
        // Eight base colours, each later round of eight darkened by 0x101010 per round; colour 9
        // gives 0xFF40C040 - 0x101010 = 0xFF30B030.
        int argb = colours[colour % colours.length] - (colour / colours.length) * 0x101010;
        colour++;
        return sprite(60, 8, 150, 5, argb);
    }

    static byte[] sprite(int modules, int frames, int anims, int palettes, int argb) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        s16(b, 0);
        s32(b, 0x01000000);
        s16(b, modules);
        // Every module is 8 wide and 8 high, one byte each.
        for (int i = 0; i < modules; i++) { b.write(8); b.write(8); }
        s16(b, 1);
        s32(b, 0); // fmodule 0: module 0 at (0,0)
        s16(b, frames);
        // Each frame uses one fmodule, starting at fmodule 0.
        for (int i = 0; i < frames; i++) { b.write(1); b.write(0); s16(b, 0); }
        for (int i = 0; i < frames; i++) s32(b, 0);
        // Two animation frames exist only when there are animations to point at them.
        s16(b, anims > 0 ? 2 : 0);
        for (int i = 0; i < (anims > 0 ? 2 : 0); i++) { b.write(0); b.write(1); b.write(0); b.write(0); b.write(0); }
        s16(b, anims);
        // Every animation has two frames starting at animation frame 0, so all of them share the
        // same pair.
        for (int i = 0; i < anims; i++) { b.write(2); s16(b, 0); }
        s16(b, 0x8888);
        b.write(palettes);
        b.write(1);
        for (int i = 0; i < palettes; i++) s32(b, argb);
        s16(b, 0x27F1);
        for (int i = 0; i < modules; i++) { s16(b, 2); b.write(0xC0); b.write(0); } // 64 pixels of entry 0
        return b.toByteArray();
    }

    static byte[][] textAndData() {
        int[] strings = { 13, 9, 15, 112, 143, 64, 6, 4, 10, 114, 39, 11 };
        byte[][] d2 = new byte[41][];
        for (int t = 0; t < strings.length; t++) d2[t] = new byte[strings[t]];
        d2[12] = new byte[1];
        // Records 13..28 are the sixteen player records that createActor reads.
        for (int k = 0; k < 16; k++) d2[13 + k] = player();
        // One count byte, then 5 boxes of 22 bytes each: an id, an entry count of 5 and five
        // 4-byte entries (1 + 1 + 20).
        byte[] boxes = new byte[1 + 5 * 22];
        boxes[0] = 5;
        for (int i = 0; i < 5; i++) {
            boxes[1 + i * 22] = (byte) i;
            boxes[2 + i * 22] = 5;
            for (int j = 0; j < 5; j++) System.arraycopy(hex("FF00FF7F"), 0, boxes, 3 + i * 22 + j * 4, 4);
        }
        // The same array is stored as records 29..32, so the archive holds four copies of it.
        for (int i = 29; i <= 32; i++) d2[i] = boxes;
        // Tournament ladder: two stages, one win each; opponents 14+15, then 12+13 (stored +25);
        // each a points game to 11 with a lead of 1, both toggles on (the Exhibition defaults).
        d2[33] = hex("02" + "000127280B01010100" + "000125260B01010100");
        for (int i = 34; i <= 37; i++) { d2[i] = new byte[102]; java.util.Arrays.fill(d2[i], (byte) 0x40); }
        d2[38] = new byte[354];
        d2[39] = new byte[59];
        d2[39][0] = (byte) 220;
        d2[40] = new byte[1];
        return d2;
    }

    /** A player record as SpriteOps.createActor reads it: 35 LE shorts of info, then 11 base bytes. */
    static byte[] player() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 35; i++) s16(b, i == 16 ? 78 : 0);
        for (int i = 0; i < 11; i++) b.write(0);
        return b.toByteArray();
    }

    /** Court archive: field layer 0..3 and a top layer per court at 4/8/12, 56 tiles wide. */
    static byte[][] courts() {
        byte[][] dts = new byte[16][];
        int[] heights = { 17, 13, 13, 13 };
        for (int layer = 0; layer < 4; layer++) {
            int base = layer * 4, h = heights[layer];
            // Each layer is darker than the one before; layer 3 gets 0xFF808080 - 3 * 0x181818 =
            // 0xFF383838.
            dts[base] = sprite(1, 1, 0, 3, 0xFF808080 - layer * 0x181818);
            dts[base + 1] = new byte[56 * h];
            dts[base + 2] = new byte[56 * h];
            // Width 56 and height h, matching the two 56 * h tile layers before it.
            dts[base + 3] = new byte[] { 56, (byte) h, 1, 0, 0 };
        }
        return dts;
    }

    static void write(String name, byte[][] records) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One more offset than records: the last one marks the end, so each record's size is the
        // next offset minus its own. A null record adds no bytes and so has size 0.
        int n = records.length + 1, offset = 0;
        s16(b, n);
        for (int i = 0; i < n; i++) {
            s32(b, offset);
            if (i < records.length && records[i] != null) offset += records[i].length;
        }
        for (int i = 0; i < records.length; i++) if (records[i] != null) b.write(records[i]);
        FileOutputStream f = new FileOutputStream(out + "/" + name);
        f.write(b.toByteArray());
        f.close();
    }

    /**
     * Little-endian; ByteArrayOutputStream.write keeps only the low 8 bits of its argument.
     */
    static void s16(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }

    static void s32(ByteArrayOutputStream b, int v) { s16(b, v); s16(b, v >> 16); }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        // Two hex digits per byte; a trailing odd digit is ignored.
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}
