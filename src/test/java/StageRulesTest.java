/*
 * Calls Stage's rules directly: rectangle overlap, tile probes ahead of a sprite's feet, camera
 * clamping, scene restarts, dialogue pages, fight hand-back and the bag limit. Most tests start
 * the town with startGame, then set fields or call methods on the Stage and its sprites.
 * GameCanvas.game and GameCanvas.savedGame together show whether a fight is running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules play rests on, on stage 1's town (24x20 tiles, a wall all round). */
public class StageRulesTest extends Phone {

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Arguments are x, y, width and height of two rectangles. Edges that meet, such as x 10
        // beside width 10, do not count, but a one-pixel overlap at 9 does.
        assertTrue(Stage.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(Stage.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Stage.overlaps(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(Stage.overlaps(10, 10, 10, 10, 0, 0, 10, 10));
    }

    @Test
    public void probesAheadOfTheFeetStopAtABlockingTileWithTheFreeDistanceAsStep() {
        Stage s = startGame();
        Sprite h = hero();
        // The free distance becomes the step: from x 20 to the wall at 16 is 4. On the right, 340
        // + 23 = 363 leaves 5 to column 23 at 368. Up from y 20 to 16 is 4. Down, 130 + 13 = 143
        // leaves 1 to the trunk at 144.
        assertTrue("left: wall column 0 ends at 16", s.blockedHorizontal(20, 70, 13, 8, h));
        assertEquals(4, h.moveStepX);
        assertTrue("right: column 23 starts at 368", s.blockedHorizontal(340, 70, 23, 13, 8, h));
        assertEquals(5, h.moveStepX);
        assertTrue("up: row 0 ends at 16", s.blockedVertical(40, 20, 23, 8, h));
        assertEquals(4, h.moveStepY);
        assertTrue("down: the trunk (row 9, column 6) starts at 144", s.blockedVertical(96, 130, 16, 13, 8, h));
        assertEquals(1, h.moveStepY);
        // At y 100 the probe falls on the tree top, which does not block. Probes at or past the
        // map's edge, on any side, report no block.
        assertFalse("the tree top does not block", s.blockedVertical(96, 100, 16, 13, 8, h));
        assertFalse(s.blockedHorizontal(40, 70, 23, 13, 8, h));
        assertFalse("nothing blocks past the map's edge", s.blockedHorizontal(0, 70, 13, 8, h));
        assertFalse(s.blockedVertical(40, 0, 23, 8, h));
        assertFalse(s.blockedHorizontal(s.levelWidth, 70, 23, 13, 8, h));
        assertFalse(s.blockedVertical(40, s.levelHeight, 23, 13, 8, h));
    }

    @Test
    public void theCameraStaysInsideTheLevel() {
        Stage s = startGame();
        // The camera is clamped to 0 and to the level size minus the 176 × 208 view: 384 - 176 =
        // 208 across and 320 - 208 = 112 down.
        s.scrollLeft(1000);
        assertEquals(0, s.cameraX);
        s.scrollRight(1000);
        assertEquals(24 * 16 - 176, s.cameraX);
        s.scrollDown(1000);
        assertEquals(20 * 16 - 208, s.cameraY);
        s.scrollUp(1000);
        assertEquals(0, s.cameraY);
    }

    @Test
    public void aSceneChangeRestartsEverySpritesScript() {
        Stage s = startGame();
        Sprite walker = s.sprites[6];
        // sprites[6] waits at script position 4 in scene 0. startScene(5) must restart its script
        // at scene 5's first op, a fight, which puts the town into savedGame at once.
        assertTrue(frameUntil(() -> walker.scriptPos == 4, 100)); // waiting, in scene 0
        s.startScene(5);
        frame();
        assertSame("scene 5's first op, FIGHT, ran at once", s, GameCanvas.savedGame);
    }

    @Test
    public void aSkippedFightGoesOnWithTheOpAfterIt() {
        Stage s = startGame();
        // With autoAdvance on, the fight is skipped, so nothing is saved and the next op, TALK 6,
        // opens the bandit's dialog. The flag is cleared in finally so later tests run without it.
        GameCanvas.autoAdvance = true;
        try {
            s.startScene(5); // the walker's FIGHT 1 2 2 0, TALK 6
            frames(2);
        } finally {
            GameCanvas.autoAdvance = false;
        }
        assertNull(GameCanvas.savedGame);
        assertTrue(text(get(s, "dialog")).startsWith("盗贼：大侠饶命"));
    }

    @Test
    public void aCameraPanInARandomDirectionEnds() {
        Stage s = startGame();
        // Op 8 with direction -1 pans a random way by 1 tile. Starting the camera away from 0 on
        // both axes leaves it room to move, and the scene must still end within 20 frames.
        s.sprites[1].sceneScripts[0] = new byte[] { 8, -1, 1, 4 }; // the student's scene 3: PAN random, 1 tile
        s.cameraX = 100;
        s.cameraY = 50;
        s.startScene(3);
        assertTrue(frameUntil(() -> s.sceneId == 0, 20));
    }

    @Test
    public void aDialogueTurnsItsPagesBeforeItCloses() {
        Stage s = startGame();
        ((String[]) get(Stage.class, "texts"))[3] = "1\n2\n3\n4\n5\n6\n7"; // 3 pages of 3 lines
        s.openDialogue(3);
        press(DOWN);
        press(FIRE);
        assertEquals("on the last page", 6, get(get(s, "dialog"), "firstLine"));
        assertNotNull(s.choiceFlags);
        press(FIRE);
        assertNull(s.choiceFlags);

        String sixty = "";
        for (int i = 0; i < 60; i++) sixty += i + "\n";
        ((String[]) get(Stage.class, "texts"))[3] = sixty;
        s.openDialogue(3);
        for (int i = 0; i < 19; i++) press(FIRE);
        assertEquals("a text past fifty lines reaches its last page", 57, get(get(s, "dialog"), "firstLine"));
    }

    @Test
    public void scriptOpsThatDoNotMoveLeaveTheSpriteWhereItStands() {
        Stage s = startGame();
        Sprite student = s.sprites[1];
        place(hero(), 100, 50);
        // Scene 3's first op is IF, which does not move the sprite, so the student talks at x 100
        // without stepping.
        hold(UP, 3); // into the student from below: scene 3 starts with op 3 (IF)
        assertEquals(3, s.sceneId);
        frames(2);
        assertNotNull("he talks at once", s.choiceFlags);
        assertEquals("he talks where he stands", 100, student.posX);
    }

    @Test
    public void aFightHandsBackWhenItsLastEnemyFallsAndATownNeverFinishes() {
        Stage town = startGame();
        // A town has no enemies and never finishes. A fresh Stage on map 2 is installed as game
        // with the town saved, to test the hand-back on its own.
        frames(10);
        assertEquals(0, town.enemiesLeft);
        assertFalse(town.finished);
        // 37 is not a tile multiple. After the hand-back the town's camera must read 32, 37
        // rounded down to whole 16-pixel tiles.
        town.cameraX = 37;
        Stage fight = new Stage(176, 208, GameCanvas.font);
        fight.mapId = 2;
        GameCanvas.savedGame = town;
        GameCanvas.game = fight;
        frames(2);
        assertEquals(freezeAllButFirstEnemy(fight), fight.enemiesLeft);
        // With the first enemy frozen too, the fight stays unfinished; it finishes only once
        // enemiesLeft is 0.
        freeze(fight.sprites[1]);
        frames(3);
        assertFalse(fight.finished);
        fight.enemiesLeft = 0;
        frame();
        assertTrue(fight.finished);
        assertTrue(frameUntil(() -> GameCanvas.game == town, 30));
        assertNull(GameCanvas.savedGame);
        frames(2);
        assertFalse(town.reloadFlag);
        assertEquals("camera snapped to whole tiles", 32, town.cameraX);
    }

    @Test
    public void aFullBagTakesNoMoreItems() {
        // reset empties the bag. canAddItem fills the four slots in order and returns false on a
        // fifth item, leaving the bag unchanged.
        Stage.reset();
        for (int i = 0; i < 4; i++) assertTrue(Stage.canAddItem(i));
        assertFalse(Stage.canAddItem(5));
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, bag());
    }
}
