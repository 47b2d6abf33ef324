import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's data, the /res/*.bin files, into the folder given: the
 * build runs "java tools/MakeData.java target/classes/res".
 *
 * Every file is DataReader's container: s32 part count, then per part its s32
 * offset counted from the end of this table, then the end offset, so that the
 * last part has a length too; then the parts. Numbers are little-endian,
 * except in task.bin, which is read with DataInputStream (big-endian).
 *
 * The content is a placeholder: blank pictures, coloured blocks for the hero,
 * the enemy, the NPC and the walls, and the tables and texts the way from
 * power-on to walking in area 0 reads. Texts are in the game's Chinese,
 * as Java unicode escapes with their meaning beside them.
 */
public class MakeData {

    static File dir;

    /** The sprite sheets of the actors (sheet frames 0 hero, 1 enemy, 2 NPC) and of the map tiles (0 floor, 1 wall). */
    static final int ACTORS = 0, TILES = 1;
    /** Actions in every animation set: actors use up to 71. */
    static final int ACTIONS = 72;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        images();
        sprites();
        animations();
        map();
        tables();
        sounds();
        scene();
        task();
    }

    /** logo.bin 0-3: the splash pictures; cg.bin 0-8: the title, menu and story pictures (0 the title background). */
    static void images() throws IOException {
        write("logo.bin", copies(4, png(16, 16)));
        byte[][] cg = copies(9, png(16, 16));
        cg[0] = png(240, 320, Color.BLACK);
        write("cg.bin", cg);
    }

    /**
     * spt.bin part n is sprite n (but 24, 25 in spt0.bin 0-1; 57, 58, 59, 66,
     * 72 in spt1.bin 0-4), read by Sprite.getSprite and PackedSprite.load:
     * u8 0 (packed), s8 flags, s16 frame count, per frame s16 x, s16 y, u8 w,
     * u8 h in the sheet; s8 1 sheet. Sheet n is a PNG in sptpngX0.bin part n
     * (n < 4), sptpngX1.bin part n-4 (n < 10), else sptpng(n/10).bin part n%10.
     */
    static void sprites() throws IOException {
        byte[][] sprites = copies(80, sprite(128, 16, 16, 0));
        byte[][] sheets = copies(80, png(16, 16));
        sprites[ACTORS] = sprite(3, 16, 24, 16);
        sheets[ACTORS] = png(16, 24, Color.BLUE, Color.RED, Color.GREEN);
        sprites[TILES] = sprite(2, 16, 16, 16);
        sheets[TILES] = png(16, 16, new Color(0x406030), Color.GRAY);
        write("spt.bin", sprites);
        write("spt0.bin", copies(2, sprite(128, 16, 16, 0)));
        write("spt1.bin", copies(5, sprite(128, 16, 16, 0)));
        write("sptpngX0.bin", Arrays.copyOfRange(sheets, 0, 4));
        write("sptpngX1.bin", Arrays.copyOfRange(sheets, 4, 10));
        for (int f = 1; f <= 7; f++) {
            write("sptpng" + f + ".bin", Arrays.copyOfRange(sheets, f * 10, f * 10 + 10));
        }
    }

    /** anim.bin part n: the animation set of actor type n (ResourceLoader2). */
    static void animations() throws IOException {
        byte[][] sets = copies(80, animation(ACTORS, -1));
        sets[0] = animation(ACTORS, 0);   // the hero
        sets[1] = animation(ACTORS, 1);   // the enemy
        sets[11] = animation(ACTORS, 2);  // the NPC
        // GameScreen frees these sets together with their own sheet
        sets[15] = animation(37, -1);
        sets[29] = animation(15, -1);
        sets[36] = animation(36, -1);
        sets[70] = animation(35, -1);
        write("anim.bin", sets);
    }

    /**
     * An animation set: s8 sheet; s16 left, right, top, bottom of all its
     * frames; s8 action count; per action s16 body box and hit box (left,
     * right, top, bottom, from the actor's feet), s8 frame count, per frame s8
     * part count, per part s16 sheet frame, s16 dx, s16 dy. Here each action
     * is one frame of one 16x24 block standing on the feet, or of no part.
     */
    static byte[] animation(int sheet, int frame) {
        Part p = new Part().b(sheet).s(-8, 8, -24, 0).b(ACTIONS);
        for (int a = 0; a < ACTIONS; a++) {
            p.s(-8, 8, -8, 0).s(-8, 8, -8, 0).b(1);
            if (frame < 0) {
                p.b(0);
            } else {
                p.b(1).s(frame, -8, -24);
            }
        }
        return p.toByteArray();
    }

    /**
     * map.bin part n: map layer n (TileMap): s16 columns, s16 rows, s8 cell
     * size, s8 tile sheet; per cell the s8 sheet frame; per cell the s8
     * collision code (0 free, 1 wall). Layer 0: 30x30 cells of 16 px, walled
     * round, with four pillars.
     */
    static void map() throws IOException {
        int n = 30;
        Part p = new Part().s(n, n).b(16, TILES);
        Part codes = new Part();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean wall = x == 0 || y == 0 || x == n - 1 || y == n - 1 || (x == 7 || x == 22) && (y == 7 || y == 22);
                p.b(wall ? 1 : 0);
                codes.b(wall ? 1 : 0);
            }
        }
        write("map.bin", p.bytes(codes.toByteArray()).toByteArray());
    }

    /** The tables read by ResourceLoader, and the help pages read by DataReader.loadText. */
    static void tables() throws IOException {
        String village = "\u65b0\u624b\u6751"; // Novice Village
        String quest = "\u4efb\u52a1"; // quest
        String[] items = {"\u7269\u54c1"}; // item
        int[] white = {0xFFFFFF}, zero = {0};
        int[][] grades = new int[8][];
        Arrays.fill(grades, new int[] {600, 800, 900, 950, 990});
        write("string.bin",
                page("\u65b9\u5411\u952e\u79fb\u52a8\uff0c5\u952e\u653b\u51fb\u548c\u5bf9\u8bdd\u3002"), // 0 help: arrows move, 5 attacks and talks
                page("\u672c\u6e38\u620f\u7684\u6d4b\u8bd5\u6570\u636e\u3002"), // 1 about: this game's test data
                strings(new String[] {village}),         // 2 world map: the name of each cell
                ints(new int[] {0}),                     // 3 unit data
                strings(new String[] {village, "0"}),    // 4 each zone: its name, its task ids
                strings(new String[] {                   // 5 prologue: long ago demons roamed; a youth left his village to fight them
                    "\u5f88\u4e45\u4ee5\u524d\uff0c\u5996\u9b54\u6a2a\u884c\u4eba\u95f4\u3002\u4e00\u4f4d\u5c11\u5e74\u79bb\u5f00\u6751\u5e84\uff0c\u8e0f\u4e0a\u4e86\u8ba8\u4f10\u5996\u9b54\u7684\u65c5\u9014\u3002"}),
                strings(new String[] {quest, quest}),    // 6 quests 0-28: title, label
                strings(new String[] {"", "\u5267\u60c5"}), // 7 story texts ("story")
                ints(new int[] {120, 160, 0}),           // 8 world map cells: x, y, task ids
                strings(items, items, items, items),     // 9 item names by kind 0-3
                ints(new int[] {0}),                     // 10 quests that open level gates
                strings(new String[] {quest, quest}),    // 11 quests 29-: title, label
                ints(new int[] {1, 5, 5}),               // 12 gold by enemy type: type, base, random
                ints(grades),                            // 13 drop grade thresholds by level/3
                ints(new int[] {0}, new int[] {1}),      // 14 task ids, and the level each asks for
                ints(white, white, white, white,         // 15 items (Clock): colour by kind 0-3,
                        zero, zero, zero, zero,          //    gem effect, stat, value, type code by id,
                        new int[] {-1, -1, 0, 1}),       //    first and last gem id, socket cost, roll range
                strings(new String[] {"33", "\u9996\u9886"})); // 16 bosses: type, name ("boss")
        String[][] names = new String[35][];
        for (int i = 0; i < 35; i++) {
            names[i] = new String[] {"\u6280\u80fd" + (i + 1)}; // skill n
        }
        write("skill.bin",
                ints(column(0)), strings(names), strings(names), // 0 tier, 1 name, 2 description of the 35 skills
                ints(column(3)), ints(column(0)), ints(column(0)), // 3 attribute (3 none), 4 money, 5 attribute points
                ints(column(-1)), ints(column(1)), ints(column(0)), // 6 prerequisite (-1 none), 7 top level, 8 mana
                strings(new String[] {                   // 9 loading tips: press 5 to talk to villagers; near an enemy press 5 to attack
                    "\u6309" + "5\u952e\u4e0e\u6751\u6c11\u5bf9\u8bdd\u3002", "\u9760\u8fd1\u654c\u4eba\u6309" + "5\u952e\u653b\u51fb\u3002"}));
        // 0 the hero: hp, per level; attack, per level; defence, per level; mp, per level; -, -; max hp, max mp, luck
        // 1-13 enemies: hp, per level; attack, per level; defence, per level; exp, per level; speed; 4 drops; reach
        byte[][] enemies = copies(14, ints(new int[] {30, 5, 5, 1, 1, 1, 10, 2, 1, 1, 1, 1, 1, 16}));
        enemies[0] = ints(new int[] {100, 10, 10, 2, 5, 1, 50, 5, 0, 0, 100, 100, 5});
        write("enemy.bin", enemies);
    }

    /** A help page (DataReader.loadText): s16 line count, s8 lines a page, s8 x, s8 y, s8 width, s16 byte length, UTF-16LE. */
    static byte[] page(String text) {
        return new Part().s(2).b(12, 10, 50, 120).text(text).toByteArray();
    }

    /** A string table: s16 rows; per row s16 cells; per cell s16 byte length, UTF-16LE. */
    static byte[] strings(String[]... rows) {
        Part p = new Part().s(rows.length);
        for (String[] row : rows) {
            p.s(row.length);
            for (String cell : row) {
                p.text(cell);
            }
        }
        return p.toByteArray();
    }

    /** An int table (loadIntArray reads its first row): s16 rows; per row s16 cells, s32 each. */
    static byte[] ints(int[]... rows) {
        Part p = new Part().s(rows.length);
        for (int[] row : rows) {
            p.s(row.length).i(row);
        }
        return p.toByteArray();
    }

    /** 35 rows of one value: a skill table. */
    static int[][] column(int value) {
        int[][] rows = new int[35][];
        Arrays.fill(rows, new int[] {value});
        return rows;
    }

    /** sound.bin 0-8: the tracks, each a WAV (PCM, 8 kHz, 8-bit, mono) of a half-second tone. */
    static void sounds() throws IOException {
        byte[][] tracks = new byte[9][];
        for (int t = 0; t < 9; t++) {
            int samples = 4000;
            Part p = new Part().ascii("RIFF").i(36 + samples).ascii("WAVEfmt ").i(16).s(1, 1).i(8000, 8000).s(1, 8);
            p.ascii("data").i(samples);
            for (int k = 0; k < samples; k++) {
                p.b(128 + (int) (40 * Math.sin(2 * Math.PI * (220 + 55 * t) * k / 8000)));
            }
            tracks[t] = p.toByteArray();
        }
        write("sound.bin", tracks);
    }

    /**
     * scene.bin part n: the scene of task n (GameScene.loadScene). Part 0: one
     * region of 480x480 px, map layer 0; actor pools; actors: 0 the hero,
     * 1 the NPC (its script is task.bin's slot 1), 2 the enemy, all spawned
     * when the scene starts.
     */
    static void scene() throws IOException {
        Part p = new Part().s(480, 480);  // region width, height
        p.b(1, 0, 0);                     // 1 map layer: -, layer 0
        p.b(2, 1, 1, 11, 1);              // pools: actor type, size: 1 enemy (type 1), 1 NPC (type 11)
        p.b(0);                           // no scene scripts
        p.b(3);                           // 3 actors: s8 bytes past 7; type, s16 x, s16 y, action, palette, the type's own
        p.b(0).b(0).s(240, 240).b(0, 0);                          // 0 the hero at (240, 240)
        p.b(4).b(11).s(288, 240).b(0, 0).b(0, 0, 0, 0);          // 1 NPC: not patrolling
        p.b(8).b(1).s(368, 128).b(0, 0).b(1, 0, 0, 0, 0, 0, 0, 0); // 2 enemy: level 1, stays put, not stopped
        p.b(0);                           // region 0: no scene scripts
        p.b(3, 0, 1, 2);                  // actors spawned when the scene starts
        p.b(0);                           // region 0: no actors spawned on entering it
        write("scene.bin", p.toByteArray());
    }

    /**
     * task.bin part n: the scripts of task n (TaskScript, ScriptTrack,
     * ScriptReader), big-endian: -, s8 tracks; per track -, s8 actor slot,
     * s8 scripts; per script s16 commands, s8 repeats, the commands, 0x74.
     * Part 0: the hero's empty script 0, and the NPC's greeting (command 6:
     * s16 speaker, the name, the words; strings are s8 length and UTF-8).
     */
    static void task() throws IOException {
        Part p = new Part();
        p.bigEndian = true;
        p.b(0, 2);
        p.b(0, 0, 1).s(0).b(0).b(0x74);
        p.b(0, 1, 1).s(1).b(1);
        p.b(6).s(0).utf("\u6751\u6c11") // villager: hello, hero! Monsters roam outside the village, take care.
                .utf("\u4f60\u597d\uff0c\u52c7\u58eb\uff01\u6751\u5916\u6709\u5996\u602a\u51fa\u6ca1\uff0c\u8bf7\u5c0f\u5fc3\u3002");
        p.b(0x74);
        write("task.bin", p.toByteArray());
    }

    /** The parts of a file, in DataReader's container, with the end offset. */
    static void write(String name, byte[]... parts) throws IOException {
        Part file = new Part().i(parts.length + 1);
        int offset = 0;
        for (byte[] part : parts) {
            file.i(offset);
            offset += part.length;
        }
        file.i(offset);
        for (byte[] part : parts) {
            file.bytes(part);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            file.writeTo(out);
        }
    }

    static byte[][] copies(int n, byte[] part) {
        byte[][] parts = new byte[n][];
        Arrays.fill(parts, part);
        return parts;
    }

    /** A PackedSprite of n frames, each w x h, the frame i at x = i * step. */
    static byte[] sprite(int n, int w, int h, int step) {
        Part p = new Part().b(0, 0).s(n);
        for (int i = 0; i < n; i++) {
            p.s(i * step, 0).b(w, h);
        }
        return p.b(1).toByteArray();
    }

    /** A PNG of blocks of w x h side by side, one of each colour; with no colour, one transparent block. */
    static byte[] png(int w, int h, Color... colours) throws IOException {
        BufferedImage image = new BufferedImage(w * Math.max(1, colours.length), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * w, 0, w, h);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The bytes of a part: s8, s16, s32 (s16 big-endian when asked), texts. */
    static class Part extends ByteArrayOutputStream {
        boolean bigEndian;

        Part b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Part s(int... values) {
            for (int v : values) {
                if (bigEndian) {
                    b(v >> 8, v);
                } else {
                    b(v, v >> 8);
                }
            }
            return this;
        }

        Part i(int... values) {
            for (int v : values) {
                s(v, v >> 16);
            }
            return this;
        }

        Part bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Part ascii(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        /** s16 byte length and UTF-16LE, as DataReader.loadText and ResourceLoader read. */
        Part text(String text) {
            s(text.length() * 2);
            for (int k = 0; k < text.length(); k++) {
                s(text.charAt(k));
            }
            return this;
        }

        /** s8 length and UTF-8, as ScriptReader reads. */
        Part utf(String text) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            return b(data.length).bytes(data);
        }
    }
}
