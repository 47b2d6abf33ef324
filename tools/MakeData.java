import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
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
 * the enemy, the NPC and the walls, labelled blocks for the main menu and the
 * soft keys, the HUD digits, and the tables and texts the way from power-on to
 * walking in area 0 reads. Texts are in the game's Chinese, as Java unicode
 * escapes with their meaning beside them.
 */
public class MakeData {

    static File dir;

    /** The sprite sheets of the actors (sheet frames 0 hero, 1 enemy, 2 NPC) and of the map tiles (0 floor, 1 wall). */
    static final int ACTORS = 0, TILES = 1;
    /**
     * The 16x24 blocks of the actors' sheet: 0 hero, 1 enemy, 2 NPC, 3 flanking
     * enemy, 4 charging enemy, 5 shooting enemy, 6 boss, 7 chest, 8 spirit jar,
     * 9 health creature, 10 sword blade, 11 bolt, orb and blast, 12 gunpowder and traps.
     */
    static final Color[] ACTOR_COLOURS = {Color.BLUE, Color.RED, Color.GREEN, new Color(0x900000), Color.ORANGE,
        new Color(0xA040C0), new Color(0x500070), new Color(0xA07020), Color.CYAN, Color.PINK, Color.WHITE,
        Color.YELLOW, Color.DARK_GRAY};
    /** Actions in every animation set: actors use up to 71. */
    static final int ACTIONS = 72;
    /** The main menu's items, top to bottom (GameScreen.drawOpeningMenu). */
    static final String[] MENU = {"New game", "Continue", "Sound", "Help", "About", "Exit"};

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

