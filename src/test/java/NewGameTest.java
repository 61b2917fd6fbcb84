/*
 * Goes through NEW GAME from the main menu: story pages, region select with the second region
 * locked, level select, and character select into the loaded first level. It also checks the
 * values GameMidlet takes from these choices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameGoesThroughStoryRegionLevelAndCharacterSelectIntoTheLevel() {
        Phone.toMenu(false);
        GameCanvas canvas = Phone.canvas;
        Phone.choose(1);
        Phone.press('5');
        Phone.waitFor("story", () -> canvas.state == 5);
        assertEquals("STORY", canvas.titleText);
        assertFalse(canvas.atLastPage);
        int pages = 0;
        while (!canvas.atLastPage) {
            Phone.press(Phone.DOWN);
            // Each DOWN moves the story one page, counted in firstLine, until the last page.
            assertEquals(++pages, canvas.firstLine);
        }
        Phone.press(Phone.DOWN);
        // DOWN on the last page stays, and UP goes back one.
        assertEquals(pages, canvas.firstLine);
        Phone.press(Phone.UP);
        assertEquals(pages - 1, canvas.firstLine);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("region select", () -> canvas.state == 6 && canvas.canInput);
        // The locked region is drawn grey.
        Phone.waitFor("Khundgiri locked", () -> Phone.pixel(90, 170) == 0xB4B4B4);
        Phone.press(Phone.DOWN);
        // With the second region locked, DOWN stays on region 0.
        assertEquals(0, canvas.regionIndex);
        Phone.press('5');
        assertEquals("JANASTHAN", canvas.titleText);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key closes the region's submenu; 5 opens it again and the left soft key
        // confirms.
        assertFalse(canvas.inSubmenu);
        Phone.press('5', Phone.SOFT_LEFT);
        Phone.waitFor("level select", () -> canvas.state == 7);
        Phone.press(Phone.DOWN);
        // With only level 0 reached, DOWN leaves the selection at 0.
        assertEquals(0, canvas.regionLevel);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("character select", () -> canvas.state == 8 && canvas.canInput);
        assertEquals(0, canvas.characterIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.characterIndex);
        // Heights are scaled by 320 / 208: 129 gives y 198 + 2 = 200, and 159 gives 244 + 2 = 246.
        Phone.waitFor("Lakshman's stat bars", () -> Phone.pixel(109 + 84, 129 * 320 / 208 + 2) == 0x3399CC
                && Phone.pixel(109 + 84, 159 * 320 / 208 + 2) == 0x333333);
        Phone.press(Phone.LEFT);
        assertEquals(0, canvas.characterIndex);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level loaded", () -> canvas.state == 9 && canvas.levelScreen != null && canvas.levelScreen.loaded);
        assertEquals(0, GameMidlet.region);
        assertEquals(0, GameMidlet.regionLevel);
        assertEquals(0, GameMidlet.characterIndex);
        assertEquals(3, GameMidlet.attack);
        // The first character starts with attack 3 and maxHealth 75.
        assertEquals(75, GameMidlet.maxHealth);
        assertTrue(canvas.levelScreen.players[0].animState <= 1);
    }
}
