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
 * the enemy, the NPC, the chest, the smith and the walls, labelled blocks for
 * the main menu, the soft keys and the save pad, the HUD digits, and the
 * tables and texts the way from power-on to walking in area 0 reads; the item
 * tables, the chest's items and the smithy's recipes are filled in. Texts are
 * in the game's Chinese, as Java unicode escapes with their meaning beside
 * them.
 */
public class MakeData {

    /**
     * The output folder. main sets it before any write, and every file goes straight into it.
     */
    static File dir;

    /** The sprite sheets of the actors (ACTOR_COLOURS) and of the map tiles (map()). */
    static final int ACTORS = 0, TILES = 1;
    /**
     * The 16x24 blocks of the actors' sheet: 0 hero, 1 enemy, 2 NPC, 3 flanking
     * enemy, 4 charging enemy, 5 shooting enemy, 6 boss, 7 chest, 8 spirit jar,
     * 9 health creature, 10 sword blade, 11 orb, 12 gunpowder and traps, 13 the NPC chest
     * (brown), 14 the smith (slate).
     */
    static final Color[] ACTOR_COLOURS = {Color.BLUE, Color.RED, Color.GREEN, new Color(0x900000), Color.ORANGE,
        new Color(0xA040C0), new Color(0x500070), new Color(0xA07020), Color.CYAN, Color.PINK, Color.WHITE,
        Color.YELLOW, Color.DARK_GRAY, new Color(0x8B5A2B), new Color(0x505060)};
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
    /** The effects' sheet: frame 0 the save pad, 1 the pad lit while the hero stands on it, 2 a blast. */
    static final int PAD = 40;
    /** Sprites of the world's people: the NPCs (frames 0-4), the turtle, the marks over NPCs and on the world map. */
    static final int PEOPLE = 61, TURTLE_SHEET = 62, MARKS = 64;

    /** Scenes (scene.bin and task.bin part = task id): the village, the riverside (the turtle's water only bears the hero in tasks 9, 10, 22, 23: GameScene.isSpecialTask), the summit of the ending. */
    static final int VILLAGE = 0, RIVER = 9, SUMMIT = 52, SCENES = 61;
    /** The village's actor slots (its lists and the scripts' tracks name them by these) and scene scripts. */
    static final int HERO = 0, VILLAGER = 1, ENEMY = 2, SAVE_PAD = 3, CHEST = 4, QUEST_GIVER = 5, ELDER = 6, FIGHTER = 7,
            SMITH = 8, MERCHANT = 9, GEM_SETTER = 10, GAMBLER = 11, SKILL_MASTER = 12, HUNTER = 13, FLANKER = 14,
            LOOT_CHEST = 15, SPIRIT_JAR = 16, HEALTH_CREATURE = 17, POCKET_CHEST = 18, CHARGER = 19, SHOOTER = 20, BOSS = 21;
    /**
     * Indexes in the village's list of scene scripts, so the trigger() calls in scene() must come
     * in this order.
     */
    static final int WEST_EXIT = 0, ELDER_STORY = 1;
    /** The riverside's actor slots (GameScene's trigger 3 lands the turtle of slot 1) and scene scripts. */
    static final int TURTLE = 1, FISHERMAN = 2, HERMIT = 3, RIVER_MONSTER = 4;
    /**
     * Indexes in the riverside's scene-script list, in the order of its trigger() calls.
     */
    static final int EAST_EXIT = 0, NORTH_EXIT = 1, SUMMIT_GATE = 2, LANDING = 3;
    /** The summit's scene script. */
    static final int ENDING = 0;
    /**
     * Quests by id, {title (the HUD tracker), label}, as script command 5
     * gives them and string.bin part 6 names them for a loaded save. Main
     * quests' ids are in string.bin part 3 row 0 (GameScene.unitData[0]):
     * MAIN_QUEST; the others take the side slots.
     */
    static final int MAIN_QUEST = 0, COLLECT_QUEST = 1, HUNT_QUEST = 2, SPAR_QUEST = 3, MONSTER_QUEST = 4;
    /**
     * Indexed by quest id. quest() reads the label from cell 1 and the title from cell 0, so an id
     * past the end throws while the data is built.
     */
    static final String[][] QUESTS = {
        {"\u62dc\u8bbf\u9690\u58eb", "\u6e21\u6cb3\u53bb\u89c1\u6cb3\u5317\u7684\u9690\u58eb\u3002"}, // visit the hermit: cross the river and see the hermit on its north bank.
        {"\u6536\u96c6\u7269\u54c1", "\u5411\u6cb3\u8fb9\u7684\u6e14\u592b\u8981\u4e24\u4ef6\u7269\u54c1\u3002"}, // collect items: get two items from the fisherman at the river.
        {"\u6e05\u9664\u5996\u602a", "\u6253\u8d25\u4e24\u53ea\u5996\u602a\u3002"}, // clear the monsters: defeat two monsters.
        {"\u5207\u78cb", "\u6253\u8d25\u6b66\u5e08\u7684\u5f92\u5f1f\u3002"}, // sparring: defeat the master's pupil.
        {"\u6d88\u706d\u6cb3\u5996", "\u6253\u8d25\u6cb3\u8fb9\u7684\u6cb3\u5996\u3002"}}; // slay the river monster: defeat the monster by the river.
    /** The smith's actor type, an NPC (Actor.create makes types 11-22 and 27 Enemy). */
    static final int SMITH_TYPE = 27;
    /** The sheet of the service NPCs merchant, gem setter and gambler (actor types 20-22). */
    static final int TRADERS = 63;