    /**
     * logo.bin 0-3: the splash pictures; cg.bin 0-8: the title, menu and story
     * pictures (0 the title background, 1 the opening's, 8 the prologue's).
     */
    static void images() throws IOException {
        write("logo.bin", copies(4, png(16, 16)));
        byte[][] cg = copies(9, png(16, 16));
        cg[0] = png(240, 320, Color.BLACK);
        cg[1] = cg[0];
        cg[8] = png(240, 128);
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
        sprites[ACTORS] = sprite(ACTOR_COLOURS.length, 16, 24, 16);
        sheets[ACTORS] = png(16, 24, ACTOR_COLOURS);
        sprites[TILES] = sprite(5, 16, 16, 16);  // floor, wall, pit, slope, stairs
        sheets[TILES] = png(16, 16, new Color(0x406030), Color.GRAY, Color.BLACK, new Color(0x707050), new Color(0x806040));
        Sheet menu = new Sheet(12, 100, 20);     // the main menu: item i dim in frame 2i, bright in 2i + 1
        for (int i = 0; i < 6; i++) {
            menu.label(2 * i, new Color(0x303848), Color.LIGHT_GRAY, MENU[i]);
            menu.label(2 * i + 1, new Color(0xE0B040), Color.BLACK, MENU[i]);
        }
        sprites[35] = menu.sprite();
        sheets[35] = menu.png();
        Sheet icons = new Sheet(128, 36, 18);    // menuIcons: the soft keys 4 confirm, 5 back; 13 the page arrow
        icons.label(4, new Color(0x308030), Color.WHITE, "OK");
        icons.label(5, new Color(0x903030), Color.WHITE, "Back");
        icons.label(13, null, Color.YELLOW, "\u25b6");
        sprites[29] = icons.sprite();
        sheets[29] = icons.png();
        Sheet digits = new Sheet(128, 6, 9);     // hudIcons: the digits 9-18 and the slash 19
        for (int d = 0; d <= 10; d++) {
            digits.label(9 + d, null, Color.WHITE, d < 10 ? String.valueOf(d) : "/");
        }
        sprites[19] = digits.sprite();
        sheets[19] = digits.png();
        Sheet over = new Sheet(1, 120, 24);      // sheet 27, GameScene.sheetImage: the game-over picture
        over.label(0, Color.DARK_GRAY, Color.WHITE, "Game over");
        sheets[27] = over.png();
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
        // sets that show nothing: 8 blank frames an action, so that the sets drawn with the
        // hero's frame (34 the sword, 71, 55-57 and 64 the glows) have as many as his actions
        byte[][] sets = copies(80, animation(ACTORS, 0, 0, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1)));
        sets[0] = hero();
        sets[1] = enemy(1);     // enemies that chase and flank (1 and 3), charge (7) and shoot (19)
        sets[3] = enemy(3);
        sets[7] = enemy(4);
        sets[19] = enemy(5);
        sets[33] = boss();
        sets[11] = animation(ACTORS, -8, -24, actions(ACTIONS, 2));  // the NPC
        sets[30] = new Anim(ACTORS, -8, -24, actions(2, 7)).frames(4, 7, 1).bytes(); // chest: 0 shut, 1 opening
        // the spirit jar and the health creature: 0 still, 1 running off, 2 broken, 3 and 4 their orbs
        sets[46] = new Anim(ACTORS, -8, -24, actions(5, 8)).frames(4, 8, 1, 2).frames(2, 11, 3, 4).bytes();
        sets[47] = new Anim(ACTORS, -8, -24, actions(5, 9)).frames(4, 9, 1, 2).frames(2, 11, 3, 4).bytes();
        // effects: 2 the gunpowder blast (6 frames), 18-20 the shooter's bolts, 21-23 the air strike's,
        // 24 the glow of the level-up pillar
        sets[26] = new Anim(ACTORS, -8, -24, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1))
                .frames(6, 11, 2).hit(new int[] {-16, 16, -16, 16}, 2).frames(8, 11, 24)
                .frames(2, 11, 18, 19, 20, 21, 22, 23).hit(new int[] {-8, 8, -16, 8}, 18, 19, 20, 21, 22, 23).bytes();
        // traps: 0 the trap, 3 gunpowder, 4 the fuse charge; 1 the trap springs, 5 it holds
        sets[48] = new Anim(ACTORS, -8, -24, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1))
                .frames(1, 12, 0, 3, 4, 5).frames(4, 12, 1).bytes();
        // the sword, drawn in front of the hero in his strokes (Hero.paint: sword action = his - 10, - 13, - 16)
        Anim sword = new Anim(ACTORS, 0, 0, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1));
        for (int a = 0; a < 15; a += 3) {
            sword.frames(8, 10, a, a + 1, a + 2);
            sword.parts[a] = new int[] {8, -24};
            sword.parts[a + 1] = new int[] {-8, 0};
            sword.parts[a + 2] = new int[] {-8, -48};
        }
        sets[34] = sword.bytes();
        // GameScreen frees these sets together with their own sheet
        int[][] opening = actions(ACTIONS, -1);
        opening[0] = new int[12];                // the opening (state 24) lasts its 12 frames
        Arrays.fill(opening[0], -1);
        sets[15] = animation(37, 0, 0, opening);
        sets[29] = animation(15, 0, 0, actions(ACTIONS, -1));
        sets[36] = animation(36, 0, 0, actions(ACTIONS, -1));  // action 0 loops over the title
        // the main menu, items centred on their place: item i normal (action
        // 3i) dim, selected (3i + 1) bright, chosen (3i + 2) flashing
        int[][] menu = actions(21, -1);
        for (int i = 0; i < 6; i++) {
            menu[3 * i] = new int[] {2 * i};
            menu[3 * i + 1] = new int[] {2 * i + 1};
            menu[3 * i + 2] = new int[] {2 * i + 1, 2 * i};
        }
        sets[70] = animation(35, -50, -10, menu);
        write("anim.bin", sets);
    }

    /** Hit boxes of strokes to the side (right; mirrored to the left), down and up, from the feet. */
    static final int[] SIDE = {0, 32, -20, 8}, DOWN = {-12, 12, 0, 32}, UP = {-12, 12, -40, -8};

    /**
     * The hero (set 0). ActorBase.setAction shows each of his moves as the
     * sprite actions side, down, up (n, n + 1, n + 2); ActorBase.canCollide
     * lets a stroke strike on one frame of it, Hero.update moves him on some.
     */
    static byte[] hero() {
        return new Anim(ACTORS, -8, -24, actions(ACTIONS, 0))
                .frames(2, 0, 6, 7, 8, 34, 35, 36, 37, 38, 39, 43, 44, 45)  // hurt, charge, run, power-up
                .frames(3, 0, 13, 14, 15, 25, 26, 27, 40, 41, 42, 46, 47, 48, 61, 62, 63, 64, 65, 66) // 2nd hit
                .frames(4, 0, 9, 67, 68, 10, 11, 12, 16, 17, 18, 22, 23, 24, 28, 29, 30, 31, 32, 33)  // 1st, 3rd hit
                .frames(5, 0, 19, 20, 21)                                       // the finisher
                .frames(6, 0, 3, 4, 5, 58, 59, 60, 69, 70, 71)  // walk (a second tap in it runs), knocked down, dying
                .frames(8, 0, 49, 50, 51, 52, 53, 54, 55, 56, 57) // jump, running jump, air strike
                .hit(SIDE, 10, 13, 16, 19, 22, 28, 55).hit(DOWN, 11, 14, 17, 20, 23, 29, 56)
                .hit(UP, 12, 15, 18, 21, 24, 30, 57).bytes();
    }

    /**
     * An enemy of Unit's common actions, in the block colour: 15-17 its
     * stroke, striking on frame 3; 18-20 its lunge or spell (strikes on 3,
     * leaps or casts on 5); 12-14 knocked down, 8 bounces.
     */
    static byte[] enemy(int colour) {
        return new Anim(ACTORS, -8, -24, actions(ACTIONS, colour))
                .frames(2, colour, 3, 4, 5, 6, 7, 8, 9, 10, 11, 24, 25, 26)    // walk, hurt, corpse
                .frames(4, colour, 21, 22, 23, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36) // dying, parrying
                .frames(5, colour, 15, 16, 17).frames(8, colour, 12, 13, 14, 18, 19, 20)
                .hit(new int[] {0, 24, -20, 8}, 15, 18).hit(new int[] {-10, 10, 0, 24}, 16, 19)
                .hit(new int[] {-10, 10, -36, -8}, 17, 20).bytes();
    }

    /** The boss (type 33), 32x48: 1 hurt, 2 its blow (strikes on frames 5-7), 3 its sweep (16-18), 4 dying. */
    static byte[] boss() {
        Anim boss = new Anim(ACTORS, 0, 0, actions(ACTIONS, 6)).frames(2, 6, 1).frames(8, 6, 2).frames(20, 6, 3)
                .frames(6, 6, 4).hit(new int[] {-40, 40, -48, 24}, 2, 3);
        boss.bounds = new int[] {-16, 16, -48, 0};
        for (int a = 0; a < ACTIONS; a++) {
            boss.boxes[a] = new int[] {-16, 16, -16, 0};
            boss.parts[a] = new int[] {-16, -48, 0, -48, -16, -24, 0, -24};
        }
        return boss.bytes();
    }

    /** An animation set whose frames are each one part at (dx, dy), the sheet frame given, or none for -1. */
    static byte[] animation(int sheet, int dx, int dy, int[]... actions) {
        return new Anim(sheet, dx, dy, actions).bytes();
    }

    /**
     * An animation set: s8 sheet; s16 left, right, top, bottom of all its
     * frames; s8 action count; per action s16 body box and hit box (left,
     * right, top, bottom, from the actor's feet), s8 frame count, per frame s8
     * part count, per part s16 sheet frame, s16 dx, s16 dy. Here every part
     * of a frame shows its sheet frame (none for -1) at the action's places.
     */
    static class Anim {
        final int sheet;
        int[] bounds = {-8, 8, -24, 0};
        final int[][] frames, parts, boxes, hits;

        /** Bodies of 16x8 px at the feet, no hit box; every frame one part at (dx, dy). */
        Anim(int sheet, int dx, int dy, int[]... frames) {
            this.sheet = sheet;
            this.frames = frames.clone();
            parts = new int[frames.length][];
            boxes = new int[frames.length][];
            hits = new int[frames.length][];
            for (int a = 0; a < frames.length; a++) {
                parts[a] = new int[] {dx, dy};
                boxes[a] = new int[] {-8, 8, -8, 0};
                hits[a] = new int[4];
            }
        }

        /** The actions show count frames of the sheet frame. */
        Anim frames(int count, int frame, int... actions) {
            for (int a : actions) {
                frames[a] = new int[count];
                Arrays.fill(frames[a], frame);
            }
            return this;
        }

        /** The actions strike into the box (left, right, top, bottom from the feet). */
        Anim hit(int[] box, int... actions) {
            for (int a : actions) {
                hits[a] = box;
            }
            return this;
        }

        byte[] bytes() {
            Part p = new Part().b(sheet).s(bounds).b(frames.length);
            for (int a = 0; a < frames.length; a++) {
                p.s(boxes[a]).s(hits[a]).b(frames[a].length);
                for (int frame : frames[a]) {
                    p.b(frame < 0 ? 0 : parts[a].length / 2);
                    for (int i = 0; frame >= 0 && i < parts[a].length; i += 2) {
                        p.s(frame, parts[a][i], parts[a][i + 1]);
                    }
                }
            }
            return p.toByteArray();
        }
    }

    /** n actions of the same frames. */
    static int[][] actions(int n, int... frames) {
        int[][] actions = new int[n][];
        Arrays.fill(actions, frames);
        return actions;
    }

    /**
     * map.bin part n: map layer n (TileMap): s16 columns, s16 rows, s8 cell
     * size, s8 tile sheet; per cell the s8 sheet frame; per cell the s8
     * collision code (0 free; 1 wall; 2, 3, 5, 6 sloped corners; 4 stairs;
     * 8 pit). Layer 0: 60x30 cells of 16 px, walled round, with four pillars
     * in its west half.
     */
    static void map() throws IOException {
        int w = 60, h = 30;
        int[][] code = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1 || (x == 7 || x == 22) && (y == 7 || y == 22);
                code[y][x] = wall ? 1 : 0;
            }
        }
        // columns 30-59 widen the area eastwards, to the fighting ground:
        fill(code, 8, 31, 24, 31, 28);  // a pit across the way into the south-east pocket: jump it with 1
        fill(code, 1, 31, 23, 38, 23);  // the pocket's walls
        fill(code, 1, 38, 24, 38, 28);
        fill(code, 1, 27, 9, 29, 11);   // a rock whose corners slope (Hero.update slides along them)
        code[9][27] = 6;
        code[9][29] = 5;
        code[11][27] = 3;
        code[11][29] = 2;
        fill(code, 4, 32, 13, 33, 15);  // stairs (Hero.moveUp and the others step him onto them)
        int[] frame = {0, 1, 3, 3, 4, 3, 3, 0, 2};  // the TILES frame of each code
        Part p = new Part().s(w, h).b(16, TILES);
        Part codes = new Part();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                p.b(frame[code[y][x]]);
                codes.b(code[y][x]);
            }
        }
        write("map.bin", p.bytes(codes.toByteArray()).toByteArray());
    }

    /** Sets the cells from (x0, y0) to (x1, y1) to the code. */
    static void fill(int[][] cells, int code, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            Arrays.fill(cells[y], x0, x1 + 1, code);
        }
    }

    /** The tables read by ResourceLoader, and the help pages read by DataReader.loadText. */
    static void tables() throws IOException {
        String village = "\u65b0\u624b\u6751"; // Novice Village
        String quest = "\u4efb\u52a1"; // quest
        // placeholder items, every id 0-91 of each kind an "item", white: the loot and the chests
        // name ids up to 91 (the grades above a drop, and 91), the potions 0 and 2 of kind 3
        String[] items = new String[92];
        Arrays.fill(items, "\u7269\u54c1"); // item
        int[] white = new int[92], zero = new int[92];
        Arrays.fill(white, 0xFFFFFF);
        int[][] grades = new int[8][];
        Arrays.fill(grades, new int[] {600, 800, 900, 950, 990});
        write("string.bin",
                page("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",         // 0 help: [controls]
                        "\u65b9\u5411\u952e\uff1a\u79fb\u52a8",         // arrows: move
                        "5\u952e\uff1a\u653b\u51fb\u3001\u5bf9\u8bdd",  // 5: attack, talk
                        "1\u952e\uff1a\u8fdc\u7a0b\u653b\u51fb",        // 1: ranged attack
                        "3\u952e\uff1a\u6280\u80fd\u653b\u51fb",        // 3: skill attack
                        "7\u952e\uff1a\u5207\u6362\u6280\u80fd",        // 7: switch skill
                        "9\u952e\uff1a\u65bd\u653e\u6280\u80fd",        // 9: cast the skill
                        "*\u952e\uff1a\u6062\u590d\u751f\u547d",        // *: restore life
                        "#\u952e\uff1a\u6062\u590d\u6cd5\u529b",        // #: restore mana
                        "0\u952e\uff1a\u67e5\u770b\u5730\u56fe",        // 0: view the map
                        "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355",         // left soft key: menu
                        "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",         // right soft key: back
                        "\u3010\u6e38\u620f\u63d0\u793a\u3011",         // [tips]
                        "\u4e0e\u6751\u6c11\u5bf9\u8bdd\u53ef\u4ee5",  // talk to villagers
                        "\u63a5\u53d7\u4efb\u52a1\u3002",                // to take tasks.
                        "\u6253\u8d25\u654c\u4eba\u83b7\u5f97\u7ecf\u9a8c", // defeat enemies for experience
                        "\u548c\u91d1\u94b1\u3002",                       // and money.
                        "\u5347\u7ea7\u540e\u53ef\u5206\u914d\u5c5e\u6027", // a new level gives attribute
                        "\u70b9\uff0c\u5b66\u4e60\u6280\u80fd\u3002",  // points and skills to learn.
                        "\u5728\u83dc\u5355\u4e2d\u4fdd\u5b58\u6e38\u620f\u3002"), // save the game in the menu.
                page("\u3010\u5173\u4e8e\u672c\u6e38\u620f\u3011",   // 1 about: [about this game]
                        "\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14", // an action role-playing
                        "\u6e38\u620f\uff1a\u884c\u8d70\u5730\u56fe\u3001", // game: walk the map,
                        "\u6253\u8d25\u654c\u4eba\u3001\u63a5\u53d7\u4efb", // defeat enemies, take
                        "\u52a1\u3001\u5347\u7ea7\u5b66\u4e60\u6280\u80fd\u3002", // tasks, level up, learn skills.
                        "",
                        "\u672c\u7248\u672c\u7684\u56fe\u7247\u548c\u6587\u5b57", // this version's pictures and texts
                        "\u4e3a\u6d4b\u8bd5\u7528\u7684\u5360\u4f4d\u6570\u636e\u3002"), // are placeholders for testing.
                strings(new String[] {village}),         // 2 world map: the name of each cell
                ints(new int[] {0}),                     // 3 unit data
                strings(new String[] {village, "0"}),    // 4 each zone: its name, its task ids
                strings(new String[] {                   // 5 prologue, one text in lines of 180 px:
                    "\u5f88\u4e45\u4ee5\u524d\uff0c\u5996\u9b54\u6a2a\u884c\u4eba\u95f4\uff0c" // long ago demons roamed the world,
                    + "\u6751\u5e84\u4e00\u4e2a\u63a5\u4e00\u4e2a\u5730\u9677\u5165\u9ed1\u6697\u3002" // and village after village fell into darkness.
                    + "\u65b0\u624b\u6751\u7684\u5c11\u5e74\u81ea\u5e7c\u4e60\u6b66\uff0c" // A youth of Novice Village, trained in arms from a child,
                    + "\u7acb\u8a93\u8981\u8ba9\u4e61\u4eb2\u4eec\u91cd\u89c1\u5149\u660e\u3002" // vowed to bring his people back to the light.
                    + "\u8fd9\u4e00\u5929\uff0c\u4ed6\u544a\u522b\u4e86\u4eb2\u4eba\uff0c\u63d0\u8d77\u957f\u5251\uff0c" // This day he left his family, took up his sword
                    + "\u8e0f\u4e0a\u4e86\u8ba8\u4f10\u5996\u9b54\u7684\u65c5\u9014\u3002"}), // and set out to fight the demons.
                strings(new String[] {quest, quest}),    // 6 quests 0-28: title, label
                strings(new String[] {"", "\u5267\u60c5"}), // 7 story texts ("story")
                ints(new int[] {120, 160, 0}),           // 8 world map cells: x, y, task ids
                strings(items, items, items, items),     // 9 item names by kind 0-3
                ints(new int[] {0}),                     // 10 quests that open level gates
                strings(new String[] {quest, quest}),    // 11 quests 29-: title, label
                ints(new int[] {1, 10, 10}, new int[] {3, 15, 10}, // 12 gold by enemy type: type, base, random
                        new int[] {7, 40, 20}, new int[] {33, 200, 100}),
                ints(grades),                            // 13 drop grade thresholds by level/3
                ints(new int[] {0}, new int[] {1}),      // 14 task ids, and the level each asks for
                ints(white, white, white, white,         // 15 items (Clock): colour by kind 0-3,
                        zero, zero, zero, zero,          //    gem effect, stat, value, type code by id,
                        new int[] {-1, -1, 0, 1}),       //    first and last gem id, socket cost, roll range
                strings(new String[] {"33", "\u9996\u9886"},   // 16 bosses: type, name ("boss",
                        new String[] {"7", "\u86ee\u725b"}));    //    "wild ox")
        // the 35 skills (Hero.initSkills): name, description
        String[][] skills = {
            {"\u8fde\u65a9", "\u653b\u51fb\u4e2d\u518d\u63095\u952e\u51fa\u7b2c\u4e8c\u65a9"}, // 0 combo: 5 again in the stroke, a 2nd
            {"\u4e09\u8fde\u65a9", "\u7b2c\u4e8c\u65a9\u4e2d\u518d\u63095\u952e\u51fa\u7b2c\u4e09\u65a9"}, // 1 combo: 5 in the 2nd, a 3rd
            {"\u51b2\u523a\u65a9", "\u5954\u8dd1\u4e2d\u63095\u952e\u51b2\u523a\u653b\u51fb"}, // 2 dash strike: 5 while running
            {"\u51b2\u523a\u65a9\u4e8c", "\u51b2\u523a\u653b\u51fb\u66f4\u8fdc"}, // 3 it reaches farther
            {"\u5251\u672f", "\u6b66\u5668\u653b\u51fb\u529b\u63d0\u5347"}, // 4 weapon attack up
            {"\u7834\u519b", "\u4e09\u8fde\u65a9\u540e\u6309\u4f4f5\u952e\u7ec8\u7ed3"}, // 5 finisher: hold 5 after the 3rd
            {"\u7834\u519b\u4e8c", "\u7ec8\u7ed3\u4e00\u51fb\u4f24\u5bb3\u63d0\u5347"}, // 6 it strikes harder
            {"\u7834\u519b\u4e09", "\u7ec8\u7ed3\u4e00\u51fb\u4f24\u5bb3\u5927\u589e"}, // 7 harder still
            {"\u6b66\u795e\u4e00", "\u653b\u51fb\u529b\u63d0\u5347\u4e00\u6210"}, // 8 war god buff: attack +10%
            {"\u6b66\u795e\u4e8c", "\u653b\u51fb\u529b\u63d0\u5347\u4e8c\u6210"}, // 9 war god buff: attack +20%
            {"\u6b66\u795e\u4e09", "\u653b\u51fb\u529b\u63d0\u5347\u4e09\u6210"}, // 10 war god buff: attack +30%
            {"\u6b66\u795e\u56db", "\u653b\u51fb\u529b\u63d0\u5347\u56db\u6210"}, // 11 war god buff: attack +40%
            {"\u6b66\u795e\u4e94", "\u653b\u51fb\u529b\u63d0\u5347\u4e94\u6210"}, // 12 war god buff: attack +50%
            {"\u5143\u795e", "\u5143\u795e\u6062\u590d\u52a0\u5feb"}, // 13 spirit comes back faster
            {"\u84c4\u529b\u65a9", "\u6309\u4f4f5\u952e\u84c4\u529b\u540e\u677e\u5f00\u65a9\u51fa"}, // 14 charge: hold 5, release
            {"\u84c4\u529b\u65a9\u4e8c", "\u84c4\u529b\u66f4\u5feb\u4f24\u5bb3\u66f4\u9ad8"}, // 15 charges faster, hits harder
            {"\u84c4\u529b\u65a9\u4e09", "\u84c4\u529b\u6700\u5feb\u4f24\u5bb3\u6700\u9ad8"}, // 16 fastest, hardest
            {"\u5438\u9b42\u4e00", "\u4f24\u5bb3\u8f6c\u5316\u4e3a\u751f\u547d\u548c\u5143\u795e"}, // 17 drain buff: damage turns into health and spirit
            {"\u5438\u9b42\u4e8c", "\u4f24\u5bb3\u8f6c\u5316\u4e3a\u751f\u547d\u548c\u5143\u795e"}, // 18 drain buff: damage turns into health and spirit
            {"\u5438\u9b42\u4e09", "\u4f24\u5bb3\u8f6c\u5316\u4e3a\u751f\u547d\u548c\u5143\u795e"}, // 19 drain buff: damage turns into health and spirit
            {"\u5438\u9b42\u56db", "\u4f24\u5bb3\u8f6c\u5316\u4e3a\u751f\u547d\u548c\u5143\u795e"}, // 20 drain buff: damage turns into health and spirit
            {"\u5438\u9b42\u4e94", "\u4f24\u5bb3\u8f6c\u5316\u4e3a\u751f\u547d\u548c\u5143\u795e"}, // 21 drain buff: damage turns into health and spirit
            {"\u94c1\u9aa8", "\u9632\u5177\u6548\u679c\u63d0\u5347"}, // 22 armour up
            {"\u5251\u610f", "\u8fde\u65a9\u4f24\u5bb3\u63d0\u5347"}, // 23 combo strokes harder
            {"\u56de\u8eab\u65a9", "\u63093\u952e\u540e\u64a4\u4e00\u6b65"}, // 24 back-step: 3
            {"\u56de\u8eab\u65a9\u4e8c", "\u540e\u64a4\u66f4\u8fdc"}, // 25 steps farther
            {"\u706b\u836f\u4e00", "\u653e\u7f6e\u706b\u836f\uff0c\u654c\u4eba\u78b0\u5230\u5373\u70b8"}, // 26 gunpowder charge, blows up on touch
            {"\u706b\u836f\u4e8c", "\u653e\u7f6e\u706b\u836f\uff0c\u654c\u4eba\u78b0\u5230\u5373\u70b8"}, // 27 gunpowder charge, blows up on touch
            {"\u706b\u836f\u4e09", "\u653e\u7f6e\u706b\u836f\uff0c\u654c\u4eba\u78b0\u5230\u5373\u70b8"}, // 28 gunpowder charge, blows up on touch
            {"\u706b\u836f\u56db", "\u653e\u7f6e\u706b\u836f\uff0c\u654c\u4eba\u78b0\u5230\u5373\u70b8"}, // 29 gunpowder charge, blows up on touch
            {"\u706b\u836f\u4e94", "\u653e\u7f6e\u706b\u836f\uff0c\u654c\u4eba\u78b0\u5230\u5373\u70b8"}, // 30 gunpowder charge, blows up on touch
            {"\u5f15\u7ebf", "\u653e\u7f6e\u5f15\u7ebf\u706b\u836f\uff0c\u518d\u63099\u952e\u5f15\u7206"}, // 31 fused charge: 9 again sets it off
            {"\u9677\u9631", "\u653e\u7f6e\u9677\u9631\u56f0\u4f4f\u654c\u4eba"}, // 32 trap: holds an enemy
            {"\u6bd2\u9677\u9631", "\u9677\u9631\u9644\u5e26\u6bd2\u4f24"}, // 33 the trap poisons
            {"\u4f1a\u5fc3", "\u4f1a\u5fc3\u4e00\u51fb\u51e0\u7387\u63d0\u5347"}, // 34 critical strikes more often
        };
        // tier, attribute asked (0 strength, 1 body, 2 spirit, 3 none), price, attribute points asked,
        // prerequisite (-1 none), top level, spirit cost
        int[][] skillData = {
            {1, 0, 50, 0, -1, 1, 2}, // 0
            {2, 0, 100, 0, 0, 1, 3}, // 1
            {1, 0, 300, 3, -1, 1, 5}, // 2
            {2, 0, 800, 8, 2, 1, 8}, // 3
            {1, 0, 500, 5, -1, 5, 0}, // 4
            {1, 0, 600, 5, 1, 1, 10}, // 5
            {2, 0, 1200, 10, 5, 1, 15}, // 6
            {3, 0, 2000, 15, 6, 1, 20}, // 7
            {1, 0, 150, 0, -1, 1, 10}, // 8
            {2, 0, 600, 5, 8, 1, 15}, // 9
            {3, 0, 1200, 10, 9, 1, 20}, // 10
            {4, 0, 2000, 15, 10, 1, 25}, // 11
            {5, 0, 3000, 20, 11, 1, 30}, // 12
            {1, 2, 300, 3, -1, 5, 0}, // 13
            {1, 1, 400, 3, -1, 1, 10}, // 14
            {2, 1, 1000, 8, 14, 1, 15}, // 15
            {3, 1, 2000, 15, 15, 1, 20}, // 16
            {1, 2, 400, 3, -1, 1, 10}, // 17
            {2, 2, 800, 6, 17, 1, 15}, // 18
            {3, 2, 1500, 10, 18, 1, 20}, // 19
            {4, 2, 2500, 15, 19, 1, 25}, // 20
            {5, 2, 4000, 20, 20, 1, 30}, // 21
            {1, 1, 500, 5, -1, 5, 0}, // 22
            {1, 0, 400, 3, -1, 5, 0}, // 23
            {1, 1, 200, 0, -1, 1, 5}, // 24
            {2, 1, 800, 8, 24, 1, 8}, // 25
            {1, 3, 150, 0, -1, 1, 5}, // 26
            {2, 3, 600, 0, 26, 1, 5}, // 27
            {3, 3, 1200, 0, 27, 1, 5}, // 28
            {4, 3, 2000, 0, 28, 1, 5}, // 29
            {5, 3, 3000, 0, 29, 1, 5}, // 30
            {1, 3, 500, 0, 26, 1, 5}, // 31
            {1, 3, 300, 0, -1, 1, 5}, // 32
            {2, 3, 1000, 0, 32, 1, 8}, // 33
            {1, 2, 500, 5, -1, 5, 0}, // 34
        };
        write("skill.bin",
                ints(column(skillData, 0)), strings(column(skills, 0)), strings(column(skills, 1)),
                ints(column(skillData, 1)), ints(column(skillData, 2)), ints(column(skillData, 3)),
                ints(column(skillData, 4)), ints(column(skillData, 5)), ints(column(skillData, 6)),
                strings(new String[] {                   // 9 loading tips, one picked at random:
                    "\u6309" + "5\u952e\u4e0e\u6751\u6c11\u5bf9\u8bdd\u3002",     // press 5 to talk to villagers.
                    "\u9760\u8fd1\u654c\u4eba\u6309" + "5\u952e\u653b\u51fb\u3002", // near an enemy press 5 to attack.
                    "\u6309" + "0\u952e\u53ef\u4ee5\u67e5\u770b\u5730\u56fe\u3002", // press 0 to view the map.
                    "\u6309*\u952e\u4f7f\u7528\u836f\u8349\u6062\u590d\u751f\u547d\u3002", // press * to use a herb and restore life.
                    "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002", // the left soft key opens the menu, where you can save.
                    "\u5347\u7ea7\u540e\u8bb0\u5f97\u5b66\u4e60\u65b0\u6280\u80fd\u3002"})); // after a new level, remember to learn new skills.
        // 0 the hero: hp, per level; attack, per level; defence, per level; mp, per level; -, -; hit (Hero.maxHp),
        //   spirit regen (Hero.maxMp: half of it each 80 frames), luck
        // 1-13 enemies: hp, per level; attack, per level; defence, per level; exp, per level; speed; 4 drops; reach
        byte[][] enemies = copies(14, ints(new int[] {30, 5, 5, 1, 1, 1, 10, 2, 1, 1, 1, 1, 1, 16}));
        enemies[1] = ints(new int[] {30, 10, 8, 2, 2, 1, 100, 20, 2, 0, 0, 0, 0, 80});  // types 1, 19 (Unit.spawnRing)
        enemies[2] = ints(new int[] {30, 10, 7, 2, 2, 1, 100, 20, 2, 0, 0, 0, 0, 80});  // type 3
        enemies[4] = ints(new int[] {120, 20, 20, 4, 5, 1, 150, 30, 3, 0, 0, 0, 0, 80}); // type 7
        enemies[12] = ints(new int[] {400, 50, 45, 5, 6, 2, 500, 50, 0, 0, 0, 0, 0, 100}); // the boss, 33
        enemies[0] = ints(new int[] {100, 10, 10, 2, 5, 1, 50, 5, 0, 0, 100, 10, 5});
        write("enemy.bin", enemies);
    }

    /**
     * Help pages (DataReader.loadText, turned by GameScreen.drawPager): s16
     * line count, s8 lines a page, s8 x, s8 y, s8 width in px, s16 byte
     * length, UTF-16LE. Lines end at '\n', each short enough not to wrap at
     * the width (at most 10 characters of 12 px); 12 lines a page from
     * (60, 40), 120 px wide, above the page number at y 285.
     */
    static byte[] page(String... lines) {
        return new Part().s(lines.length).b(12, 60, 40, 120).text(String.join("\n", lines)).toByteArray();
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

    /** The column c of a table, as rows of one cell: a skill table. */
    static int[][] column(int[][] table, int c) {
        int[][] rows = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            rows[i] = new int[] {table[i][c]};
        }
        return rows;
    }

    static String[][] column(String[][] table, int c) {
        String[][] rows = new String[table.length][];
        for (int i = 0; i < table.length; i++) {
            rows[i] = new String[] {table[i][c]};
        }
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

    /** The actor slots of area 0 (scene part 0): its lists and the scripts' tracks name them by these. */
    static final int HERO = 0, VILLAGER = 1, ENEMY = 2, FLANKER = 3, CHEST = 4, SPIRIT_JAR = 5, HEALTH_CREATURE = 6,
            POCKET_CHEST = 7, CHARGER = 8, SHOOTER = 9, BOSS = 10;

    /**
     * scene.bin part n: the scene of task n (GameScene.loadScene). Part 0:
     * regions of 480x480 px (the west and the east half), map layer 0; actor
     * pools; the actors of the slots above: those of the west half spawned
     * when the scene starts, those of the east half when the camera enters it.
     */
    static void scene() throws IOException {
        Part p = new Part().s(480, 480);  // region width, height
        p.b(1, 0, 0);                     // 1 map layer: -, layer 0
        p.b(9);                           // pools, actor type and size: enemies 1, 3, 7, 19; the NPC 11; the boss 33;
        p.b(1, 1, 3, 1, 7, 1, 19, 1, 11, 1, 33, 1, 30, 2, 46, 1, 47, 1); // chests 30, the jar 46, the creature 47
        p.b(0);                           // no scene scripts
        byte[][] actors = new byte[11][]; // s8 bytes past 7; type, s16 x, s16 y, action, palette, the type's own
        actors[HERO] = new Part().b(0).b(0).s(240, 240).b(0, 0).toByteArray();
        actors[VILLAGER] = new Part().b(4).b(11).s(288, 240).b(0, 0).b(0, 0, 0, 0).toByteArray(); // not patrolling
        actors[ENEMY] = unit(1, 400, 240, 1);      // chases and flanks
        actors[FLANKER] = unit(3, 464, 320, 1);    // chases and flanks, keener to strike
        actors[CHEST] = new Part().b(4).b(30).s(304, 448).b(0, 0).b(0, 0, 0, 0).toByteArray(); // drops: item 0
        actors[POCKET_CHEST] = new Part().b(4).b(30).s(560, 432).b(0, 0).b(0, 0, 0, 0).toByteArray(); // past the pit
        actors[SPIRIT_JAR] = new Part().b(0).b(46).s(336, 400).b(0, 0).toByteArray();
        actors[HEALTH_CREATURE] = new Part().b(3).b(47).s(400, 440).b(0, 0).b(0, 0, 0).toByteArray(); // variant 0
        actors[CHARGER] = unit(7, 720, 320, 1);    // lunges at the hero
        actors[SHOOTER] = unit(19, 800, 160, 1);   // casts bolts at him
        actors[BOSS] = unit(33, 880, 352, 5);
        p.b(actors.length);
        for (byte[] actor : actors) {
            p.bytes(actor);
        }
        p.b(0, 0);                        // regions 0 and 1: no scene scripts
        p.b(8, HERO, VILLAGER, ENEMY, FLANKER, CHEST, SPIRIT_JAR, HEALTH_CREATURE, POCKET_CHEST); // spawned at the start
        p.b(0);                           // region 0: no actors spawned on entering it
        p.b(3, CHARGER, SHOOTER, BOSS);   // region 1 (ascending slots)
        write("scene.bin", p.toByteArray());
    }

    /** An enemy's record: level, move type 0 (keeps near its place), no spread, not stopped. */
    static byte[] unit(int type, int x, int y, int level) {
        return new Part().b(8).b(type).s(x, y).b(0, 0).b(level, 0, 0, 0, 0, 0, 0, 0).toByteArray();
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
        p.b(0, HERO, 1).s(0).b(0).b(0x74);
        p.b(0, VILLAGER, 1).s(1).b(1);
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

    /**
     * A sprite of n frames of w x h and its sheet: a labelled frame has a cell
     * of its own in the sheet, the others share the clear cell 0.
     */
    static class Sheet {
        final int w, h;
        final int[] xs;  // the x of each frame's cell
        int used = 1;
        final BufferedImage image;
        final Graphics2D g;

        Sheet(int n, int w, int h) {
            this.w = w;
            this.h = h;
            xs = new int[n];
            image = new BufferedImage(w * (n + 1), h, BufferedImage.TYPE_INT_ARGB);
            g = image.createGraphics();
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(h, 13)));
        }

        /** Frame i: a block of fill (none: clear) with text centred on it in ink. */
        void label(int i, Color fill, Color ink, String text) {
            int x = used++ * w;
            xs[i] = x;
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(x, 0, w, h);
            }
            FontMetrics m = g.getFontMetrics();
            g.setColor(ink);
            g.drawString(text, x + (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }

        /** The sprite, as sprite() writes it. */
        byte[] sprite() {
            Part p = new Part().b(0, 0).s(xs.length);
            for (int x : xs) {
                p.s(x, 0).b(w, h);
            }
            return p.b(1).toByteArray();
        }

        byte[] png() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image.getSubimage(0, 0, used * w, h), "png", out);
            return out.toByteArray();
        }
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
