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
 * the enemy, the NPC, the chest and the walls, labelled blocks for the main
 * menu, the soft keys and the save pad, the HUD digits, and the tables and
 * texts the way from power-on to walking in area 0 reads; the item tables
 * and the chest's items are filled in. Texts are in the game's Chinese, as
 * Java unicode escapes with their meaning beside them.
 */
public class MakeData {

    static File dir;

    /** The sprite sheets of the actors (sheet frames 0 hero, 1 enemy, 2 NPC) and of the map tiles (0 floor, 1 wall). */
    static final int ACTORS = 0, TILES = 1;
    /** Actions in every animation set: actors use up to 71. */
    static final int ACTIONS = 72;
    /** The main menu's items, top to bottom (GameScreen.drawOpeningMenu). */
    static final String[] MENU = {
        "\u65b0\u6e38\u620f",          // new game
        "\u7ee7\u7eed\u6e38\u620f",    // continue
        "\u58f0\u97f3\u8bbe\u7f6e",    // sound settings
        "\u6e38\u620f\u5e2e\u52a9",    // help
        "\u5173\u4e8e",                // about
        "\u9000\u51fa"};               // exit
    /** The save pad's sheet: frame 0 the pad, 1 the pad lit while the hero stands on it. */
    static final int PAD = 40;
    /** Actor slots of area 0's scene (0 the hero, 1 the villager, 2 the enemy). */
    static final int SAVE_PAD = 3, CHEST = 4, SKILL_MASTER = 5, HUNTER = 6;
    /**
     * Quests by id, {title (the HUD tracker), label}, as script command 5
     * gives them and string.bin part 6 names them for a loaded save. Main
     * quests' ids are in string.bin part 3 row 0 (GameScene.unitData[0]):
     * MAIN_QUEST; the others take the side slots.
     */
    static final int MAIN_QUEST = 0, COLLECT_QUEST = 1, HUNT_QUEST = 2, SPAR_QUEST = 3, MONSTER_QUEST = 4;
    static final String[][] QUESTS = {
        {"\u62dc\u8bbf\u9690\u58eb", "\u6e21\u6cb3\u53bb\u89c1\u6cb3\u5317\u7684\u9690\u58eb\u3002"}, // visit the hermit: cross the river and see the hermit on its north bank.
        {"\u6536\u96c6\u7269\u54c1", "\u5411\u6cb3\u8fb9\u7684\u6e14\u592b\u8981\u4e24\u4ef6\u7269\u54c1\u3002"}, // collect items: get two items from the fisherman at the river.
        {"\u6e05\u9664\u5996\u602a", "\u6253\u8d25\u4e24\u53ea\u5996\u602a\u3002"}, // clear the monsters: defeat two monsters.
        {"\u5207\u78cb", "\u6253\u8d25\u6b66\u5e08\u7684\u5f92\u5f1f\u3002"}, // sparring: defeat the master's pupil.
        {"\u6d88\u706d\u6cb3\u5996", "\u6253\u8d25\u6cb3\u8fb9\u7684\u6cb3\u5996\u3002"}}; // slay the river monster: defeat the monster by the river.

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
        sprites[ACTORS] = sprite(4, 16, 24, 16);
        sheets[ACTORS] = png(16, 24, Color.BLUE, Color.RED, Color.GREEN, new Color(0x8B5A2B));
        Sheet pad = new Sheet(2, 32, 12);        // the save pad, a plate labelled "save" (\u5b58\u6863)
        pad.label(0, new Color(0x206070), Color.WHITE, "\u5b58\u6863");
        pad.label(1, new Color(0x40C0E0), Color.BLACK, "\u5b58\u6863");
        sprites[PAD] = pad.sprite();
        sheets[PAD] = pad.png();
        sprites[TILES] = sprite(2, 16, 16, 16);
        sheets[TILES] = png(16, 16, new Color(0x406030), Color.GRAY);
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
        byte[][] sets = copies(80, animation(ACTORS, 0, 0, actions(ACTIONS, -1)));
        sets[0] = animation(ACTORS, -8, -24, actions(ACTIONS, 0));   // the hero, a 16x24 block on its feet
        sets[1] = animation(ACTORS, -8, -24, actions(ACTIONS, 1));   // the enemy
        sets[11] = animation(ACTORS, -8, -24, actions(ACTIONS, 2));  // the NPC
        int[][] effects = actions(ACTIONS, -1);  // the effects (type 26); GameActor makes action 27 a save pad, 28 lit
        effects[27] = new int[] {0};
        effects[28] = new int[] {1};
        sets[26] = animation(PAD, -16, -6, effects);
        sets[12] = animation(ACTORS, -8, -24, actions(ACTIONS, 3));  // the chest, a brown block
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