    public static void main(String[] args) throws IOException {
        // args[0] is the folder to write to. With no argument this throws
        // ArrayIndexOutOfBoundsException before any file is made.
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
     * pictures (0 the title background, 1 the opening's, 6 the world map's,
     * 8 the prologue's).
     */
    static void images() throws IOException {
        // Four identical 16x16 clear PNGs, since png() with no colour gives one transparent block.
        write("logo.bin", copies(4, png(16, 16)));
        byte[][] cg = copies(9, png(16, 16));
        cg[0] = png(240, 320, Color.BLACK);
        // The opening's picture is the same bytes as the title's.
        cg[1] = cg[0];
        cg[6] = worldMap();
        cg[8] = png(240, 128);
        write("cg.bin", cg);
    }

    /**
     * The world map, drawn at (0, 30) of the screen: the village, the
     * riverside and the summit round the places of string.bin part 8's cells
     * (the marks' screen points, 30 px lower).
     */
    static byte[] worldMap() throws IOException {
        // The map is drawn 30 px down the screen, so image point (x, y) shows at screen point (x,
        // y + 30).
        BufferedImage image = new BufferedImage(240, 210, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8D8A8));
        g.fillRect(0, 0, 240, 210);
        g.setColor(new Color(0x2050C0));
        g.fillRect(0, 98, 240, 12);               // the river
        g.setColor(new Color(0x60A040));
        // (140, 140) is cell 0's mark (140, 170) less that 30 px. The riverside's (80, 120) and
        // the summit's (110, 30) come from (80, 150) and (110, 60) the same way.
        g.fillRect(115, 125, 50, 40);             // the village, round (140, 140)
        g.fillRect(55, 112, 50, 24);              // the riverside, round (80, 120)
        g.setColor(Color.GRAY);
        g.fillPolygon(new int[] {80, 110, 140}, new int[] {50, 10, 50}, 3); // the summit, (110, 30)
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString("\u65b0\u624b\u6751", 120, 180); // Novice Village
        g.drawString("\u6cb3\u8fb9", 60, 150);         // Riverside
        g.drawString("\u5c71\u9876", 150, 35);         // Summit
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * spt.bin part n is sprite n (but 24, 25 in spt0.bin 0-1; 57, 58, 59, 66,
     * 72 in spt1.bin 0-4), read by Sprite.getSprite and PackedSprite.load:
     * u8 0 (packed), s8 flags, s16 frame count, per frame s16 x, s16 y, u8 w,
     * u8 h in the sheet; s8 1 sheet. Sheet n is a PNG in sptpngX0.bin part n
     * (n < 4), sptpngX1.bin part n-4 (n < 10), else sptpng(n/10).bin part n%10.
     */
    static void sprites() throws IOException {
        // The default sprite has 128 frames of 16x16, all at x 0 (step 0), so any frame an
        // unfilled set names shows the sheet's top-left cell.
        byte[][] sprites = copies(80, sprite(128, 16, 16, 0));
        // The 80 entries of each array are one shared array, so the code below replaces entries
        // and never writes into them.
        byte[][] sheets = copies(80, png(16, 16));
        // Frame i is at x = 16i, matching png(16, 24, ...), which lays one 16-px block per colour
        // side by side: 15 colours make a 240x24 sheet.
        sprites[ACTORS] = sprite(ACTOR_COLOURS.length, 16, 24, 16);
        sheets[ACTORS] = png(16, 24, ACTOR_COLOURS);
        Sheet pad = new Sheet(3, 32, 24);        // the effects (set 26): the save pad, a plate labelled "save"
        pad.label(0, new Color(0x206070), Color.WHITE, "\u5b58\u6863"); // (\u5b58\u6863), lit; a yellow
        pad.label(1, new Color(0x40C0E0), Color.BLACK, "\u5b58\u6863"); // block for the blasts, bolts and glows
        // Empty text, so the frame is a plain yellow block.
        pad.label(2, Color.YELLOW, Color.YELLOW, "");
        sprites[PAD] = pad.sprite();
        sheets[PAD] = pad.png();
        // Six frames at 16-px steps, one per colour below. map() picks among them through its
        // frame table.
        sprites[TILES] = sprite(6, 16, 16, 16);  // floor, wall, pit, slope, brown block, water
        sheets[TILES] = png(16, 16, new Color(0x406030), Color.GRAY, Color.BLACK, new Color(0x707050), new Color(0x806040),
                new Color(0x2050C0));
        Sheet people = new Sheet(5, 16, 24);     // the NPCs, each a lettered block
        people.label(0, Color.YELLOW, Color.BLACK, "Q");           // the quest giver
        people.label(1, Color.WHITE, Color.BLACK, "E");            // the elder
        people.label(2, Color.ORANGE, Color.BLACK, "F");           // the fighting master
        people.label(3, Color.CYAN, Color.BLACK, "Y");             // the fisherman
        people.label(4, new Color(0xA060E0), Color.WHITE, "H");    // the hermit
        sprites[PEOPLE] = people.sprite();
        sheets[PEOPLE] = people.png();
        Sheet turtle = new Sheet(1, 32, 32);
        turtle.label(0, new Color(0x708030), Color.WHITE, "T");
        sprites[TURTLE_SHEET] = turtle.sprite();
        sheets[TURTLE_SHEET] = turtle.png();
        Sheet marks = new Sheet(6, 14, 14);      // over NPCs (Enemy.paint) and on the world map
        marks.label(0, Color.RED, Color.WHITE, "@");               // the map: where the hero is
        marks.label(1, Color.YELLOW, Color.RED, "!");              // the map: the main quest's area
        marks.label(2, Color.YELLOW, Color.BLACK, "?");            // a quest to hand in
        marks.label(3, Color.ORANGE, Color.BLACK, "!");            // news: something to say
        marks.label(4, Color.WHITE, Color.BLACK, "..");            // in reach: 5 talks
        marks.label(5, Color.LIGHT_GRAY, Color.DARK_GRAY, "?");    // a quest under way
        sprites[MARKS] = marks.sprite();
        sheets[MARKS] = marks.png();
        // Cells follow call order, so frame 2i sits in cell 2i + 1 (cell 0 is the clear one). Item
        // 0 dim is at x 100 and bright at x 200, and the sheet is 1300 px wide.
        Sheet menu = new Sheet(12, 100, 20);     // the main menu: item i dim in frame 2i, bright in 2i + 1
        for (int i = 0; i < 6; i++) {
            menu.label(2 * i, new Color(0x303848), Color.LIGHT_GRAY, MENU[i]);
            menu.label(2 * i + 1, new Color(0xE0B040), Color.BLACK, MENU[i]);
        }
        sprites[35] = menu.sprite();
        sheets[35] = menu.png();
        // Of the 128 frames only 4, 5 and 13 get cells (x 24, 48, 72). The rest show the clear
        // cell 0, and png() crops the sheet to those four cells, 96 px.
        Sheet icons = new Sheet(128, 24, 12);    // menuIcons: the soft keys 4 confirm, 5 back (24 px: GameScreen draws it at x 215); 13 the page arrow
        icons.label(4, new Color(0x308030), Color.WHITE, "\u786e\u5b9a"); // confirm
        icons.label(5, new Color(0x903030), Color.WHITE, "\u8fd4\u56de"); // back
        // No fill: the arrow is drawn on the clear background.
        icons.label(13, null, Color.YELLOW, "\u25b6");
        sprites[29] = icons.sprite();
        sheets[29] = icons.png();
        Sheet casts = new Sheet(15, 14, 14);     // slotIcons: the skill bar (GameScene), 4 war god, 7 drain, 11 gunpowder, 12 fuse, 13 trap, 14 poison trap
        int[] castFrames = {4, 7, 11, 12, 13, 14};
        for (int i = 0; i < castFrames.length; i++) {
            // The i-th character of this six-character string labels castFrames[i], so the two
            // must stay in the same order.
            casts.label(castFrames[i], new Color(0x305878), Color.WHITE, "\u6b66\u5438\u706b\u5f15\u9677\u6bd2".substring(i, i + 1));
        }
        sprites[30] = casts.sprite();
        sheets[30] = casts.png();
        Sheet digits = new Sheet(128, 6, 9);     // hudIcons: the digits 9-18 and the slash 19
        // d runs to 10 so that frame 19 gets the slash. Digit d is frame 9 + d.
        for (int d = 0; d <= 10; d++) {
            digits.label(9 + d, null, Color.WHITE, d < 10 ? String.valueOf(d) : "/");
        }
        sprites[19] = digits.sprite();
        sheets[19] = digits.png();
        Sheet traders = new Sheet(3, 16, 24);    // the service NPCs (actor types 20-22), each a lettered block
        traders.label(0, new Color(0xE0C040), Color.BLACK, "\u5546");  // the merchant ("trade")
        traders.label(1, new Color(0x40C0C0), Color.BLACK, "\u5d4c");  // the gem setter ("inlay")
        traders.label(2, new Color(0xC060C0), Color.WHITE, "\u8d4c");  // the gambler ("gamble")
        sprites[TRADERS] = traders.sprite();
        sheets[TRADERS] = traders.png();
        Sheet dice = new Sheet(6, 24, 24);       // sheet 15, the dice game's (set 29): frame f the die showing f + 1
        for (int f = 0; f < 6; f++) {
            // Faces 1 and 4 are inked red, the rest black.
            dice.label(f, Color.WHITE, f == 0 || f == 3 ? Color.RED : Color.BLACK, String.valueOf(f + 1));
        }
        sprites[15] = dice.sprite();
        sheets[15] = dice.png();
        Sheet over = new Sheet(1, 120, 24);      // sheet 27, GameScene.sheetImage: the game-over picture
        // With used at 0 the picture takes cell 0 at x 0, and png() crops to that one 120x24 cell.
        // Only the sheet is written; sprites[27] keeps the default.
        over.used = 0;                           // the picture alone, drawn centred: no clear cell beside it
        over.label(0, Color.DARK_GRAY, Color.WHITE, "\u6e38\u620f\u7ed3\u675f"); // game over
        sheets[27] = over.png();
        // Parts are indexed by sprite number, so the order of the 80 entries is the format.
        write("spt.bin", sprites);
        write("spt0.bin", copies(2, sprite(128, 16, 16, 0)));
        write("spt1.bin", copies(5, sprite(128, 16, 16, 0)));
        // Sheet n goes to sptpngX0 part n for n < 4, sptpngX1 part n - 4 for n < 10, else sptpng(n
        // / 10) part n % 10. For example, sheet 35 is sptpng3.bin part 5.
        write("sptpngX0.bin", Arrays.copyOfRange(sheets, 0, 4));
        write("sptpngX1.bin", Arrays.copyOfRange(sheets, 4, 10));
        // f = 1 to 7 covers sheets 10-79, the rest of the 80.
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
        // actions(2, 7) makes only two actions; action 1 then gets 4 frames of block 7.
        sets[30] = new Anim(ACTORS, -8, -24, actions(2, 7)).frames(4, 7, 1).bytes(); // chest: 0 shut, 1 opening
        // the spirit jar and the health creature: 0 still, 1 running off, 2 broken, 3 and 4 their orbs
        sets[46] = new Anim(ACTORS, -8, -24, actions(5, 8)).frames(4, 8, 1, 2).frames(2, 11, 3, 4).bytes();
        sets[47] = new Anim(ACTORS, -8, -24, actions(5, 9)).frames(4, 9, 1, 2).frames(2, 11, 3, 4).bytes();
        // effects: 2 the gunpowder blast (6 frames), 18-20 the shooter's bolts, 21-23 the air strike's,
        // 24 the glow of the level-up pillar; GameActor makes action 27 a save pad, 28 the pad lit
        Anim effects = new Anim(PAD, -16, -24, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1))
                .frames(6, 2, 2).hit(new int[] {-16, 16, -16, 16}, 2).frames(8, 2, 24)
                .frames(2, 2, 18, 19, 20, 21, 22, 23).hit(new int[] {-8, 8, -16, 8}, 18, 19, 20, 21, 22, 23)
                .frames(1, 0, 27).frames(1, 1, 28);
        // Both actions share one parts array: a 32x24 pad frame centred on the actor's point, x
        // -16 to 16, y -12 to 12.
        effects.parts[27] = effects.parts[28] = new int[] {-16, -12};
        sets[26] = effects.bytes();
        // traps: 0 the trap, 3 gunpowder, 4 the fuse charge; 1 the trap springs, 5 it holds
        sets[48] = new Anim(ACTORS, -8, -24, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1))
                .frames(1, 12, 0, 3, 4, 5).frames(4, 12, 1).bytes();
        // the sword, drawn in front of the hero in his strokes (Hero.paint: sword action = his - 10, - 13, - 16)
        Anim sword = new Anim(ACTORS, 0, 0, actions(ACTIONS, -1, -1, -1, -1, -1, -1, -1, -1));
        // Actions 0-14 in threes: a is the side stroke, a + 1 down, a + 2 up. Each gets eight
        // frames of blade block 10 at its own offset.
        for (int a = 0; a < 15; a += 3) {
            sword.frames(8, 10, a, a + 1, a + 2);
            sword.parts[a] = new int[] {8, -24};
            sword.parts[a + 1] = new int[] {-8, 0};
            sword.parts[a + 2] = new int[] {-8, -48};
        }
        sets[34] = sword.bytes();
        sets[12] = animation(ACTORS, -8, -24, actions(ACTIONS, 13));  // the chest, a brown block
        int[] npcs = {13, 14, 16, 17, 18};        // the quest giver, elder, fighting master, fisherman, hermit
        for (int i = 0; i < npcs.length; i++) {
            // A new rows array for each NPC. npc[4] is then replaced, not written into, because
            // actions() fills every row with one shared array.
            int[][] npc = actions(ACTIONS, i);
            // The frames alternate the NPC's block with -1 (nothing), so it blinks three times.
            npc[4] = new int[] {i, -1, i, -1, i, -1}; // action 4, played by script command 1: a blink
            sets[npcs[i]] = animation(PEOPLE, -8, -24, npc);
        }
        // the turtle: 2 diving, 6 s for the hero to jump ashore; 3 surfacing, 3 s for him to jump on;
        // its body and box span 32x32 round its middle, and bear the hero 15 px below it
        Anim turtle = new Anim(TURTLE_SHEET, -16, -16, actions(ACTIONS, 0)).frames(80, 0, 2).frames(40, 0, 3);
        // The bounds reach 24 px above its middle, 8 more than its 32x32 body.
        turtle.bounds = new int[] {-16, 16, -24, 16};
        // One box array serves all 72 actions, so changing it for one action changes it for all.
        Arrays.fill(turtle.boxes, new int[] {-16, 16, -16, 16});
        Arrays.fill(turtle.hits, new int[] {-16, 16, -16, 16});
        sets[79] = turtle.bytes();
        int[][] marks = actions(ACTIONS, -1);     // set 74: the marks (Enemy.paint, GameScreen.drawCellPreview)
        // Two frames shown, one blank: the blink.
        marks[4] = new int[] {0, 0, -1};          // the map: where the hero is, blinking
        marks[5] = new int[] {1};                 // the map: the main quest's area
        marks[7] = new int[] {2};                 // an NPC whose quest is done: hand it in
        marks[8] = new int[] {3};                 // news
        marks[9] = new int[] {4};                 // in reach of 5
        marks[10] = new int[] {5};                // an NPC whose quest is under way
        sets[74] = animation(MARKS, -7, -14, marks);
        sets[SMITH_TYPE] = animation(ACTORS, -8, -24, actions(ACTIONS, 14)); // the smith, a dark grey block
        // GameScreen frees these sets together with their own sheet
        int[][] opening = actions(ACTIONS, -1);
        // A new array, because opening's rows are all one shared array from actions().
        opening[0] = new int[12];                // the opening (state 24) lasts its 12 frames
        Arrays.fill(opening[0], -1);
        sets[15] = animation(37, 0, 0, opening);
        // The bare int[] is the whole varargs list of actions, so this set has a single action 0
        // with six frames, sheet frames 0-5.
        sets[29] = animation(15, -12, -12, new int[] {0, 1, 2, 3, 4, 5}); // the dice: action 0, frame f a die showing f + 1
        // Types 20-22 take TRADERS frames 0-2 in that order.
        for (int type = 20; type <= 22; type++) {                      // the merchant, the gem setter, the gambler
            sets[type] = animation(TRADERS, -8, -24, actions(ACTIONS, type - 20));
        }
        sets[36] = animation(36, 0, 0, actions(ACTIONS, -1));  // action 0 loops over the title
        // the main menu, items centred on their place: item i normal (action
        // 3i) dim, selected (3i + 1) bright, chosen (3i + 2) flashing
        int[][] menu = actions(21, -1);
        for (int i = 0; i < 6; i++) {
            menu[3 * i] = new int[] {2 * i};
            menu[3 * i + 1] = new int[] {2 * i + 1};
            // Alternating bright and dim frames make the flash.
            menu[3 * i + 2] = new int[] {2 * i + 1, 2 * i};
        }
        // The offset (-50, -10) centres the 100x20 frames on the item's place.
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
        // frames() replaces an action's whole frame list, so an action named in two calls would
        // keep only the later one.
        return new Anim(ACTORS, -8, -24, actions(ACTIONS, 0))
                .frames(2, 0, 6, 7, 8, 34, 35, 36, 37, 38, 39, 43, 44, 45)  // hurt, charge, run, power-up
                .frames(3, 0, 13, 14, 15, 25, 26, 27, 40, 41, 42, 46, 47, 48, 61, 62, 63, 64, 65, 66) // 2nd hit
                .frames(4, 0, 9, 67, 68, 10, 11, 12, 16, 17, 18, 22, 23, 24, 28, 29, 30, 31, 32, 33)  // 1st, 3rd hit
                .frames(5, 0, 19, 20, 21)                                       // the finisher
                .frames(6, 0, 3, 4, 5, 58, 59, 60, 69, 70, 71)  // walk (a second tap in it runs), knocked down, dying
                .frames(5, 0, 49, 50, 51).frames(8, 0, 52, 53, 54, 55, 56, 57) // jump (32 px), running jump, air strike
                .hit(SIDE, 10, 13, 16, 19, 22, 28, 55).hit(DOWN, 11, 14, 17, 20, 23, 29, 56)
                .hit(UP, 12, 15, 18, 21, 24, 30, 57).bytes();
    }

