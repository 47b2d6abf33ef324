package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/** The loaders on the data that tools/MakeData.java writes. */
public class LoaderTest {

    /** GameScene.resetScene finds the zone of task 0; Hero.initSkills reads the prerequisites (-1 none). */
    @Test
    public void parsesAStringTableAndAnIntTable() throws Exception {
        Object loader = Emu.call("ResourceLoader", "getInstance");
        // Part 4 of string.bin is the zone table; row 0 holds a name and the zone 0.
        Emu.call(loader, "load", "/res/string.bin", 4);
        String[][] zones = (String[][]) Emu.call("ResourceLoader", "loadStringTable");
        assertArrayEquals(new String[] {"\u65b0\u624b\u6751", "0"}, zones[0]);
        Emu.call(loader, "load", "/res/skill.bin", 6);
        int[][] prerequisites = (int[][]) Emu.call("ResourceLoader", "loadIntTable");
        // 35 skills; the last has no prerequisite (-1).
        assertEquals(35, prerequisites.length);
        assertArrayEquals(new int[] {-1}, prerequisites[34]);
    }

    /** The hero's set as Actor.setAction and Actor.paint use it: frames, body box, a frame drawn mirrored. */
    @Test
    public void drawsAFrameOfTheHero() throws Exception {
        Object hero = Emu.call("ResourceLoader2", "preload", 0, 1);
        assertEquals((short) 3, Emu.call(hero, "frameCount", 41));
        // Action 41's body box starts 8 pixels left of and above the anchor.
        assertEquals((short) -8, ((short[]) hero.getClass().getField("boxLeftTable").get(hero))[41]);
        assertEquals((short) -8, ((short[]) hero.getClass().getField("boxTopTable").get(hero))[41]);
        Object image = Emu.loader().loadClass("javax.microedition.lcdui.Image")
                .getMethod("createImage", int.class, int.class).invoke(null, 40, 40);
        // Drawn at 20, 30; the high bit asks for the mirrored frame.
        Emu.call(hero, "draw", Emu.call(image, "getGraphics"), 20, 30, 41 | 0x80000000, 0, 0);
        assertEquals(0xFF0000FF, pixel(image, 20, 20));
        assertEquals(0xFFFFFFFF, pixel(image, 20, 32));
    }

    private static int pixel(Object image, int x, int y) throws Exception {
        int[] rgb = new int[1];
        Emu.call(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Collisions in area 0's map: free floor, the wall round it (but the exit at y 224-255), solid outside. */
    @Test
    public void answersTheCodeOfACell() throws Exception {
        Object map = Emu.type("TileMap").getConstructor(int.class, int.class).newInstance(240, 298);
        Emu.call(map, "init", 0, 0, 1);
        // The map reads 960 pixels wide.
        assertEquals(960, Emu.call(map, "getWidth"));
        assertEquals(0, Emu.call(map, "tileAt", 240, 240));
        assertEquals(1, Emu.call(map, "tileAt", 8, 160));
        // A point left of the map reads as solid (1), not as an error.
        assertEquals(1, Emu.call(map, "tileAt", -1, 240));
    }

    /** GameScene.loadScene: the next scene marks what it keeps (3); flush and clearCache free the rest with its sheets. */
    @Test
    public void aSceneChangeFreesWhatTheNextSceneDoesNotMark() throws Exception {
        Emu.call("ResourceLoader2", "preload", 0, 1);
        Emu.call("ResourceLoader2", "preload", 29, 2);
        Emu.call("ResourceLoader2", "preload", 36, 2);
        // Only set 36 is marked to be kept; 29 stays in state 2.
        Emu.call("ResourceLoader2", "setState", 36, 3);
        Emu.call("ResourceLoader2", "flush");
        Emu.call("ResourceLoader2", "clearCache");
        // Set 0, loaded in state 1, outlasts the flush; only 29 goes.
        assertNotNull(Emu.call("ResourceLoader2", "find", 0));
        assertNull(Emu.call("ResourceLoader2", "find", 29));
        assertEquals(true, Emu.call("ResourceLoader2", "isLoaded", 36, 2));
        Field cache = Emu.type("Sprite").getDeclaredField("cache");
        cache.setAccessible(true);
        Object[] sheets = (Object[]) cache.get(null);
        // After clearCache sheet slot 15 is empty while slot 36 is still filled.
        assertNull(sheets[15]);
        assertNotNull(sheets[36]);
    }

    /** Sprite.getCached hands back the sheet in the slot asked for. */
    @Test
    public void theCacheHandsBackTheSheetOfTheSlotAskedFor() throws Exception {
        Object sheet = Emu.call("Sprite", "getSprite", 36, 1);
        // getSprite caches the sheet under the slot it was asked with.
        assertSame(sheet, Emu.call("Sprite", "getCached", 36));
    }
}