    /**
     * An animation set: s8 sheet; s16 left, right, top, bottom of all its
     * frames; s8 action count; per action s16 body box and hit box (left,
     * right, top, bottom, from the actor's feet), s8 frame count, per frame s8
     * part count, per part s16 sheet frame, s16 dx, s16 dy. Here each frame
     * is one part at (dx, dy), the sheet frame given, or no part for -1.
     */
    static byte[] animation(int sheet, int dx, int dy, int[]... actions) {
        Part p = new Part().b(sheet).s(-8, 8, -24, 0).b(actions.length);
        for (int[] frames : actions) {
            p.s(-8, 8, -8, 0).s(-8, 8, -8, 0).b(frames.length);
            for (int frame : frames) {
                if (frame < 0) {
                    p.b(0);
                } else {
                    p.b(1).s(frame, dx, dy);
                }
            }
        }
        return p.toByteArray();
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

    /** Item colours by grade: white, green, blue, purple, orange. */
    static final int[] GRADE = {0xFFFFFF, 0x60E060, 0x60A0FF, 0xC080FF, 0xFFA040};

    /**
     * Equipment, kind 1, by id: its name, and its row of GameScene.unitData
     * (string.bin part 3, row id; row 0 is no item but the main quests' ids,
     * read by Hero.addQuickItem): slot, stat 0, stat 1, stat 2, icon, grade.
     * Slots (Hero.equippedCharms): 0 weapon, 1 helm, 2 armour, 3 bracers,
     * 4 boots. A weapon's stats are attack, -, knockback (Hero.itemStat 0, 4);
     * the other slots' are life, defence, luck (itemStat 3, 1, 2). The quality
     * rolled when one is gained, 0 to ROLL - 1, adds to each (ten times to
     * life); sockets are made at the smithy, and gems in them add to attack,
     * defence or knockback. The icon is 10 + slot.
     */
    static final String[] EQUIPMENT_NAMES = {"",
        "\u94c1\u5251", "\u9752\u94a2\u5251", "\u7384\u94c1\u5251",          // 1-3 iron, blue steel, dark iron sword
        "\u76ae\u5e3d", "\u94c1\u76d4", "\u7384\u94c1\u76d4",                 // 4-6 leather cap, iron helm, dark iron helm
        "\u5e03\u8863", "\u76ae\u7532", "\u9501\u5b50\u7532",                 // 7-9 cloth robe, leather armour, chain mail
        "\u76ae\u62a4\u8155", "\u94c1\u62a4\u8155", "\u7384\u94c1\u62a4\u8155", // 10-12 leather, iron, dark iron bracers
        "\u5e03\u978b", "\u76ae\u9774", "\u94c1\u9774"};                      // 13-15 cloth shoes, leather boots, iron boots
    static final int[][] EQUIPMENT = {
        {0, 5, 0, 10, 10, 0},    // 1 iron sword: attack 5, knockback 10
        {0, 12, 0, 20, 10, 1},   // 2 blue steel sword
        {0, 20, 0, 40, 10, 2},   // 3 dark iron sword
        {1, 10, 2, 0, 11, 0},    // 4 leather cap: life 10, defence 2, luck 0
        {1, 25, 4, 1, 11, 1},    // 5 iron helm
        {1, 40, 7, 2, 11, 2},    // 6 dark iron helm
        {2, 20, 3, 0, 12, 0},    // 7 cloth robe
        {2, 40, 6, 0, 12, 1},    // 8 leather armour
        {2, 70, 10, 1, 12, 2},   // 9 chain mail
        {3, 5, 1, 1, 13, 0},     // 10 leather bracers
        {3, 15, 3, 2, 13, 1},    // 11 iron bracers
        {3, 25, 5, 3, 13, 2},    // 12 dark iron bracers
        {4, 5, 1, 1, 14, 0},     // 13 cloth shoes
        {4, 15, 2, 2, 14, 1},    // 14 leather boots
        {4, 25, 4, 3, 14, 2}};   // 15 iron boots
    /** The main quests' ids (unitData row 0). */
    static final int[] MAIN_QUESTS = {MAIN_QUEST};
    /** Equipment quality is rolled in 0 to ROLL - 1 (Clock.gemRollRange). */
    static final int ROLL = 4;

    /**
     * Materials (kind 0) and gems (kind 2) share one id space (Hero.addItem):
     * families of five grades, id = family + grade, the way loot adds a grade
     * to a drop table's id (Actor and Unit loot). Names are the family's and
     * the grade's; colours the grade's. Ids 35-90 are free, 91 is the rare
     * material that the smithy's forge adds (GameScreen, countItems(0, 91)).
     */
    static final String[] GRADE_NAMES = {"\u7c97", "\u826f", "\u7cbe", "\u73cd", "\u6781"}; // crude, good, fine, precious, supreme
    static final String[] MATERIALS = {                // families 0, 5, 10, 15
        "\u94c1\u77ff\u77f3", "\u517d\u76ae", "\u517d\u9aa8", "\u7075\u8349"}; // iron ore, hide, bone, spirit herb
    static final int FIRST_GEM = 20, LAST_GEM = 34, RARE = 91;
    /**
     * Gems, families 20, 25, 30 (Clock.gemInfo): the effect a hit of the
     * weapon may roll (ActorBase: 0 damage +1/5, 1 hit effect 18, 2 damage
     * +10), the stat it adds to (1 attack, 2 defence, 3 knockback), then its
     * value by grade, which is also its weight in that roll (of 100).
     */
    static final String[] GEMS = {"\u7ea2\u5b9d\u77f3", "\u84dd\u5b9d\u77f3", "\u9ec4\u7389"}; // ruby, sapphire, topaz
    static final int[][] GEM_EFFECTS = {
        {0, 1, 2, 4, 6, 9, 12},     // ruby: attack
        {1, 2, 1, 2, 4, 6, 8},      // sapphire: defence
        {2, 3, 5, 10, 15, 20, 30}}; // topaz: knockback
    /** The hero's gold for each gem set into a socket (Hero.socketGem). */
    static final int SOCKET_COST = 200;

    /** Potions, kind 3, by id (Hero.useConsumable): 0 life +70 (the * key), 1 defence +20 a while, 2 spirit +80 (the # key). */
    static final String[] POTIONS = {"\u6ecb\u8865\u836f\u5242", "\u62a4\u4f53\u836f\u5242", "\u8865\u6c14\u836f\u5242"}; // nourishing, guarding, breath potion
    static final int[] POTION_COLOURS = {0xFF8080, 0xFFE080, 0x80C0FF};

    /** The tables read by ResourceLoader, and the help pages read by DataReader.loadText. */
    static void tables() throws IOException {
        String village = "\u65b0\u624b\u6751"; // Novice Village
        String quest = "\u4efb\u52a1"; // quest
        int[][] units = new int[EQUIPMENT.length + 1][];
        int[] equipColours = new int[units.length];
        units[0] = MAIN_QUESTS;
        for (int id = 1; id < units.length; id++) {
            units[id] = Arrays.copyOf(EQUIPMENT[id - 1], 5);
            equipColours[id] = GRADE[EQUIPMENT[id - 1][5]];
        }
        String[] itemNames = new String[RARE + 1];
        Arrays.fill(itemNames, "");
        int[] colours = new int[RARE + 1], effects = new int[RARE + 1], stats = new int[RARE + 1];
        int[] values = new int[RARE + 1], icons = new int[RARE + 1];
        for (int id = 0; id < FIRST_GEM; id++) {
            itemNames[id] = MATERIALS[id / 5] + "\u00b7" + GRADE_NAMES[id % 5];
            colours[id] = GRADE[id % 5];
            icons[id] = 20 + id / 5;
        }
        for (int id = FIRST_GEM; id <= LAST_GEM; id++) {
            int[] gem = GEM_EFFECTS[(id - FIRST_GEM) / 5];
            itemNames[id] = GEMS[(id - FIRST_GEM) / 5] + "\u00b7" + GRADE_NAMES[id % 5];
            colours[id] = GRADE[id % 5];
            effects[id] = gem[0];
            stats[id] = gem[1];
            values[id] = gem[2 + id % 5];
            icons[id] = 30 + (id - FIRST_GEM) / 5;
        }
        itemNames[RARE] = "\u7384\u94c1\u7cbe"; // dark iron essence
        colours[RARE] = GRADE[4];
        icons[RARE] = 24;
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
                        "\u5728\u5b58\u6863\u70b9\u6309" + "5\u952e\u5b58\u6863\u3002"), // press 5 on a save pad to save.
                page("\u3010\u5173\u4e8e\u672c\u6e38\u620f\u3011",   // 1 about: [about this game]
                        "\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14", // an action role-playing
                        "\u6e38\u620f\uff1a\u884c\u8d70\u5730\u56fe\u3001", // game: walk the map,
                        "\u6253\u8d25\u654c\u4eba\u3001\u63a5\u53d7\u4efb", // defeat enemies, take
                        "\u52a1\u3001\u5347\u7ea7\u5b66\u4e60\u6280\u80fd\u3002", // tasks, level up, learn skills.
                        "",
                        "\u672c\u7248\u672c\u7684\u56fe\u7247\u548c\u6587\u5b57", // this version's pictures and texts
                        "\u4e3a\u6d4b\u8bd5\u7528\u7684\u5360\u4f4d\u6570\u636e\u3002"), // are placeholders for testing.
                strings(new String[] {village}),         // 2 world map: the name of each cell
                ints(units),                             // 3 main quests, then the equipment rows
                strings(new String[] {village, "0"}),    // 4 each zone: its name, its task ids
                strings(new String[] {                   // 5 prologue, one text in lines of 180 px:
                    "\u5f88\u4e45\u4ee5\u524d\uff0c\u5996\u9b54\u6a2a\u884c\u4eba\u95f4\uff0c" // long ago demons roamed the world,
                    + "\u6751\u5e84\u4e00\u4e2a\u63a5\u4e00\u4e2a\u5730\u9677\u5165\u9ed1\u6697\u3002" // and village after village fell into darkness.
                    + "\u65b0\u624b\u6751\u7684\u5c11\u5e74\u81ea\u5e7c\u4e60\u6b66\uff0c" // A youth of Novice Village, trained in arms from a child,
                    + "\u7acb\u8a93\u8981\u8ba9\u4e61\u4eb2\u4eec\u91cd\u89c1\u5149\u660e\u3002" // vowed to bring his people back to the light.
                    + "\u8fd9\u4e00\u5929\uff0c\u4ed6\u544a\u522b\u4e86\u4eb2\u4eba\uff0c\u63d0\u8d77\u957f\u5251\uff0c" // This day he left his family, took up his sword
                    + "\u8e0f\u4e0a\u4e86\u8ba8\u4f10\u5996\u9b54\u7684\u65c5\u9014\u3002"}), // and set out to fight the demons.
                strings(QUESTS),                         // 6 quests 0-28: title, label
                strings(new String[] {"", "\u5267\u60c5"}), // 7 story texts ("story")
                ints(new int[] {120, 160, 0}),           // 8 world map cells: x, y, task ids
                strings(itemNames, EQUIPMENT_NAMES, itemNames, POTIONS), // 9 item names by kind 0-3, by id
                ints(new int[] {0}),                     // 10 quests that open level gates
                strings(new String[] {quest, quest}),    // 11 quests 29-: title, label
                ints(new int[] {1, 5, 5}),               // 12 gold by enemy type: type, base, random
                ints(grades),                            // 13 drop grade thresholds by level/3
                ints(new int[] {0}, new int[] {1}),      // 14 task ids, and the level each asks for
                ints(colours, equipColours, colours, POTION_COLOURS, // 15 items (Clock): colour by kind 0-3 and id,
                        effects, stats, values, icons,   //    gem effect, stat, value, icon of materials and gems by id,
                        new int[] {FIRST_GEM, LAST_GEM, SOCKET_COST, ROLL}), // first and last gem id, socket cost, roll range
                strings(new String[] {"33", "\u9996\u9886"})); // 16 bosses: type, name ("boss")
        // the 35 skills (Hero.initSkills): name, description; and tier, attribute asked (0 strength, 1 body,
        // 2 spirit, 3 none), price, attribute points asked, prerequisite (-1 none), top level, spirit cost.
        // The skill master teaches rows 0, 1 and 4; the others are placeholders of no attribute, not listed.
        String[][] skills = new String[35][];
        int[][] skillData = new int[35][];
        for (int i = 0; i < 35; i++) {
            skills[i] = new String[] {"\u6280\u80fd" + (i + 1), "\u6280\u80fd" + (i + 1)}; // skill n
            skillData[i] = new int[] {0, 3, 0, 0, -1, 1, 0};
        }
        skills[0] = new String[] {"\u8fde\u65a9", "\u653b\u51fb\u4e2d\u518d\u63095\u952e\u51fa\u7b2c\u4e8c\u65a9"}; // combo: 5 again in the stroke, a 2nd
        skills[1] = new String[] {"\u4e09\u8fde\u65a9", "\u7b2c\u4e8c\u65a9\u4e2d\u518d\u63095\u952e\u51fa\u7b2c\u4e09\u65a9"}; // combo: 5 in the 2nd, a 3rd
        skills[4] = new String[] {"\u5251\u672f", "\u6b66\u5668\u653b\u51fb\u529b\u63d0\u5347"}; // weapon attack up
        skillData[0] = new int[] {1, 0, 50, 0, -1, 1, 2};   // a new hero (500 gold) can learn it
        skillData[1] = new int[] {2, 0, 100, 0, 0, 1, 3};   // its second tier, once it is learned
        skillData[4] = new int[] {1, 0, 500, 5, -1, 5, 0};  // asks 5 strength, five levels
        write("skill.bin",
                ints(column(skillData, 0)), strings(column(skills, 0)), strings(column(skills, 1)),
                ints(column(skillData, 1)), ints(column(skillData, 2)), ints(column(skillData, 3)),
                ints(column(skillData, 4)), ints(column(skillData, 5)), ints(column(skillData, 6)),
                strings(new String[] {                   // 9 loading tips, one picked at random:
                    "\u6309" + "5\u952e\u4e0e\u6751\u6c11\u5bf9\u8bdd\u3002",     // press 5 to talk to villagers.
                    "\u9760\u8fd1\u654c\u4eba\u6309" + "5\u952e\u653b\u51fb\u3002", // near an enemy press 5 to attack.
                    "\u6309" + "0\u952e\u53ef\u4ee5\u67e5\u770b\u5730\u56fe\u3002", // press 0 to view the map.
                    "\u6309*\u952e\u4f7f\u7528\u836f\u8349\u6062\u590d\u751f\u547d\u3002", // press * to use a herb and restore life.
                    "\u7ad9\u5728\u5b58\u6863\u70b9\u4e0a\u6309" + "5\u952e\u4fdd\u5b58\u6e38\u620f\u3002", // stand on a save pad and press 5 to save the game.
                    "\u5347\u7ea7\u540e\u8bb0\u5f97\u5b66\u4e60\u65b0\u6280\u80fd\u3002"})); // after a new level, remember to learn new skills.
        // 0 the hero: hp, per level; attack, per level; defence, per level; mp, per level; -, -; max hp, max mp, luck
        // 1-13 enemies: hp, per level; attack, per level; defence, per level; exp, per level; speed; 4 drops; reach
        byte[][] enemies = copies(14, ints(new int[] {30, 5, 5, 1, 1, 1, 10, 2, 1, 1, 1, 1, 1, 16}));
        enemies[0] = ints(new int[] {100, 10, 10, 2, 5, 1, 50, 5, 0, 0, 100, 100, 5});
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