    /**
     * An enemy of Unit's common actions, in the block colour: 15-17 its
     * stroke, striking on frame 3; 18-20 its lunge or spell (strikes on 3,
     * leaps or casts on 5); 12-14 knocked down, 8 bounces.
     */
    static byte[] enemy(int colour) {
        // The colour index is also the block shown. Actions not listed keep the single frame of it
        // that actions() gives.
        return new Anim(ACTORS, -8, -24, actions(ACTIONS, colour))
                .frames(2, colour, 3, 4, 5, 6, 7, 8, 9, 10, 11, 24, 25, 26)    // walk, hurt, corpse
                .frames(4, colour, 21, 22, 23, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36) // dying, parrying
                .frames(5, colour, 15, 16, 17).frames(8, colour, 12, 13, 14, 18, 19, 20)
                .hit(new int[] {0, 24, -20, 8}, 15, 18).hit(new int[] {-10, 10, 0, 24}, 16, 19)
                .hit(new int[] {-10, 10, -36, -8}, 17, 20).bytes();
    }

    /** The boss (type 33), 32x48: 1 hurt, 2 its blow (strikes on frames 5-7), 3 its sweep (16-18), 4 dying. */
    static byte[] boss() {
        // Every action first gets one frame of block 6. hit() then gives actions 2 and 3 one box,
        // 80 px wide and 72 px tall.
        Anim boss = new Anim(ACTORS, 0, 0, actions(ACTIONS, 6)).frames(2, 6, 1).frames(8, 6, 2).frames(20, 6, 3)
                .frames(6, 6, 4).hit(new int[] {-40, 40, -48, 24}, 2, 3);
        boss.bounds = new int[] {-16, 16, -48, 0};
        for (int a = 0; a < ACTIONS; a++) {
            // Its body box is 32x16 at the feet.
            boss.boxes[a] = new int[] {-16, 16, -16, 0};
            // Four parts of the 16x24 block, at (-16, -48), (0, -48), (-16, -24) and (0, -24),
            // tile the 32x48 body above the feet.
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
        /**
         * The default bounds are one 16x24 frame drawn at (-8, -24).
         */
        int[] bounds = {-8, 8, -24, 0};
        final int[][] frames, parts, boxes, hits;

        /** Bodies of 16x8 px at the feet, no hit box; every frame one part at (dx, dy). */
        Anim(int sheet, int dx, int dy, int[]... frames) {
            this.sheet = sheet;
            // A shallow copy. The rows may be one shared array from actions(), so frames() and the
            // callers replace rows and never write into them.
            this.frames = frames.clone();
            parts = new int[frames.length][];
            boxes = new int[frames.length][];
            hits = new int[frames.length][];
            for (int a = 0; a < frames.length; a++) {
                parts[a] = new int[] {dx, dy};
                boxes[a] = new int[] {-8, 8, -8, 0};
                // All zero: no hit box.
                hits[a] = new int[4];
            }
        }

        /** The actions show count frames of the sheet frame. */
        Anim frames(int count, int frame, int... actions) {
            for (int a : actions) {
                // A new array per action leaves shared rows untouched.
                frames[a] = new int[count];
                Arrays.fill(frames[a], frame);
            }
            return this;
        }

        /** The actions strike into the box (left, right, top, bottom from the feet). */
        Anim hit(int[] box, int... actions) {
            for (int a : actions) {
                // The box is stored, not copied, so one array serves every action given.
                hits[a] = box;
            }
            return this;
        }

        byte[] bytes() {
            // The action count and frame counts are s8, so at most 127 each. 72 actions and the
            // turtle's 80 frames fit.
            Part p = new Part().b(sheet).s(bounds).b(frames.length);
            for (int a = 0; a < frames.length; a++) {
                p.s(boxes[a]).s(hits[a]).b(frames[a].length);
                for (int frame : frames[a]) {
                    // A -1 frame writes part count 0 and no parts: an empty frame. Otherwise each
                    // (dx, dy) pair of parts[a] is one part.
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
        // Every row is the same frames array, so change a row by replacing it.
        Arrays.fill(actions, frames);
        return actions;
    }

    /**
     * map.bin part n: map layer n (TileMap): s16 columns, s16 rows, s8 cell
     * size, s8 tile sheet; per cell the s8 sheet frame; per cell the s8
     * collision code (0 free; 1 wall; 2, 3, 5, 6 sloped corners; 4 block;
     * 8 pit). Layer 0: 60x30 cells of 16 px, walled round, with four pillars
     * in its west half and the exit to the riverside, rows 14-15, open in
     * the west wall. Layer 1, the riverside: 30x30, walled round, the river
     * (pits) across rows 12-17; exits open in the east wall (rows 4-5 and
     * 24-25) and in the north wall (columns 14-15).
     */
    static void map() throws IOException {
        // 60x30 cells of 16 px make 960x480, the size of the village's two 480x480 regions side by
        // side and of the plain scenes' one region.
        int w = 60, h = 30;
        int[][] code = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // && binds before ||. Column 0 is wall except rows 14-15 (the west gap, y 224-256,
                // WEST_EXIT's rectangle), the other edges are wall, and the pillars are the four
                // cells where x and y are each 7 or 22.
                boolean wall = x == 0 && y != 14 && y != 15 || y == 0 || x == w - 1 || y == h - 1 || (x == 7 || x == 22) && (y == 7 || y == 22);
                code[y][x] = wall ? 1 : 0;
            }
        }
        // columns 30-59 widen the area eastwards, to the fighting ground:
        fill(code, 8, 31, 24, 31, 28);  // a pit across the way into the south-east pocket: jump it with 1
        fill(code, 1, 31, 23, 38, 23);  // the pocket's walls
        fill(code, 1, 38, 24, 38, 28);
        fill(code, 1, 27, 9, 29, 11);   // a rock whose corners slope (Hero.update slides along them)
        // The corner codes are set after the fill, so the rock's four corners slope while its
        // middle stays 1.
        code[9][27] = 6;
        code[9][29] = 5;
        code[11][27] = 3;
        code[11][29] = 2;
        // Cells x 32-33, y 13-15: a 2x3 block.
        fill(code, 4, 32, 13, 33, 15);  // a block: a wall to Actor; Hero.moveUp and the others stop him a few pixels into its face
        // Indexed by collision code 0-8. Codes 2, 3, 5 and 6 show the slope tile, 8 the black tile
        // 2, and 7, which no cell gets here, shows floor.
        int[] frame = {0, 1, 3, 3, 4, 3, 3, 0, 2};  // the TILES frame of each code: floor, wall, slope, block, pit
        // s16 columns and rows, then cell size 16 and the TILES sheet. All the frames follow, and
        // the codes come after them, appended at the end.
        Part p = new Part().s(w, h).b(16, TILES);
        Part codes = new Part();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row by row with x fastest, so cell (x, y) is entry y * w + x in both lists.
                p.b(frame[code[y][x]]);
                codes.b(code[y][x]);
            }
        }
        int n = 30;
        Part river = new Part().s(n, n).b(16, TILES);
        Part riverCodes = new Part();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // East-wall rows 4-5 and 24-25 are y 64-96 and 384-416, and north-wall columns
                // 14-15 are x 224-256. These are the rectangles of NORTH_EXIT, EAST_EXIT and
                // SUMMIT_GATE.
                boolean exit = x == n - 1 && (y == 4 || y == 5 || y == 24 || y == 25) || y == 0 && (x == 14 || x == 15);
                boolean wall = !exit && (x == 0 || y == 0 || x == n - 1 || y == n - 1);
                // Water needs !wall, so columns 0 and 29 stay wall across the river.
                boolean water = !wall && y >= 12 && y <= 17;
                river.b(wall ? 1 : water ? 5 : 0);
                // The water shows TILES frame 5, but its collision code is 8, a pit.
                riverCodes.b(wall ? 1 : water ? 8 : 0);
            }
        }
        // Part 0 is the village's layer and part 1 the riverside's, as scene.bin's b(1, 0, layer)
        // names them.
        write("map.bin", p.bytes(codes.toByteArray()).toByteArray(), river.bytes(riverCodes.toByteArray()).toByteArray());
    }

    /** Item colours by grade: white, green, blue, purple, orange. */
    static final int[] GRADE = {0xFFFFFF, 0x60E060, 0x60A0FF, 0xC080FF, 0xFFA040};

    /**
     * Equipment, kind 1, by id: its name, and its row of GameScene.unitData
     * (string.bin part 3, row id; row 0 is no item but the main quests' ids,
     * read by Hero.addQuest): slot, stat 0, stat 1, stat 2, icon, grade.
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
    /**
     * Row id - 1 holds item id: slot, stats 0-2, icon, grade. tables() keeps the first five as
     * unitData and uses the grade for colour and sell price.
     */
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
    static final int[] MAIN_QUESTS = {0};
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
    /**
     * Family ids: iron ore 0-4, hide 5-9, bone 10-14, spirit herb 15-19. id % 5 is the grade.
     */
    static final String[] MATERIALS = {                // families 0, 5, 10, 15
        "\u94c1\u77ff\u77f3", "\u517d\u76ae", "\u517d\u9aa8", "\u7075\u8349"}; // iron ore, hide, bone, spirit herb
    /**
     * FIRST_GEM must stay a multiple of 5, because tables() takes a gem's grade as id % 5.
     */
    static final int FIRST_GEM = 20, LAST_GEM = 34, RARE = 91;
    /**
     * Gems, families 20, 25, 30 (Clock.gemInfo): the effect a hit of the
     * weapon may roll (ActorBase: 0 damage +1/5, 1 hit effect 18, 2 damage
     * +10), the stat it adds to (1 attack, 2 defence, 3 knockback), then its
     * value by grade, which is also its weight in that roll (of 100).
     */
    static final String[] GEMS = {"\u7ea2\u5b9d\u77f3", "\u84dd\u5b9d\u77f3", "\u9ec4\u7389"}; // ruby, sapphire, topaz
    /**
     * Row (id - 20) / 5, and cell 2 + grade is the value. For example, the good sapphire, id 26,
     * adds 2 to defence.
     */
    static final int[][] GEM_EFFECTS = {
        {0, 1, 2, 4, 6, 9, 12},     // ruby: attack
        {1, 2, 1, 2, 4, 6, 8},      // sapphire: defence
        {2, 3, 5, 10, 15, 20, 30}}; // topaz: knockback
    /** The hero's gold for each gem set into a socket (Hero.socketGem). */
    static final int SOCKET_COST = 200;

    /**
     * Potions, kind 3, by id (Hero.useConsumable): 0 life +70 (the * key), 1 defence +20 a while, 2 spirit +80
     * (the # key); and what the skills use up (Hero.skillStatus): 3 gunpowder, 4 a trap, 5 a fused charge.
     */
    static final String[] POTIONS = {"\u6ecb\u8865\u836f\u5242", "\u62a4\u4f53\u836f\u5242", "\u8865\u6c14\u836f\u5242", // nourishing, guarding, breath potion
        "\u706b\u836f", "\u9677\u9631", "\u5f15\u7ebf\u706b\u836f"}; // gunpowder, trap, fused gunpowder
    static final int[] POTION_COLOURS = {0xFF8080, 0xFFE080, 0x80C0FF, 0xC0C0C0, 0xC0A060, 0xE0E0E0};

    /**
     * The smithy's recipes (Clock), a row each: the product's id, its gold,
     * then each material's id and count. Forging (string.bin part 17) makes
     * one piece of equipment; each rare material added to it opens a socket,
     * up to 3. Synthesis (part 18) makes a quantity of a material or gem, the
     * gold and materials a unit.
     */
    static final int[][] FORGE = {
        {1, 60, 0, 3},           // iron sword: 3 crude iron ore
        {2, 200, 1, 3, 10, 2},   // blue steel sword: 3 good iron ore, 2 crude bone
        {3, 600, 2, 3, 11, 2},   // dark iron sword: 3 fine iron ore, 2 good bone
        {4, 40, 5, 2},           // leather cap: 2 crude hide
        {5, 150, 1, 2, 6, 1},    // iron helm: 2 good iron ore, 1 good hide
        {6, 500, 2, 2, 7, 1},    // dark iron helm: 2 fine iron ore, 1 fine hide
        {7, 40, 5, 1, 15, 1},    // cloth robe: 1 crude hide, 1 crude spirit herb
        {8, 150, 6, 3},          // leather armour: 3 good hide
        {9, 500, 2, 4, 7, 2},    // chain mail: 4 fine iron ore, 2 fine hide
        {10, 40, 5, 1, 10, 1},   // leather bracers: 1 crude hide, 1 crude bone
        {11, 150, 1, 2, 11, 1},  // iron bracers: 2 good iron ore, 1 good bone
        {12, 500, 2, 2, 12, 1},  // dark iron bracers: 2 fine iron ore, 1 fine bone
        {13, 30, 15, 2},         // cloth shoes: 2 crude spirit herb
        {14, 120, 6, 2},         // leather boots: 2 good hide
        {15, 400, 1, 2, 6, 1}};  // iron boots: 2 good iron ore, 1 good hide
    /** Synthesis: a unit of each grade but the crude from 3 of the grade below, for 20 gold a grade; the rare material from 3 supreme iron ore. */
    static int[][] synthesis() {
        // Seven families of 5 (ids 0-34, materials and gems) times grades 1-4, plus the rare row:
        // 35 / 5 * 4 + 1 = 29 rows.
        int[][] rows = new int[(LAST_GEM + 1) / 5 * 4 + 1][];
        int n = 0;
        // family < LAST_GEM (34) stops after family 30, the last gem family.
        for (int family = 0; family < LAST_GEM; family += 5) {
            for (int grade = 1; grade < 5; grade++) {
                // Example: family 10, grade 2 gives {12, 40, 11, 3}, a fine bone for 40 gold from
                // 3 good bones.
                rows[n++] = new int[] {family + grade, 20 * grade, family + grade - 1, 3};
            }
        }
        // Id 4 is supreme iron ore.
        rows[n] = new int[] {RARE, 300, 4, 3};
        return rows;
    }
    /**
     * The merchant's goods, the buy list (Clock.goodsTable rows 0-3, string.bin part 19): kind
     * (0 material, 1 equipment, 2 gem, 3 potion), id in that kind's table
     * above, price in gold, and for equipment its sockets (a socket holds a
     * gem, set at the gem setter).
     */
    static final int[][] GOODS = {
        {3, 0, 30, 0},               // nourishing potion
        {3, 2, 30, 0},               // breath potion
        {3, 1, 60, 0},               // guarding potion
        {1, 1, 150, 1},              // iron sword, one socket
        {1, 2, 600, 2},              // blue steel sword, two sockets
        {1, 4, 80, 0},               // leather cap
        {1, 7, 100, 0},              // cloth robe
        {1, 10, 60, 0},              // leather bracers
        {1, 13, 60, 0},              // cloth shoes
        {2, FIRST_GEM, 100, 0},      // crude ruby
        {2, FIRST_GEM + 5, 100, 0},  // crude sapphire
        {2, FIRST_GEM + 10, 100, 0}, // crude topaz
        {3, 3, 40, 0},               // gunpowder
        {3, 4, 40, 0},               // trap
        {3, 5, 60, 0}};              // fused gunpowder
    /**
     * What the merchant pays for one item (Clock.goodsTable rows 4-7, by kind
     * and id): materials and gems by grade, the rare material, equipment by
     * grade, potions by id.
     */
    static final int[] SELL_GRADE = {10, 30, 80, 200, 500};
    static final int SELL_RARE = 300;
    static final int[] SELL_EQUIPMENT = {50, 150, 400};
    /**
     * By potion id 0-5, in POTIONS' order.
     */
    static final int[] SELL_POTIONS = {15, 30, 15, 20, 20, 30};

    /** Sets the cells from (x0, y0) to (x1, y1) to the code. */
    static void fill(int[][] cells, int code, int x0, int y0, int x1, int y1) {
        // Both corners are inclusive: rows y0 to y1, and columns x0 to x1 of each.
        for (int y = y0; y <= y1; y++) {
            Arrays.fill(cells[y], x0, x1 + 1, code);
        }
    }

    /** The tables read by ResourceLoader, and the help pages read by DataReader.loadText. */
    static void tables() throws IOException {
        String village = "\u65b0\u624b\u6751"; // Novice Village
        String river = "\u6cb3\u8fb9"; // Riverside
        String summit = "\u5c71\u9876"; // Summit
        // SCENES cells fit exactly: x and y, then the 59 task ids other than RIVER and SUMMIT (61
        // - 2).
        int[] villageCell = new int[SCENES];     // the world map's cell 0 at (140, 170): the village and every
        villageCell[0] = 140;                    // scene but the riverside and the summit (the level selector
        villageCell[1] = 170;                    // loads them with the hero alone)
        // k starts at 2, past x and y.
        for (int t = 0, k = 2; t < SCENES; t++) {
            if (t != RIVER && t != SUMMIT) {
                villageCell[k++] = t;
            }
        }
        String quest = "\u4efb\u52a1"; // quest
        // Row 0 plus one row per equipment id 1-15: 16 rows.
        int[][] units = new int[EQUIPMENT.length + 1][];
        int[] equipColours = new int[units.length];
        units[0] = MAIN_QUESTS;
        for (int id = 1; id < units.length; id++) {
            // Keeps the first five cells and drops the grade, which becomes equipColours instead.
            units[id] = Arrays.copyOf(EQUIPMENT[id - 1], 5);
            equipColours[id] = GRADE[EQUIPMENT[id - 1][5]];
        }
        // Indexed by id up to RARE (91). The free ids 35-90 keep empty names and zero values.
        String[] itemNames = new String[RARE + 1];
        Arrays.fill(itemNames, "");
        int[] colours = new int[RARE + 1], effects = new int[RARE + 1], stats = new int[RARE + 1];
        int[] values = new int[RARE + 1], icons = new int[RARE + 1];
        for (int id = 0; id < FIRST_GEM; id++) {
            // Example: id 12 is bone (12 / 5 = 2, family 10) of grade 12 % 5 = 2, fine, with icon
            // 20 + 2 = 22.
            itemNames[id] = MATERIALS[id / 5] + "\u00b7" + GRADE_NAMES[id % 5];
            colours[id] = GRADE[id % 5];
            icons[id] = 20 + id / 5;
        }
        for (int id = FIRST_GEM; id <= LAST_GEM; id++) {
            // (id - 20) / 5 picks ruby, sapphire or topaz. id % 5 still gives the grade because 20
            // is a multiple of 5.
            int[] gem = GEM_EFFECTS[(id - FIRST_GEM) / 5];
            itemNames[id] = GEMS[(id - FIRST_GEM) / 5] + "\u00b7" + GRADE_NAMES[id % 5];
            colours[id] = GRADE[id % 5];
            effects[id] = gem[0];
            stats[id] = gem[1];
            // Cells 0 and 1 of the row are effect and stat, so the values by grade start at cell
            // 2.
            values[id] = gem[2 + id % 5];
            icons[id] = 30 + (id - FIRST_GEM) / 5;
        }
        itemNames[RARE] = "\u7384\u94c1\u7cbe"; // dark iron essence
        colours[RARE] = GRADE[4];
        icons[RARE] = 24;
        // Rows 0-3 are GOODS' columns (kind, id, price, sockets), one cell per good.
        int[][] shop = new int[8][];             // string.bin part 19: the goods by field, then the prices paid by kind
        for (int field = 0; field < 4; field++) {
            shop[field] = new int[GOODS.length];
            for (int i = 0; i < GOODS.length; i++) {
                shop[field][i] = GOODS[i][field];
            }
        }
        // One array serves rows 4 and 6, because materials and gems share ids. The free ids 35-90
        // are priced by id % 5 too.
        shop[4] = shop[6] = new int[RARE + 1];   // materials and gems
        for (int id = 0; id <= RARE; id++) {
            shop[4][id] = id == RARE ? SELL_RARE : SELL_GRADE[id % 5];
        }
        // Index 0 stays 0, since no equipment has id 0.
        shop[5] = new int[units.length];         // equipment
        for (int id = 1; id < units.length; id++) {
            shop[5][id] = SELL_EQUIPMENT[EQUIPMENT[id - 1][5]];
        }
        shop[7] = SELL_POTIONS;
        int[][] grades = new int[8][];
        // All eight rows are one array.
        Arrays.fill(grades, new int[] {600, 800, 900, 950, 990});
        // Part order is the index the game reads, as numbered in the comments below, so inserting
        // a part shifts all that follow.
        write("string.bin",
                page("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",         // 0 help: [controls]
                        "\u65b9\u5411\u952e\uff1a\u79fb\u52a8",         // arrows: move
                        "5\u952e\uff1a\u653b\u51fb\u3001\u5bf9\u8bdd",  // 5: attack, talk
                        "1\u952e\uff1a\u8df3\u8dc3",                    // 1: jump
                        "3\u952e\uff1a\u540e\u64a4\u4e00\u6b65",        // 3: step back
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
                strings(new String[] {village, river, summit}), // 2 world map: the name of each cell
                ints(units),                             // 3 main quests, then the equipment rows
                strings(new String[] {village, String.valueOf(VILLAGE)}, // 4 each zone: its name, its task ids
                        new String[] {river, String.valueOf(RIVER)},
                        new String[] {summit, String.valueOf(SUMMIT)}),
                strings(new String[] {                   // 5 prologue, one text in lines of 180 px:
                    "\u5f88\u4e45\u4ee5\u524d\uff0c\u5996\u9b54\u6a2a\u884c\u4eba\u95f4\uff0c" // long ago demons roamed the world,
                    + "\u6751\u5e84\u4e00\u4e2a\u63a5\u4e00\u4e2a\u5730\u9677\u5165\u9ed1\u6697\u3002" // and village after village fell into darkness.
                    + "\u65b0\u624b\u6751\u7684\u5c11\u5e74\u81ea\u5e7c\u4e60\u6b66\uff0c" // A youth of Novice Village, trained in arms from a child,
                    + "\u7acb\u8a93\u8981\u8ba9\u4e61\u4eb2\u4eec\u91cd\u89c1\u5149\u660e\u3002" // vowed to bring his people back to the light.
                    + "\u8fd9\u4e00\u5929\uff0c\u4ed6\u544a\u522b\u4e86\u4eb2\u4eba\uff0c\u63d0\u8d77\u957f\u5251\uff0c" // This day he left his family, took up his sword
                    + "\u8e0f\u4e0a\u4e86\u8ba8\u4f10\u5996\u9b54\u7684\u65c5\u9014\u3002"}), // and set out to fight the demons.
                strings(QUESTS),                         // 6 quests 0-28: title, label
                strings(new String[] {"", "\u5267\u60c5",   // 7 story texts: 1 "story", 2 the ending's
                    "\u5996\u9b54\u9000\u53bb\uff0c\u6cb3\u6c34\u91cd\u53c8\u6e05\u6f88\u3002" // the demons withdrew, the river ran clear again.
                    + "\u5c11\u5e74\u7ad9\u5728\u5c71\u9876\uff0c\u671b\u7740\u5bb6\u4e61\u7684\u708a\u70df\u3002" // the youth stood on the summit, watching the smoke of home.
                    + "\u4ed6\u7684\u65c5\u9014\u624d\u521a\u521a\u5f00\u59cb\u2026\u2026\u5168\u5267\u7ec8\u3002"}), // his journey had only just begun... The end.
                ints(villageCell,                        // 8 world map cells: x, y of the mark, task ids
                        new int[] {80, 150, RIVER},
                        new int[] {110, 60, SUMMIT}),
                strings(itemNames, EQUIPMENT_NAMES, itemNames, POTIONS), // 9 item names by kind 0-3, by id
                ints(new int[] {MAIN_QUEST}),            // 10 quests that open level gates
                strings(new String[] {quest, quest}),    // 11 quests 29-: title, label
                ints(new int[] {1, 10, 10}, new int[] {3, 15, 10}, // 12 gold by enemy type: type, base, random
                        new int[] {7, 40, 20}, new int[] {33, 200, 100}),
                ints(grades),                            // 13 drop grade thresholds by level/3
                ints(new int[] {VILLAGE, RIVER, SUMMIT}, new int[] {1, 3, 5}), // 14 task ids, and the level each asks for
                ints(colours, equipColours, colours, POTION_COLOURS, // 15 items (Clock): colour by kind 0-3 and id,
                        effects, stats, values, icons,   //    gem effect, stat, value, icon of materials and gems by id,
                        new int[] {FIRST_GEM, LAST_GEM, SOCKET_COST, ROLL}), // first and last gem id, socket cost, roll range
                strings(new String[] {"33", "\u9996\u9886"},   // 16 bosses: type, name ("boss",
                        new String[] {"7", "\u86ee\u725b"}),   //    "wild ox")
                ints(FORGE),                             // 17 the smithy's forge recipes
                ints(synthesis()),                       // 18 its synthesis recipes
                strings(numbers(shop)));                 // 19 the merchant's goods and prices (Clock.goodsTable)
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
            {"\u540e\u64a4\u6b65", "\u63093\u952e\u540e\u64a4\u4e00\u6b65"}, // 24 back-step: 3 steps back
            {"\u540e\u64a4\u6b65\u4e8c", "\u540e\u64a4\u66f4\u8fdc"}, // 25 steps farther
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
        // tier, attribute asked (0 strength, 1 body, 2 spirit: the page of the skill master; 3 none), price,
        // attribute points asked, prerequisite (-1 none), top level, spirit cost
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
            {1, 2, 150, 0, -1, 1, 5}, // 26
            {2, 2, 600, 0, 26, 1, 5}, // 27
            {3, 2, 1200, 0, 27, 1, 5}, // 28
            {4, 2, 2000, 0, 28, 1, 5}, // 29
            {5, 2, 3000, 0, 29, 1, 5}, // 30
            {1, 2, 500, 0, 26, 1, 5}, // 31
            {1, 2, 300, 0, -1, 1, 5}, // 32
            {2, 2, 1000, 0, 32, 1, 8}, // 33
            {1, 2, 500, 5, -1, 5, 0}, // 34
        };
        // Parts 0-8 hold skillData and skills by column, one row per skill: 0 tier, 1 name, 2
        // description, 3 attribute, 4 price, 5 points, 6 prerequisite, 7 top level, 8 spirit cost.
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
        // 0 the hero: hp, per level; attack, per level; defence, per level; mp, per level; -, -; hit (Hero.knockback),
        //   spirit regen (Hero.spiritRegen: half of it each 80 frames), luck
        // 1-13 enemies: hp, per level; attack, per level; defence, per level; exp, per level; speed; 4 drops; reach
        byte[][] enemies = copies(14, ints(new int[] {30, 5, 5, 1, 1, 1, 10, 2, 1, 1, 1, 1, 1, 16}));
        enemies[1] = ints(new int[] {30, 10, 8, 2, 2, 1, 100, 20, 2, 0, 0, 0, 0, 80});  // types 1, 19 (Unit.initStats)
        enemies[2] = ints(new int[] {30, 10, 7, 2, 2, 1, 100, 20, 2, 0, 0, 0, 0, 80});  // type 3
        enemies[4] = ints(new int[] {120, 20, 20, 4, 5, 1, 150, 30, 3, 0, 0, 0, 0, 80}); // type 7
        enemies[12] = ints(new int[] {400, 50, 45, 5, 6, 2, 500, 50, 0, 0, 0, 0, 0, 100}); // the boss, 33
        // The hero's row has 13 cells, one fewer than the enemies' 14.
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
        // Lines a page, x, y and width are one byte each. The lines become one text with a single
        // length. For example, the 20 help lines make two pages, of 12 and 8.
        return new Part().s(lines.length).b(12, 60, 40, 120).text(String.join("\n", lines)).toByteArray();
    }

    /** A string table: s16 rows; per row s16 cells; per cell s16 byte length, UTF-16LE. */
    static byte[] strings(String[]... rows) {
        Part p = new Part().s(rows.length);
        for (String[] row : rows) {
            // Rows may differ in length, since each carries its own cell count.
            p.s(row.length);
            for (String cell : row) {
                p.text(cell);
            }
        }
        return p.toByteArray();
    }

    /** Numbers as the texts of a string table's cells. */
    static String[][] numbers(int[][] rows) {
        String[][] texts = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // Example: {3, 0, 30, 0} becomes "3", "0", "30", "0".
            texts[i] = Arrays.stream(rows[i]).mapToObj(String::valueOf).toArray(String[]::new);
        }
        return texts;
    }

    /** An int table (loadIntArray reads its first row): s16 rows; per row s16 cells, s32 each. */
    static byte[] ints(int[]... rows) {
        Part p = new Part().s(rows.length);
        for (int[] row : rows) {
            // The count is s16 and the cells are s32 little-endian.
            p.s(row.length).i(row);
        }
        return p.toByteArray();
    }

    /** The column c of a table, as rows of one cell: a skill table. */
    static int[][] column(int[][] table, int c) {
        int[][] rows = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            // Example: column(skillData, 2) gives {{50}, {100}, {300}, ...}, the prices.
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
            // 4000 samples at 8000 a second last half a second.
            int samples = 4000;
            // A 44-byte little-endian WAV header: RIFF size 36 + data bytes, then a 16-byte fmt
            // chunk of PCM (1), one channel, 8000 Hz, 8000 bytes a second, 1-byte blocks and 8
            // bits.
            Part p = new Part().ascii("RIFF").i(36 + samples).ascii("WAVEfmt ").i(16).s(1, 1).i(8000, 8000).s(1, 8);
            p.ascii("data").i(samples);
            for (int k = 0; k < samples; k++) {
                // 8-bit WAV samples are unsigned, so the tone is centred on 128 and swings from 88
                // to 168. Track t plays 220 + 55t Hz, from 220 Hz for track 0 up to 660 Hz for
                // track 8.
                p.b(128 + (int) (40 * Math.sin(2 * Math.PI * (220 + 55 * t) * k / 8000)));
            }
            tracks[t] = p.toByteArray();
        }
        write("sound.bin", tracks);
    }

    /**
     * scene.bin part n: the scene of task n (GameScene.loadScene): s16 region
     * width, height; map layers; actor pools (type, size); scene scripts
     * (trigger()); actors (s8 bytes past 7; type, s16 x, s16 y, action,
     * palette, the type's own); per region its scene scripts; the actors
     * spawned when the scene starts; per region the actors spawned on
     * entering it. Part 0, the village and the fighting ground, two regions
     * of 480x480 px (its west and east half): the actors of the slots named
     * above, those of the east half spawned when the camera enters it; the
     * exit to the riverside and the elder's story trigger. Part RIVER, the
     * riverside, one region; part SUMMIT, and every other part, map layer 0
     * as one region: the summit's ending, else the hero alone, so that each
     * level of the level selector loads.
     */
    static void scene() throws IOException {
        // One 960x480 region, layer 0, no pools and no scene scripts, then one actor record.
        Part plain = new Part().s(960, 480).b(1, 0, 0).b(0).b(0);  // layer 0 as one region, no pools, no scene scripts
        // The hero's record (no own bytes, type 0, at (240, 240), action and palette 0). Region 0
        // lists no scripts, the start spawns one actor (slot 0), and region 0 spawns none on
        // entry.
        plain.b(1).b(0).b(0).s(240, 240).b(0, 0).b(0).b(1, 0).b(0); // the hero, spawned at the start
        // Every scene starts as this part, so every task id loads. The village, riverside and
        // summit replace theirs below.
        byte[][] scenes = copies(SCENES, plain.toByteArray());

        Part p = new Part().s(480, 480);  // region width, height
        p.b(1, 0, 0);                     // 1 map layer: -, layer 0
        // 17 pools as (type, size) pairs: five here, then nine and three on the next lines. The
        // sizes match the actors: type 1 holds ENEMY and the pupil the fighting master spawns,
        // type 11 three NPCs, type 30 two chests.
        p.b(17);                          // pools, actor type and size: enemies 1 (two: one for the fighting master),
        p.b(1, 2, 3, 1, 7, 1, 19, 1, 33, 1); // 3, 7, 19, the boss 33; NPCs 11 (three: the villager, the skill
        p.b(11, 3, 12, 1, 13, 1, 14, 1, 16, 1, SMITH_TYPE, 1, 20, 1, 21, 1, 22, 1); // master, the hunter), 12 the chest,
        p.b(30, 2, 46, 1, 47, 1);         // the others one each; chests 30, the jar 46, the creature 47
        p.b(2);                           // 2 scene scripts:
        // Own bytes RIVER and cell (25, 25), which is (400, 400), where the riverside's hero
        // stands. Then facing 3 (left), story level 1 and n 1. The rectangle y 224-256 covers the
        // wall's gap at rows 14-15.
        trigger(p, 0, 0, 224, 28, 256, RIVER, 25, 25, 3, 1, 1);   // WEST_EXIT in the west wall: to the riverside's cell (25, 25) facing left, at story level (storyLevel) 1, once the main quest is one of string.bin part 10's first 1
        trigger(p, 1, 384, 112, 416, 128, 1, 0);                  // ELDER_STORY before the elder: the hero's script 1, at story stage (storyStage) 0
        // Actors are listed in slot order 0-21. Scripts, spawn lists and tracks name them by
        // position, so the order must match the slot constants.
        p.b(22);                          // 22 actors: s8 bytes past 7; type, s16 x, s16 y, action, palette, the type's own
        // No own bytes: count, type, x, y, action and palette make 8 bytes in all.
        p.b(0).b(0).s(240, 240).b(0, 0);                          // HERO at (240, 240)
        npc(p, 11, 288, 240);                                     // VILLAGER
        p.bytes(unit(1, 560, 240, 1));                            // ENEMY east of the village: chases and flanks
        // The save pad is effects type 26 shown in action 27.
        p.b(0).b(26).s(176, 240).b(27, 0);                       // SAVE_PAD: an effect (type 26) in action 27
        npc(p, 12, 240, 320);                                     // CHEST south of the hero
        npc(p, 13, 352, 96);                                      // QUEST_GIVER
        npc(p, 14, 400, 96);                                      // ELDER
        npc(p, 16, 160, 96);                                      // FIGHTER
        npc(p, SMITH_TYPE, 64, 96);                               // SMITH in the north-west
        npc(p, 20, 112, 96);                                      // MERCHANT
        npc(p, 21, 256, 96);                                      // GEM_SETTER
        npc(p, 22, 304, 96);                                      // GAMBLER
        npc(p, 11, 208, 96);                                      // SKILL_MASTER
        npc(p, 11, 240, 176);                                     // HUNTER north of the hero
        p.bytes(unit(3, 600, 320, 1));                            // FLANKER: chases and flanks, keener to strike
        // Four own bytes, all zero.
        p.b(4).b(30).s(304, 448).b(0, 0).b(0, 0, 0, 0);          // LOOT_CHEST: drops item 0
        p.b(0).b(46).s(336, 400).b(0, 0);                        // SPIRIT_JAR
        p.b(3).b(47).s(400, 440).b(0, 0).b(0, 0, 0);             // HEALTH_CREATURE: variant 0
        p.b(4).b(30).s(560, 432).b(0, 0).b(0, 0, 0, 0);          // POCKET_CHEST past the pit
        p.bytes(unit(7, 720, 320, 1));                            // CHARGER: lunges at the hero
        p.bytes(unit(19, 800, 160, 1));                           // SHOOTER: casts bolts at him
        p.bytes(unit(33, 880, 352, 5));                           // BOSS
        p.b(2, WEST_EXIT, ELDER_STORY);   // region 0: its scene scripts
        p.b(0);                           // region 1: none
        // 19 starting slots, 0-18. Slots 19-21 wait for region 1.
        p.b(19, HERO, VILLAGER, ENEMY, SAVE_PAD, CHEST, QUEST_GIVER, ELDER, FIGHTER, SMITH, MERCHANT, GEM_SETTER,
                GAMBLER, SKILL_MASTER, HUNTER, FLANKER, LOOT_CHEST, SPIRIT_JAR, HEALTH_CREATURE, POCKET_CHEST); // at the start
        p.b(0);                           // region 0: no actors spawned on entering it
        // All three stand east of x 480, in region 1.
        p.b(3, CHARGER, SHOOTER, BOSS);   // region 1, entered by the camera (ascending slots)
        scenes[VILLAGE] = p.toByteArray();

        // Map layer 1 is 30x30 cells of 16 px, so 480x480 makes one region.
        Part r = new Part().s(480, 480).b(1, 0, 1); // the riverside, map layer 1
        // Four pools. Type 79, the turtle, draws with anim.bin part 79.
        r.b(4, 79, 1, 17, 1, 18, 1, 1, 1);          // pools: the turtle, the fisherman, the hermit, 1 enemy
        r.b(4);
        // Rows 24-25 of the east wall (y 384-416). The destination cell (4, 15) is (64, 240) in
        // the village, four cells east of its west gap.
        trigger(r, 0, 452, 384, 479, 416, VILLAGE, 4, 15, 0, 1, 0); // EAST_EXIT in the east wall of the south bank: to the village's cell (4, 15) facing right
        trigger(r, 0, 452, 64, 479, 96, VILLAGE, 4, 15, 0, 1, 0);   // NORTH_EXIT in the east wall of the north bank: the same
        trigger(r, 0, 224, 0, 256, 28, SUMMIT, 15, 15, 1, 2, 1);    // SUMMIT_GATE in the north wall: to the summit facing up, once story level 2 and the main quest one of string.bin part 10's first 1
        // Row 10 (y 160-169), north of the water, which starts at row 12 (y 192). Own bytes 0, 0
        // send the turtle off.
        trigger(r, 3, 16, 160, 463, 169, 0, 0);                     // LANDING at the north bank: the turtle stops, 1 jumps ashore; it comes back 0 px on in 0 ticks: it leaves
        r.b(5);
        // (400, 400) is cell (25, 25), where WEST_EXIT lands the hero.
        r.b(0).b(0).s(400, 400).b(0, 0);                            // 0 the hero, on the south bank
        npc(r, 79, 240, 270);                                       // TURTLE in the water by the south bank
        npc(r, 17, 336, 352);                                       // FISHERMAN on the south bank
        npc(r, 18, 240, 96);                                        // HERMIT on the north bank
        // The same bytes that unit(1, 80, 416, 1) would write.
        r.b(8).b(1).s(80, 416).b(0, 0).b(1, 0, 0, 0, 0, 0, 0, 0);  // RIVER_MONSTER: level 1, stays put
        // Region 0's scripts, in trigger order 0-3.
        r.b(4, EAST_EXIT, NORTH_EXIT, SUMMIT_GATE, LANDING);
        r.b(5, HERO, TURTLE, FISHERMAN, HERMIT, RIVER_MONSTER);
        r.b(0);
        scenes[RIVER] = r.toByteArray();

        // The summit reuses map layer 0, 960x480, as one region.
        Part e = new Part().s(960, 480).b(1, 0, 0).b(0); // the summit, map layer 0 as one region, no pools
        e.b(1);
        // Own bytes: script 1 and story stage 1.
        trigger(e, 1, 224, 224, 256, 256, 1, 1);        // ENDING where the hero arrives: its script 1, at story stage 1
        e.b(1).b(0).b(0).s(240, 240).b(0, 0);           // 0 the hero
        // Region 0 runs ENDING, the start spawns the hero, and nothing spawns on entry.
        e.b(1, ENDING).b(1, HERO).b(0);
        scenes[SUMMIT] = e.toByteArray();
        write("scene.bin", scenes);
    }

    /**
     * A scene script (GameScene.updateSprites), fired once a scene when the
     * hero (or the ridden turtle) meets its rectangle: s8 bytes past 22; kind,
     * 13 unused bytes, s16 x0, y0, x1, y1, the kind's bytes. Kind 0 an exit:
     * to task, at cell x, y, facing 0 right, 1 up, 2 down, else left; the
     * story level (Hero.storyLevel) it needs, and n: the first quest slot must
     * hold one of string.bin part 10's first n quests. Kind 1 story: the
     * hero's script, at the story stage (Hero.storyStage) it needs. Kind 3 the
     * landing of the turtle of slot 1: it comes back that many cells on,
     * after that many 8-tick steps (0: it leaves).
     */
    static void trigger(Part p, int kind, int x0, int y0, int x1, int y1, int... own) {
        // Own-byte count, kind, 13 zero bytes and the rectangle in s16 make 22 bytes after the
        // count. The own bytes follow, one byte each.
        p.b(own.length).b(kind).b(new int[13]).s(x0, y0, x1, y1).b(own);
    }

    /** An NPC (Enemy) standing at (x, y), not patrolling. */
    static void npc(Part p, int type, int x, int y) {
        // Four own bytes, all zero.
        p.b(4).b(type).s(x, y).b(0, 0).b(0, 0, 0, 0);
    }

    /** An enemy's record: level, move type 0 (keeps near its place), no spread, not stopped. */
    static byte[] unit(int type, int x, int y, int level) {
        // Eight own bytes: the level, then seven zeros.
        return new Part().b(8).b(type).s(x, y).b(0, 0).b(level, 0, 0, 0, 0, 0, 0, 0).toByteArray();
    }

    /**
     * task.bin part n: the scripts of task n (TaskScript, ScriptTrack,
     * ScriptReader), big-endian: tracks(), track(), script() and the
     * commands below. Every part gives the hero a track whose script 0 is
     * empty: GameScene.resetScene starts it in tasks 0, 13, 14, 28, 29, 46,
     * 51, 53-55, 59 and 60. In the village the chest's script 0 hands over
     * its items once (state 1, Hero.gainItem), says what it held and moves
     * the chest on to script 1, which says that it is empty; the smith's
     * script 0 hands over materials once and opens his menu, 1 opens it; the
     * merchant, the gem setter, the gambler and the skill master offer their
     * menus at each talk; the hunter offers a side quest, then takes it back
     * when it is done.
     */
    static void task() throws IOException {
        // All 61 parts are one array until replaced. VILLAGE, RIVER and SUMMIT get their own
        // below, and each still begins with the hero's empty script 0.
        byte[][] tasks = copies(SCENES, tracks(track(HERO, script(0))));
        String villager = "\u6751\u6c11", giver = "\u738b\u5927\u5a18", elder = "\u6751\u957f", master = "\u6b66\u5e08"; // villager, Auntie Wang, the elder, the fighting master
        String box = "\u5b9d\u7bb1", smith = "\u94c1\u5320"; // chest, smith
        String teacher = "\u6280\u80fd\u5bfc\u5e08", hunter = "\u730e\u6237"; // the skill master, the hunter
        String forge = "\u8981\u94f8\u9020\u88c5\u5907\uff0c\u8fd8\u662f\u5408\u6210\u6750\u6599\uff1f"; // forge equipment, or synthesise materials?
        // Each row becomes one state(1, ...) command, padded to four values by state().
        int[][] items = {                 // kind, id, count
            {1, 1, 1}, {1, 2, 1}, {1, 4, 1}, {1, 7, 1}, {1, 10, 1}, {1, 13, 1}, // iron and blue steel sword, cap, robe, bracers, shoes
            {3, 0, 5}, {3, 2, 5}, {3, 1, 2},  // 5 life and 5 spirit potions, 2 guarding potions
            {0, 0, 3}, {0, 5, 2}, {0, RARE, 1}, // 3 crude iron ore, 2 crude hides, the rare dark iron essence
            {2, FIRST_GEM, 1}, {2, FIRST_GEM + 6, 1}}; // a crude ruby, a good sapphire
        // The 14 item grants, then the message, then next(1): 16 commands.
        byte[][] chest = new byte[items.length + 2][];
        for (int i = 0; i < items.length; i++) {
            chest[i] = state(1, items[i]);
        }
        chest[items.length] = say(box, // the chest holds equipment, potions, materials and gems; the left soft key opens the menu, look under items.
                "\u7bb1\u5b50\u91cc\u6709\u88c5\u5907\u3001\u836f\u5242\u3001\u6750\u6599\u548c\u5b9d\u77f3\u3002"
                + "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u5728\u201c\u7269\u54c1\u201d\u4e2d\u67e5\u770b\u3002");
        chest[items.length + 1] = next(1);
        // Tracks and scripts are indexed by order, so a track's second script is script 1, as
        // state(3, ...) and next() name them.
        tasks[VILLAGE] = tracks(
            track(HERO, script(0), script(0,    // the hero: 1 the elder's scene, from ELDER_STORY
                music(7),
                walk(ELDER, 400, 112),
                act(ELDER, 4),
                say(elder, "\u5e74\u8f7b\u4eba\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\u3002"), // young man, you have come at last.
                group(effect(2, 4), effect(3, 8)), // a flash, then a shake
                camera(0, 150),                 // the camera looks at the west exit
                say(elder, "\u6cb3\u5bf9\u5cb8\u8fd1\u6765\u602a\u4e8b\u8fde\u8fde\uff0c\n\u5996\u6c14\u51b2\u5929\uff0c\u6751\u91cc\u4eba\u90fd\u4e0d\u6562\u8fc7\u6cb3\u4e86\u3002\n\u6211\u4eec\u9700\u8981\u4f60\u53bb\u770b\u4e00\u770b\u3002"), // strange things happen across the river of late, / foul air rises, no one dares cross; / we need you to go and see. (two pages of two lines)
                follow(),
                effect(0, 10),
                story(2, 0, "\u7b2c\u4e00\u7ae0\u3000\u6e21\u6cb3\n\u6751\u957f\u8bf7\u4f60\u53bb\u6cb3\u5bf9\u5cb8\u62dc\u8bbf\u9690\u58eb\u3002"), // chapter one, crossing: the elder asks you to visit the hermit across the river.
                effect(1, 10),
                press(0),                       // "press 2"
                walk(ELDER, 400, 96),
                music(6),
                state(3, VILLAGE, ELDER, 1, 1)), // the elder's next talk is script 1, marked
                script(0, story(0, 30, "\u654c\u4eba\u53d1\u6012\u4e86\uff01"))), // 2 an elite's rage (Unit): "the enemy flies into a rage!"
            track(VILLAGER, script(1, say(villager, "\u4f60\u597d\uff0c\u52c7\u58eb\uff01\u6751\u5916\u6709\u5996\u602a\u51fa\u6ca1\uff0c\u8bf7\u5c0f\u5fc3\u3002"))), // hello, hero! Monsters roam outside the village, take care.
            track(CHEST, script(0, chest), script(1, say(box, "\u7bb1\u5b50\u5df2\u7ecf\u7a7a\u4e86\u3002"))), // the chest is empty now.
            track(QUEST_GIVER,
                script(1, say(giver, "\u5148\u53bb\u89c1\u89c1\u6751\u957f\u5427\u3002")), // go and see the elder first.
                script(1, ask(0, giver, "\u52c7\u58eb\uff0c\u80fd\u5e2e\u6211\u5411\u6cb3\u8fb9\u7684\u6e14\u592b\u8981\u4e24\u4ef6\u7269\u54c1\u5417\uff1f"), // hero, would you get two items from the fisherman by the river for me?
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,
                        quest(0, 0, 0, 2, COLLECT_QUEST, RIVER, 0, 0), // collect 2 of item kind 0, id 0
                        say(giver, "\u6e14\u592b\u5c31\u5728\u6751\u5b50\u897f\u8fb9\u7684\u6cb3\u8fb9\u3002"), // the fisherman is by the river west of the village.
                        next(2))),
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, COLLECT_QUEST,
                        say(giver, "\u592a\u597d\u4e86\uff0c\u8fd9\u662f\u7ed9\u4f60\u7684\u8c22\u793c\uff01"), // wonderful, here is your reward!
                        state(2, 300), state(4, 20), state(0, 0), next(3)), // 300 gold, 20 experience; ends the script
                    say(giver, "\u7269\u54c1\u8fd8\u6ca1\u62ff\u5230\u5417\uff1f")), // no items yet?
                script(1, say(giver, "\u6709\u7a7a\u5e38\u6765\u5750\u5750\u3002"))), // drop in when you have time.
            track(ELDER,
                script(1, say(elder, "\u5e74\u8f7b\u4eba\uff0c\u8fc7\u6765\u4e00\u4e0b\u3002")), // young man, come here.
                script(1, ask(0, elder, "\u53bb\u6cb3\u5bf9\u5cb8\u627e\u9690\u58eb\u5427\uff0c\u4ed6\u4f1a\u6307\u5f15\u4f60\u3002"), // go and find the hermit across the river, he will guide you.
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,
                        quest(4, 0, 0, 0, MAIN_QUEST, RIVER, RIVER, HERMIT), // done when given: hand it in to the hermit
                        say(elder, "\u6cb3\u91cc\u7684\u8001\u4e4c\u9f9f\u4f1a\u8f7d\u4f60\u8fc7\u6cb3\u3002"), // the old turtle in the river will carry you across.
                        state(3, VILLAGE, QUEST_GIVER, 1, 1), // the quest giver and the fighting master
                        state(3, VILLAGE, FIGHTER, 1, 1),     // offer their quests now, marked
                        next(2))),
                script(1, say(elder, "\u9690\u58eb\u4f4f\u5728\u6cb3\u7684\u5317\u5cb8\u3002")), // the hermit lives on the north bank.
                script(1, say(elder, "\u4f60\u89c1\u5230\u9690\u58eb\u4e86\uff1f\u597d\u6837\u7684\uff01"))), // you have met the hermit? Well done!
            track(FIGHTER,
                script(1, say(master, "\u6751\u957f\u5728\u627e\u4f60\u5462\u3002")), // the elder is looking for you.
                script(1, ask(3, master, "\u8981\u548c\u6211\u7684\u5f92\u5f1f\u5207\u78cb\u4e00\u4e0b\u5417\uff1f"), // would you spar with my pupil? (fight / leave)
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,           // "fight" was chosen
                        spawn(1, 112, 144, 1),          // the pupil: an enemy of type 1, level 1
                        quest(3, 0, 1, 1, SPAR_QUEST, VILLAGE, 0, 0), // kill 1 of enemy type 1
                        next(2))),
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, SPAR_QUEST,
                        say(master, "\u597d\u8eab\u624b\uff01"), // well fought!
                        state(2, 100), state(0, 0), next(1)),
                    say(master, "\u5148\u6253\u8d25\u6211\u7684\u5f92\u5f1f\u5427\u3002"))), // beat my pupil first.
            track(SMITH,
                script(0, state(1, 0, 5, 2),      // once: 2 crude hides, a leather cap (FORGE),
                    state(1, 0, 0, 6),            // and 6 crude iron ore, 2 good iron ore (synthesis)
                    say(smith, "\u8fd9\u4e9b\u77ff\u77f3\u548c\u517d\u76ae\u9001\u7ed9\u4f60\uff0c\u62ff\u6765\u8bd5\u8bd5\u624b\u5427\u3002"), // take this ore and hide, try your hand.
                    ask(1, smith, forge), next(1)),
                script(1, ask(1, smith, forge))),
            track(MERCHANT, script(1, ask(2, "\u5546\u4eba", "\u5ba2\u5b98\uff0c\u60f3\u4e70\u70b9\u4ec0\u4e48\uff1f"))), // merchant: what would you buy, sir? (buy / sell / leave)
            track(GEM_SETTER, script(1, ask(5, "\u9576\u5d4c\u5e08", // gem setter: I set gems into equipment with sockets, 200 gold a gem. (set / leave)
                "\u6211\u53ef\u4ee5\u628a\u5b9d\u77f3\u9576\u5d4c\u5230\u6709\u5b54\u7684\u88c5\u5907\u4e0a\uff0c\u6bcf\u9897" + SOCKET_COST + "\u91d1\u5e01\u3002"))),
            track(GAMBLER, script(1, ask(6, "\u8d4c\u5f92", "\u6765\u8d4c\u4e00\u628a\u5927\u5c0f\uff1f"))), // gambler: a round of big or small? (gamble / leave)
            track(SKILL_MASTER, script(1, ask(4, teacher, "\u60f3\u5b66\u4e9b\u4ec0\u4e48\u6280\u80fd\uff1f\u5b66\u8d39\u56e0\u6280\u80fd\u800c\u5f02\u3002"))), // which skill would you learn? The fee depends on the skill.
            track(HUNTER,
                script(1, ask(0, hunter, "\u6751\u5916\u5996\u602a\u8d8a\u6765\u8d8a\u591a\uff0c\u5e2e\u6211\u6253\u8d25\u4e24\u53ea\u597d\u5417\uff1f"), // more and more monsters outside, would you defeat two?
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,
                        quest(3, 0, 2, 1, HUNT_QUEST, VILLAGE, 0, 0), // kill 2 of enemy type 1; its mark in area 0
                        next(1))),
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, HUNT_QUEST,
                        say(hunter, "\u8c22\u8c22\u4f60\uff0c\u6751\u5b50\u5b89\u5168\u591a\u4e86\u3002"), // thank you, the village is much safer.
                        state(2, 500), state(0, 0), next(2)), // 500 gold; ends the script
                    say(hunter, "\u5916\u9762\u8fd8\u6709\u5996\u602a\u5462\u3002")), // there are still monsters out there.
                script(1, say(hunter, "\u6709\u7a7a\u5e38\u6765\u5750\u5750\u3002")))); // drop in when you have time.
        String fisher = "\u6e14\u592b", hermit = "\u9690\u58eb"; // the fisherman, the hermit
        tasks[RIVER] = tracks(
            track(HERO, script(0), script(0, story(0, 30, "\u6cb3\u5996\u88ab\u6d88\u706d\u4e86\uff01"))), // the hero: 1 after MONSTER_QUEST's kill: "the river monster is slain!"
            track(FISHERMAN,
                script(0, say(fisher, "\u6cb3\u91cc\u7684\u8001\u4e4c\u9f9f\u4f1a\u8f7d\u4eba\u8fc7\u6cb3\uff0c\u5bf9\u5b83\u63095\u952e\u3002"), // the old turtle carries people across, press 5 at it.
                    state(1, 0, 0, 2),              // gives 2 of item kind 0, id 0
                    say(fisher, "\u8fd9\u4e24\u4ef6\u7269\u54c1\u9001\u7ed9\u4f60\u5427\u3002"), // these two items are yours.
                    next(1)),
                script(1, ask(0, fisher, "\u6cb3\u5996\u5e38\u5728\u897f\u8fb9\u51fa\u6ca1\uff0c\u4f60\u80fd\u9664\u6389\u5b83\u5417\uff1f"), // the river monster haunts the west, can you get rid of it?
                    when("\u63a5\u53d7\u4efb\u52a1", 4, 1, 0,
                        quest(1, RIVER, RIVER_MONSTER, 1, MONSTER_QUEST, RIVER, 0, 0), // kill the RIVER_MONSTER here, then the hero's script 1
                        next(2))),
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, MONSTER_QUEST,
                        say(fisher, "\u591a\u8c22\u52c7\u58eb\uff01"), // thank you, hero!
                        state(2, 300), state(4, 30), state(0, 0), next(3)),
                    say(fisher, "\u6cb3\u5996\u5c31\u5728\u897f\u8fb9\u3002")), // the river monster is to the west.
                script(1, say(fisher, "\u6cb3\u4e0a\u98ce\u5927\uff0c\u5c0f\u5fc3\u3002"))), // the wind is strong on the river, take care.
            track(HERMIT,
                script(1, when("\u5b8c\u6210\u4efb\u52a1", 4, 1, MAIN_QUEST,
                        say(hermit, "\u662f\u6751\u957f\u8ba9\u4f60\u6765\u7684\uff1f"), // the elder sent you?
                        say(hermit, "\u5317\u8fb9\u7684\u5c71\u8def\u5df2\u7ecf\u4e3a\u4f60\u6253\u5f00\u3002"), // the mountain path to the north is open to you now.
                        state(5, 2), state(4, 40),      // story level 2 opens SUMMIT_GATE; 40 experience
                        state(3, VILLAGE, ELDER, 3, 1), // the elder's next talk is script 3, marked
                        state(0, 0), next(1)),
                    say(hermit, "\u4f60\u662f\u8c01\uff1f")), // who are you?
                script(1, say(hermit, "\u5c71\u9876\u5c31\u5728\u5317\u8fb9\u3002")))); // the summit is to the north.
        // Story mode 1 with p 2 plays string.bin part 7's text 2, so its own text is empty.
        tasks[SUMMIT] = tracks(track(HERO, script(0), script(0, music(8), story(1, 2, "")))); // the hero: 1 the ending, string.bin part 7's text 2
        write("task.bin", tasks);
    }

    /** A task.bin part: -, s8 tracks, the tracks. */
    static byte[] tracks(byte[]... tracks) {
        // A leading 0 and the track count as one byte, then the tracks with no end mark.
        return script().b(0, tracks.length).cat(tracks);
    }

    /** A track: -, s8 the actor slot that owns it, s8 scripts, the scripts. */
    static byte[] track(int slot, byte[]... scripts) {
        // A leading 0, then the slot and the script count, one byte each.
        return script().b(0, slot, scripts.length).cat(scripts);
    }

    /** A script: s16 commands, s8 1 if it runs again at each talk, the commands, 0x74. */
    static byte[] script(int repeats, byte[]... commands) {
        // Each script ends with 0x74 after its commands.
        return script().s(commands.length).b(repeats).cat(commands, 0x74);
    }

    /** The bytes of a script, big-endian. */
    static Part script() {
        Part p = new Part();
        // task.bin is read with DataInputStream, which is big-endian. Only s() follows this flag.
        p.bigEndian = true;
        return p;
    }

    // script commands (ScriptReader, ScriptCommand); strings are u8 length and UTF-8

    /** 6: a dialog box: s16 speaker, the name, the words. */
    static byte[] say(String name, String words) {
        // s16 speaker 0, then the name and the words.
        return script().b(6).s(0).utf(name).utf(words).toByteArray();
    }

    /** 26: a dialog box with the menu of GameScene.setMenuItems (0 accept / decline, 1 forge / synthesise / leave, 3 fight / leave). */
    static byte[] ask(int menu, String name, String words) {
        // s16 menu, then s16 0.
        return script().b(26).s(menu, 0).utf(name).utf(words).toByteArray();
    }

    /**
     * 16: the commands, if the key's value compares (4 ==) with value. Keys:
     * "accept quest" is 1 if the menu's accept (or fight) was just chosen;
     * "complete quest" is 1 if the quest arg is handed in now. False, these
     * skip the commands.
     */
    static byte[] when(String key, int compare, int value, int arg, byte[]... commands) {
        // Nested commands end in 0x74, like a script's. Example: when(key, 4, 1, COLLECT_QUEST,
        // ...) runs its commands only when the key's value equals 1 for quest 1.
        return script().b(16).utf(key).b(compare).s(value, arg).cat(commands, 0x74);
    }

    /** 14: commands run one after another (CommandGroup). */
    static byte[] group(byte[]... commands) {
        return script().b(14).cat(commands, 0x74);
    }

    /**
     * 5: gives the quest id (ScriptAction) of a kind: 0 collect (p0 item
     * kind, p1 item id, p2 count); 1 kill a target (p0 task, p1 actor slot,
     * p2 the hero's script run then); 3 kill a number (p0 0, p1 count, p2
     * enemy type); 4 talk, done as given. Its world map mark is task map; it
     * is handed in to the actor of slot reportSlot in task reportTask (0: to
     * the giver).
     */
    static byte[] quest(int kind, int p0, int p1, int p2, int id, int map, int reportTask, int reportSlot) {
        // Eight s16 values, the last one 0, then the label before the title, both from QUESTS[id].
        return script().b(5).b(kind).s(p0, p1, p2, id, map, reportTask, reportSlot, 0)
                .utf(QUESTS[id][1]).utf(QUESTS[id][0]).toByteArray();
    }

    /**
     * 12: a change (TaskScript.runStateCommand): 0 ends the script; 1 gives
     * item kind, id, count; 2 gold; 3 task, slot, script: sets an actor's
     * next script, 1 more marks it; 4 experience; 5 the story level.
     */
    static byte[] state(int type, int... p) {
        // Always four s16 values: fewer are padded with zeros, more are dropped. state(2, 300)
        // writes 12, 2, then 300, 0, 0, 0.
        return script().b(12).b(type).s(Arrays.copyOf(p, 4)).toByteArray();
    }

    /** 25: the talker's next script. */
    static byte[] next(int script) {
        return script().b(25).b(script).toByteArray();
    }

    /** 0: the actor of slot walks to (x, y). */
    static byte[] walk(int slot, int x, int y) {
        return script().b(0).s(slot, x, y).toByteArray();
    }

    /** 1: the actor of slot plays an action of its animation set. */
    static byte[] act(int slot, int action) {
        // s16 slot and action, then two zero bytes.
        return script().b(1).s(slot, action).b(0, 0).toByteArray();
    }

    /** 3: the camera moves till (x, y) is the view's top left. */
    static byte[] camera(int x, int y) {
        return script().b(3).b(0).s(x, y).toByteArray();
    }

    /** 4: the camera follows the hero again. */
    static byte[] follow() {
        return script().b(4).toByteArray();
    }

    /** 22: over ticks, 0 a fade out, 1 a fade in, 2 a white flash, 3 a shake. */
    static byte[] effect(int type, int ticks) {
        return script().b(22).s(type, ticks, 0, 0).toByteArray();
    }

    /** 19: the music plays a track. */
    static byte[] music(int track) {
        return script().b(19).b(track).toByteArray();
    }

    /** 11: mode 0 a popup of p ticks; 1 the rising story text p of string.bin part 7; 2 the story card (state 26). */
    static byte[] story(int mode, int p, String text) {
        return script().b(11).b(mode).s(p).utf(text).toByteArray();
    }

    /** 23: "press key N" (0 the key 2, 1 4, 2 8, 3 6, 4 5, 5 1, ...) until it is pressed. */
    static byte[] press(int key) {
        return script().b(23).b(key).toByteArray();
    }

    /** 8: an enemy of a type and level appears at (x, y). */
    static byte[] spawn(int type, int x, int y, int level) {
        // Type as one byte, then s16 0, x and y, two zero bytes, and s16 level.
        return script().b(8).b(type).s(0, x, y).b(0, 0).s(level).toByteArray();
    }

    /** The parts of a file, in DataReader's container, with the end offset. */
    static void write(String name, byte[]... parts) throws IOException {
        // The count includes the end offset. Example: parts of 10 and 6 bytes write 3, 0, 10, 16,
        // then the 16 bytes.
        Part file = new Part().i(parts.length + 1);
        // Offsets count from the end of the table, so the first is always 0.
        int offset = 0;
        for (byte[] part : parts) {
            file.i(offset);
            offset += part.length;
        }
        file.i(offset);
        for (byte[] part : parts) {
            file.bytes(part);
        }
        // Overwrites any file of that name in dir. Try-with-resources closes it even if the write
        // fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            file.writeTo(out);
        }
    }

    static byte[][] copies(int n, byte[] part) {
        byte[][] parts = new byte[n][];
        // All n entries are one array, so replace an entry to change it and never write into it.
        Arrays.fill(parts, part);
        return parts;
    }

    /** A PackedSprite of n frames, each w x h, the frame i at x = i * step. */
    static byte[] sprite(int n, int w, int h, int step) {
        // u8 0 (packed), flags 0, s16 frame count, then each frame's s16 x, y and u8 w, h, then
        // one sheet.
        Part p = new Part().b(0, 0).s(n);
        for (int i = 0; i < n; i++) {
            p.s(i * step, 0).b(w, h);
        }
        return p.b(1).toByteArray();
    }

    /** A PNG of blocks of w x h side by side, one of each colour; with no colour, one transparent block. */
    static byte[] png(int w, int h, Color... colours) throws IOException {
        // At least one block wide, so with no colour the image is w x h and stays clear: a new
        // ARGB image is all transparent.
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
        /**
         * Cell 0 is kept clear, and label() takes cells from 1 in call order.
         */
        int used = 1;
        final BufferedImage image;
        final Graphics2D g;

        Sheet(int n, int w, int h) {
            this.w = w;
            this.h = h;
            xs = new int[n];
            // Room for cell 0 and one cell per frame. png() crops the sheet to the cells used.
            image = new BufferedImage(w * (n + 1), h, BufferedImage.TYPE_INT_ARGB);
            g = image.createGraphics();
            // The font is at most 13 and smaller for short cells, so the 9-px digits get 9.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(h, 13)));
        }

        /** Frame i: a block of fill (none: clear) with text centred on it in ink. */
        void label(int i, Color fill, Color ink, String text) {
            // Cells follow the order of label() calls, not frame numbers. Labelling a frame twice
            // would take a second cell.
            int x = used++ * w;
            xs[i] = x;
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(x, 0, w, h);
            }
            FontMetrics m = g.getFontMetrics();
            g.setColor(ink);
            // A baseline at (h + ascent - descent) / 2 centres the glyphs' height in the cell.
            g.drawString(text, x + (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }

        /** The sprite, as sprite() writes it. */
        byte[] sprite() {
            // Unlabelled frames keep x 0, the clear cell.
            Part p = new Part().b(0, 0).s(xs.length);
            for (int x : xs) {
                p.s(x, 0).b(w, h);
            }
            return p.b(1).toByteArray();
        }

        byte[] png() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the cells used are written, so the icons' 128 frames make a 96-px sheet.
            ImageIO.write(image.getSubimage(0, 0, used * w, h), "png", out);
            return out.toByteArray();
        }
    }

    /** The bytes of a part: s8, s16, s32 (s16 big-endian when asked), texts. */
    static class Part extends ByteArrayOutputStream {
        /**
         * When false, s() writes little-endian. script() sets it for task.bin.
         */
        boolean bigEndian;

        Part b(int... values) {
            for (int v : values) {
                // ByteArrayOutputStream.write(int) keeps the low 8 bits, so -8 is 0xF8 and 300 is
                // 0x2C.
                write(v);
            }
            return this;
        }

        Part s(int... values) {
            for (int v : values) {
                if (bigEndian) {
                    // High byte first. v >> 8 keeps the sign, so -8 writes FF F8 here and F8 FF
                    // little-endian.
                    b(v >> 8, v);
                } else {
                    b(v, v >> 8);
                }
            }
            return this;
        }

        Part i(int... values) {
            for (int v : values) {
                // Low 16 bits, then the high 16, each through s(). This is a little-endian s32
                // only while bigEndian is false, and the script parts never call i().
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
            // Returns the bytes and ends the chain. The end bytes are 0x74 for scripts, when() and
            // group().
            return b(end).toByteArray();
        }

        Part ascii(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        /** s16 byte length and UTF-16LE, as DataReader.loadText and ResourceLoader read. */
        Part text(String text) {
            // The length is in bytes, two per char: "ab" writes 4, then 61 00 62 00.
            s(text.length() * 2);
            for (int k = 0; k < text.length(); k++) {
                s(text.charAt(k));
            }
            return this;
        }

        /** u8 length and UTF-8, as ScriptReader reads. */
        Part utf(String text) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // The length is one byte, so a text must stay within 255 UTF-8 bytes: 85 Chinese
            // characters at 3 bytes each.
            return b(data.length).bytes(data);
        }
    }
}
