/*
 * Each test drives a booted GameCanvas through Phone's key presses and frames, then checks Stage's
 * statics and fields, reading private ones by reflection. Saving writes the real "save" record
 * store, so the tests that check a save delete it first. The in-game menu has one entry per bag
 * slot plus a last save entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu (items, saving), loading from the main menu, the music setting. */
public class MenuSaveTest extends Phone {

    /**
     * Runs from 0 to bag.length; index bag.length (4) is the save entry.
     */
    private static int cursor() { return (Integer) get(GameCanvas.game, "menuIndex"); }

    private static void saveFromMenu() {
        press(LSOFT);
        // Four downs reach the save entry from any cursor position, because nav_down stops at
        // bag.length.
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);
    }

    @Test
    public void leftSoftKeyOpensTheMenuOverAFrozenWorldWhereItemsAreUsed() {
        Stage s = startGame();
        // Item 3 goes into slot 0 of the bag that reset emptied. Its value is 40, so using it
        // turns 100 coins into 140.
        Stage.canAddItem(3); // 烧鸡, 40
        frames(3);
        Sprite walker = s.sprites[6];
        int x = walker.posX;
        press(LSOFT);
        assertEquals(2, s.menuState);
        frames(5);
        // Stage.draw skips update while menuState is 2, so no sprite moves.
        assertEquals("frozen", x, walker.posX);
        press(DOWN);
        assertEquals(1, cursor());
        press(RIGHT);
        assertEquals(2, cursor());
        press(UP);
        press(LEFT);
        // RIGHT and LEFT act like DOWN and UP, so the cursor goes 0, 1, 2, 1, 0.
        assertEquals(0, cursor());
        press(FIRE);
        assertEquals(140, Stage.coins);
        assertEquals(-1, bag()[0]);
        assertEquals("使用烧鸡，金币+40", text(s.overlay));
        int hx = hero().posX;
        hold(RIGHT, 3);
        assertEquals("the hero waits too", hx, hero().posX);
        // The first right soft key closes only the overlay, and a second one would close the menu.
        press(RSOFT);
        assertNull(s.overlay);
        assertEquals(2, s.menuState);
        press(FIRE);
        assertNull("an empty slot does nothing", s.overlay);
        assertEquals(140, Stage.coins);
        press(RSOFT);
        assertEquals(0, s.menuState);
        frames(5);
        assertNotEquals(x, walker.posX);
    }

    @Test
    public void aSavedGameIsReadBackFromTheMainMenu() {
        deleteRecords("save");
        Stage s = startGame(3, 2);
        place(hero(), 120, 150);
        Stage.coins = 77;
        Stage.itemBox[11] = -1;
        Stage.canAddItem(5);
        saveFromMenu();
        assertEquals("游戏已保存", text(s.overlay));
        assertEquals(1, records("save"));
        press(RSOFT);
        press(RSOFT);
        assertEquals(0, s.menuState);

        Stage.reset();
        Stage.coins = 5;
        GameCanvas.setState(2);
        press(RIGHT);
        press(FIRE); // 读取游戏
        assertEquals(18, state());
        // Loading takes a frame for phase 0 and one for phase 9, so three frames are enough.
        frameUntil(() -> !GameCanvas.game.reloadFlag, 3);
        Stage g = GameCanvas.game;
        assertNotSame(s, g);
        assertEquals(2, g.stageNumber);
        assertEquals(3, g.mapId);
        assertEquals(0, g.sceneId);
        assertEquals(77, Stage.coins);
        assertEquals(-1, Stage.itemBox[11]);
        assertEquals(5, bag()[0]);
        // The position comes back through the hero's saveState bytes, which loadStep hands to
        // loadState.
        assertEquals(120, hero().posX);
        assertEquals(150, hero().posY);
    }

    @Test
    public void loadingWithNoSaveSaysSoAndRightSoftKeyReturnsToTheMenu() {
        deleteRecords("save");
        boot();
        GameCanvas.setState(2);
        press(RIGHT);
        press(FIRE);
        assertEquals(26, state());
        assertEquals("没有游戏进度", text(get(GameCanvas.class, "messagePanel")));
        press(RSOFT);
        assertEquals(2, state());
    }

    @Test
    public void musicSwitchedOffInTheMainMenuStaysOffAfterARestart() {
        boot();
        GameCanvas.musicEnabled = true;
        GameCanvas.setState(2);
        press(RIGHT);
        press(RIGHT);
        press(UP);
        assertFalse(GameCanvas.musicEnabled);
        GameCanvas.musicEnabled = true;
        new GameCanvas(null); // the restart: Stage.initAssets reads the setting back
        assertFalse(GameCanvas.musicEnabled);
    }

    @Test
    public void aSaveDuringAFightRecordsTheTown() {
        deleteRecords("save");
        enterBanditFight();
        saveFromMenu();
        assertEquals("游戏已保存", text(GameCanvas.game.overlay));
        Stage read = new Stage(0, 0, GameCanvas.font);
        assertTrue(read.loadState());
        // During a fight saveGame writes the numbers of GameCanvas.savedGame, the town on map 1,
        // not those of the fight stage.
        assertEquals(1, read.mapId);
    }
}