    /**
     * scene.bin part n: the scene of task n (GameScene.loadScene). Part 0: one
     * region of 480x480 px, map layer 0; actor pools; actors: 0 the hero,
     * 1 the NPC (its script is task.bin's slot 1), 2 the enemy, SAVE_PAD the
     * save pad left of the hero, CHEST the chest (an NPC of type 12 that one
     * talks to), SKILL_MASTER the skill master and HUNTER the hunter (NPCs),
     * all spawned when the scene starts.
     */
    static void scene() throws IOException {
        Part p = new Part().s(480, 480);  // region width, height
        p.b(1, 0, 0);                     // 1 map layer: -, layer 0
        p.b(3, 1, 1, 11, 3, 12, 1);       // pools: actor type, size: 1 enemy (type 1), 3 NPCs (type 11), 1 chest (type 12)
        p.b(0);                           // no scene scripts
        p.b(7);                           // 7 actors: s8 bytes past 7; type, s16 x, s16 y, action, palette, the type's own
        p.b(0).b(0).s(240, 240).b(0, 0);                          // 0 the hero at (240, 240)
        p.b(4).b(11).s(288, 240).b(0, 0).b(0, 0, 0, 0);          // 1 NPC: not patrolling
        p.b(8).b(1).s(368, 128).b(0, 0).b(1, 0, 0, 0, 0, 0, 0, 0); // 2 enemy: level 1, stays put, not stopped
        p.b(0).b(26).s(176, 240).b(27, 0);                       // SAVE_PAD: an effect (type 26) in action 27
        p.b(4).b(12).s(240, 320).b(0, 0).b(0, 0, 0, 0);          // CHEST south of the hero: not patrolling
        p.b(4).b(11).s(208, 96).b(0, 0).b(0, 0, 0, 0);           // SKILL_MASTER on the row y 96: not patrolling
        p.b(4).b(11).s(240, 176).b(0, 0).b(0, 0, 0, 0);          // HUNTER north of the hero: not patrolling
        p.b(0);                           // region 0: no scene scripts
        p.b(7, 0, 1, 2, SAVE_PAD, CHEST, SKILL_MASTER, HUNTER); // actors spawned when the scene starts
        p.b(0);                           // region 0: no actors spawned on entering it
        write("scene.bin", p.toByteArray());
    }

    /**
     * task.bin part n: the scripts of task n (TaskScript, ScriptTrack,
     * ScriptReader), big-endian: tracks(), track(), script() and the
     * commands below. Part 0: the hero's empty script 0, the NPC's greeting,
     * the chest's two scripts: 0 hands over its items once, sends the chest's
     * track to script 1 and says what it held; 1 says that it is empty. The
     * skill master asks each time with the menu 技能 / 离开 (skills / leave);
     * the hunter offers a side quest, then takes it back when it is done.
     */
    static void task() throws IOException {
        int[][] chest = {                 // kind, id, count
            {1, 1, 1}, {1, 2, 1}, {1, 4, 1}, {1, 7, 1}, {1, 10, 1}, {1, 13, 1}, // iron and blue steel sword, cap, robe, bracers, shoes
            {3, 0, 5}, {3, 2, 5}, {3, 1, 2},  // 5 life and 5 spirit potions, 2 guarding potions
            {0, 0, 3}, {0, 5, 2}, {0, RARE, 1}, // 3 crude iron ore, 2 crude hides, the rare dark iron essence
            {2, FIRST_GEM, 1}, {2, FIRST_GEM + 6, 1}}; // a crude ruby, a good sapphire
        byte[][] gifts = new byte[chest.length + 2][];
        for (int i = 0; i < chest.length; i++) {
            gifts[i] = state(1, chest[i]);
        }
        String name = "\u5b9d\u7bb1"; // chest
        gifts[chest.length] = state(3, 0, CHEST, 1);
        gifts[chest.length + 1] = say(name, // the chest holds equipment, potions, materials and gems; the left soft key opens the menu, look under items.
                "\u7bb1\u5b50\u91cc\u6709\u88c5\u5907\u3001\u836f\u5242\u3001\u6750\u6599\u548c\u5b9d\u77f3\u3002"
                + "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u5728\u201c\u7269\u54c1\u201d\u4e2d\u67e5\u770b\u3002");
        String master = "\u6280\u80fd\u5bfc\u5e08", hunter = "\u730e\u6237"; // the skill master, the hunter
        write("task.bin", tracks(
            track(0, script(0)),
            track(1, script(1, say("\u6751\u6c11", "\u4f60\u597d\uff0c\u52c7\u58eb\uff01\u6751\u5916\u6709\u5996\u602a\u51fa\u6ca1\uff0c\u8bf7\u5c0f\u5fc3\u3002"))), // villager: hello, hero! Monsters roam outside the village, take care.
            track(CHEST, script(0, gifts), script(1, say(name, "\u7bb1\u5b50\u5df2\u7ecf\u7a7a\u4e86\u3002"))), // the chest is empty now.
            track(SKILL_MASTER, script(1, ask(4, master, "\u60f3\u5b66\u4e9b\u4ec0\u4e48\u6280\u80fd\uff1f\u5b66\u8d39\u56e0\u6280\u80fd\u800c\u5f02\u3002"))), // which skill would you learn? The fee depends on the skill.
            track(HUNTER,
                script(1, ask(0, hunter, "\u6751\u5916\u5996\u602a\u8d8a\u6765\u8d8a\u591a\uff0c\u5e2e\u6211\u6253\u8d25\u4e24\u53ea\u597d\u5417\uff1f"), // more and more monsters outside, would you defeat two?
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,
                        quest(3, 0, 2, 1, HUNT_QUEST, 0, 0, 0), // kill 2 of enemy type 1; its mark in area 0
                        next(1))),
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, HUNT_QUEST,
                        say(hunter, "\u8c22\u8c22\u4f60\uff0c\u6751\u5b50\u5b89\u5168\u591a\u4e86\u3002"), // thank you, the village is much safer.
                        state(2, 500), state(0, 0), next(2)), // 500 gold; ends the script
                    say(hunter, "\u5916\u9762\u8fd8\u6709\u5996\u602a\u5462\u3002")), // there are still monsters out there.
                script(1, say(hunter, "\u6709\u7a7a\u5e38\u6765\u5750\u5750\u3002"))))); // drop in when you have time.
    }

    /** A task.bin part: -, s8 tracks, the tracks. */
    static byte[] tracks(byte[]... tracks) {
        return script().b(0, tracks.length).cat(tracks);
    }

    /** A track: -, s8 the actor slot that owns it, s8 scripts, the scripts. */
    static byte[] track(int slot, byte[]... scripts) {
        return script().b(0, slot, scripts.length).cat(scripts);
    }

    /** A script: s16 commands, s8 1 if it runs again at each talk, the commands, 0x74. */
    static byte[] script(int repeats, byte[]... commands) {
        return script().s(commands.length).b(repeats).cat(commands, 0x74);
    }

    /** The bytes of a script, big-endian. */
    static Part script() {
        Part p = new Part();
        p.bigEndian = true;
        return p;
    }

    // script commands (ScriptReader, ScriptCommand); strings are s8 length and UTF-8

    /** 6: a dialog box: s16 speaker, the name, the words. */
    static byte[] say(String name, String words) {
        return script().b(6).s(0).utf(name).utf(words).toByteArray();
    }

    /** 26: a dialog box with the menu of GameScene.setMenuItems (0 accept / decline, 3 fight / leave, 4 skills / leave). */
    static byte[] ask(int menu, String name, String words) {
        return script().b(26).s(menu, 0).utf(name).utf(words).toByteArray();
    }

    /**
     * 16: the commands, if the key's value compares (4 ==) with value. Keys:
     * "\u63a5\u53d7\u4efb\u52a1" 1 if the quest was just accepted ("fight" too), "\u5b8c\u6210\u4efb\u52a1" 1 if
     * the quest arg was handed in now; these skip the commands when false.
     */
    static byte[] when(String key, int compare, int value, int arg, byte[]... commands) {
        return script().b(16).utf(key).b(compare).s(value, arg).cat(commands, 0x74);
    }

    /**
     * 5: gives the quest id (ScriptAction) of a kind: 0 collect p1 of item
     * kind p0, id p1... as p0, p1, p2 = kind, id, count; 1 kill the actor of
     * slot p1 in task p0, then the hero's script p2; 3 kill p1 enemies of
     * type p2; 4 done as given. Its world map mark is task map; it is handed
     * in to the actor of slot reportSlot in task reportTask (0: the giver).
     */
    static byte[] quest(int kind, int p0, int p1, int p2, int id, int map, int reportTask, int reportSlot) {
        return script().b(5).b(kind).s(p0, p1, p2, id, map, reportTask, reportSlot, 0)
                .utf(QUESTS[id][1]).utf(QUESTS[id][0]).toByteArray();
    }

    /**
     * 12: a change (TaskScript.runStateCommand): 0 ends the script; 1 gives
     * item kind, id, count; 2 gold; 3 task, slot, script: sets an actor's
     * next script, 1 more marks it; 4 experience; 5 the story level.
     */
    static byte[] state(int type, int... p) {
        return script().b(12).b(type).s(Arrays.copyOf(p, 4)).toByteArray();
    }

    /** 25: the talker's next script. */
    static byte[] next(int script) {
        return script().b(25).b(script).toByteArray();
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

        /** These bytes, then the parts, then the end bytes given. */
        byte[] cat(byte[][] parts, int... end) {
            for (byte[] part : parts) {
                bytes(part);
            }
            return b(end).toByteArray();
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
