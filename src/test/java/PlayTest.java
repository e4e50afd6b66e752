/*
 * Drives the game through its canvas, frame by frame and key by key. Each test checks the stage's
 * public fields, screen pixels, and the static coins and bag that play leaves behind. Tests start
 * from boot or startGame and read GameCanvas.game. Fight tests rely on GameCanvas.game switching
 * to a new Stage while GameCanvas.savedGame holds the town, and switching back when the fight
 * ends. States are compared as plain numbers: 18 while playing, 20 paused, 22 once the coins run
 * out and 2 at the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stage 1's town, its people, box, fights and exit; stage 2's boss; pausing. */
public class PlayTest extends Phone {

    @Test
    public void newGameShowsLoadingThenStageOnesTownWithTheHero() {
        boot();
        GameCanvas.setState(2);
        // FIRE from menu state 2 starts a new game, which must put the coins back to 100. Setting
        // 5 first shows that the value is reset rather than kept.
        Stage.coins = 5;
        press(FIRE);
        assertEquals(18, state());
        Stage s = GameCanvas.game;
        // The first frame after FIRE is still a loading frame: reloadFlag is set and the screen at
        // (5,5) reads 0.
        assertTrue("loading", s.reloadFlag);
        assertEquals(0, pixel(screen, 5, 5));
        // One frame finishes the load: map 1, a hero of kind 0 and coins back at 100.
        frame();
        assertFalse(s.reloadFlag);
        assertEquals(1, s.mapId);
        assertEquals(0, hero().kind);
        assertEquals(100, Stage.coins);
        frame();
        // Screen position is world position minus camera. The point 5 right and 20 below the
        // hero's corner must carry player1.png's colour once a second frame has drawn him.
        assertEquals(colourOf("player1.png"), pixel(screen, hero().posX - s.cameraX + 5, hero().posY - s.cameraY + 20));
    }

    @Test
    public void arrowsWalkTheHeroUntilAWallTheEdgeOrAPersonAndTheCameraFollows() {
        Stage s = startGame();
        Sprite h = hero();
        // Twenty held frames are enough to reach the wall. The hero's left edge stops at 16, the
        // right edge of tile column 0 with 16-pixel tiles.
        hold(LEFT, 20);
        assertEquals("wall column 0 ends at x 16", 16, h.posX);
        hold(UP, 30);
        assertEquals("top edge", 0, h.posY);
        place(h, 40, 120);
        hold(DOWN, 40);
        // Walking down from y 120, he stops where his foot box meets the guest's, which starts at
        // y 226, leaving his top at 226 - 43 = 183.
        assertEquals("feet touch the guest's (foot box from y 226)", 226 - 43, h.posY);
        assertTrue(s.cameraY > 0);
        // The camera keeps him 120 pixels below its top, so here cameraY = 183 - 120 = 63.
        assertEquals("the camera followed", 120, h.posY - s.cameraY);

        place(h, 40, 60);
        canvas.keyPressed(RIGHT);
        canvas.keyReleased(RIGHT);
        frame();
        // From x 40 one frame moves him to 43. A press and release between two frames still counts
        // as one 3-pixel step.
        assertEquals("a tap inside one frame steps", 43, h.posX);
        canvas.keyPressed(DOWN);
        frames(3);
        int y = h.posY;
        // The next three checks pair a tap of '1' with DOWN. The tap must not cancel a held DOWN.
        // A DOWN release beside the tap must still stop him. A DOWN press beside the tap must
        // still start him.
        canvas.keyPressed('1');
        canvas.keyReleased('1');
        frames(3);
        assertTrue("another key's tap does not stop him", h.posY > y);
        canvas.keyPressed('1');
        canvas.keyReleased('1');
        canvas.keyReleased(DOWN);
        frames(2);
        y = h.posY;
        frames(3);
        assertEquals("a release beside a tap stops him", y, h.posY);
        canvas.keyPressed('1');
        canvas.keyReleased('1');
        canvas.keyPressed(DOWN);
        frames(3);
        assertTrue("a press beside a tap walks him", h.posY > y);
        canvas.keyReleased(DOWN);
    }

    @Test
    public void whoeverStandsLowerIsDrawnInFrontTreeTopsIncluded() {
        Stage s = startGame();
        int tile = colourOf("tile1.png"), body = colourOf("player1.png");
        place(hero(), 96, 100); // feet above the tree's base (y 160), body over the top (row 8)
        frame();
        // With his feet above the trunk's base, the tree is drawn over him at y 135, while his
        // body still shows higher up at y 110.
        assertEquals(tile, pixel(screen, 100 - s.cameraX, 135 - s.cameraY));
        assertEquals(body, pixel(screen, 100 - s.cameraX, 110 - s.cameraY));
        place(hero(), 96, 140); // feet below the base: in front
        frame();
        assertEquals(body, pixel(screen, 100 - s.cameraX, 150 - s.cameraY));
        int student = colourOf("student.png"); // student at (100, 40), feet at 80
        place(hero(), 100, 20);
        frame();
        // At y 20 the hero stands higher than the student, so the student covers the overlap at
        // (105,50). At y 45 the hero stands lower and covers the student instead.
        assertEquals(student, pixel(screen, 105 - s.cameraX, 50 - s.cameraY));
        place(hero(), 100, 45);
        frame();
        assertEquals(body, pixel(screen, 105 - s.cameraX, 50 - s.cameraY));
    }

    @Test
    public void walkingIntoTheStudentOpensHisWordsThenHisScriptPansTheCameraAndBack() {
        Stage s = startGame();
        hold(RIGHT, 20);
        // Walking right, the hero stops 23 pixels left of the student's x 100.
        assertEquals("stopped by the student", 100 - 23, hero().posX);
        // The bump starts scene 3, whose talk sets choiceFlags and opens a dialog with the
        // student's words.
        assertEquals(3, s.sceneId);
        assertNotNull(s.choiceFlags);
        assertTrue(text(get(s, "dialog")).startsWith("书生：王五大侠"));
        int x = hero().posX;
        closeDialogue();
        // Tracking the largest cameraX over up to 100 frames checks both how far the scene's pan
        // reaches (5 tiles × 16 = 80) and that the camera returns to 0 when the scene ends.
        int most = 0;
        for (int i = 0; i < 100 && s.sceneId != 0; i++) {
            frame();
            most = Math.max(most, s.cameraX);
        }
        assertEquals("panned 5 tiles right", 80, most);
        assertEquals(0, s.cameraX);
        assertEquals(0, s.sceneId);
        // With the scene over, walking into him again restarts scene 3 without moving the hero.
        hold(RIGHT, 2);
        assertEquals("he walks into the student again", 3, s.sceneId);
        assertEquals(x, hero().posX);
    }

    /**
     * One full attempt at the box: FIRE, then up to 5 frames until the scene it started has ended.
     */
    private static void fireAtTheBox(Stage s) {
        press(FIRE);
        frameUntil(() -> s.sceneId == 0, 5);
    }

    @Test
    public void fireAtTheClosedBoxPutsItsItemInTheBagAndAFullBagLeavesItClosed() {
        Stage s = startGame();
        // From (160,34) with animFrame 4, the hero faces the box above him, so FIRE acts on it.
        place(hero(), 160, 34).animFrame = 4; // below the box, facing up
        fireAtTheBox(s);
        // itemBox[0] turns 1 once the box is opened, and item 3 lands in the first bag slot; -1
        // marks an empty slot.
        assertEquals(1, Stage.itemBox[0]);
        assertArrayEquals(new int[] { 3, -1, -1, -1 }, bag());
        assertEquals("获得   烧鸡", text(get(s, "messageBox")));
        fireAtTheBox(s);
        assertEquals("opened once", -1, bag()[1]);

        // Closing the box again and filling the other three slots with item 1 fills the bag. The
        // next attempt must fail and leave the box flag at 0.
        Stage.itemBox[0] = 0;
        for (int i = 1; i < 4; i++) Stage.canAddItem(1);
        fireAtTheBox(s);
        assertEquals("物品箱已满", text(get(s, "messageBox")));
        assertEquals("closed again", 0, Stage.itemBox[0]);
        // Freeing slot 2 lets the next attempt succeed, and item 3 goes into that slot.
        bag()[2] = -1;
        fireAtTheBox(s);
        assertEquals(1, Stage.itemBox[0]);
        assertEquals(3, bag()[2]);
    }

    @Test
    public void banditsStartAFightWhereFiveAttacksInCombosAndThreeCostsTenCoins() {
        // The town waits in savedGame while a new Stage on map 2 runs the fight with a hero of
        // kind 1.
        Stage town = enterBanditFight();
        Stage fight = GameCanvas.game;
        assertNotSame(town, fight);
        assertSame(town, GameCanvas.savedGame);
        assertFalse("the bandits left the town", town.sprites[5].visible);
        assertEquals(2, fight.mapId);
        assertEquals(1, hero().kind);
        // Whatever count freezeAllButFirstEnemy returns must equal enemiesLeft. Only sprites[1]
        // stays active for the punches below.
        assertEquals(freezeAllButFirstEnemy(fight), fight.enemiesLeft);
        Sprite e = inReach(fight.sprites[1]);
        // Each KEY5 punch takes 10 hp, so the enemy drops to 20 and then 10. The second punch in
        // quick succession is attackIndex 1 with comboCount 2.
        press(KEY5);
        frames(3);
        assertEquals(20, e.hp);
        press(KEY5);
        frames(3);
        assertEquals("combo: the second punch", 1, hero().attackIndex);
        assertEquals(2, hero().comboCount);
        assertEquals(10, e.hp);
        // Ten idle frames let the combo lapse before KEY3, which puts the hero in state 13 and
        // costs 10 coins, taking them from 100 to 90.
        frames(10);
        press(KEY3);
        assertEquals(13, hero().state);
        assertEquals(90, Stage.coins);
    }

    @Test
    public void lastEnemyDownFinishesTheFightAndTheTownsScriptGoesOn() {
        Stage town = enterBanditFight();
        Stage fight = GameCanvas.game;
        // Every enemy after sprites[1] is taken out by hand (state 8, dead, hidden) and
        // enemiesLeft is set to 1. One punch on a 10-hp enemy then ends the fight.
        for (int i = 2; i < fight.sprites.length; i++) {
            fight.sprites[i].state = 8;
            fight.sprites[i].alive = fight.sprites[i].visible = false;
        }
        fight.enemiesLeft = 1;
        inReach(fight.sprites[1]).hp = 10;
        press(KEY5);
        frames(3);
        assertTrue(fight.finished);
        assertEquals("王五：哼，不堪一击！", text(get(fight, "messageBox")));
        // Within 30 frames the town is back in game, savedGame is cleared and the town's phase
        // reads 9.
        assertTrue(frameUntil(() -> GameCanvas.game == town, 30));
        assertNull(GameCanvas.savedGame);
        assertEquals(9, town.phase);
        frames(3);
        assertFalse(town.reloadFlag);
        assertTrue(text(get(town, "dialog")).startsWith("盗贼：大侠饶命"));
        closeDialogue();
        frames(2);
        // Closing the bandit's dialog runs op 5, setting itemBox[11] to -1. The exit test below
        // reads that value as the bandits being beaten.
        assertEquals("op 5 sets the flag", -1, Stage.itemBox[11]);
        assertEquals(0, town.sceneId);
    }

    @Test
    public void enemiesHitBackUntilCoinsRunOutThenGameOverAndBackToTheMenu() {
        enterBanditFight();
        // With 30 coins, the enemies' hits drain them while play stays in state 18. Once coins
        // reach 0 or less the state becomes 22, and FIRE there returns to menu state 2.
        Stage.coins = 30;
        assertTrue(frameUntil(() -> Stage.coins < 30, 1000));
        assertEquals(18, state());
        assertTrue(frameUntil(() -> state() == 22, 2000));
        assertTrue(Stage.coins <= 0);
        press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void theExitSendsTheHeroBackUntilTheBanditsAreBeatenThenStageTwoLoads() {
        Stage s = startGame();
        // At (220,255), walking right reaches the coachman. Before itemBox[11] is set, scene 7
        // turns the hero back on map 1.
        place(hero(), 220, 255);
        hold(RIGHT, 5);
        assertEquals(7, s.sceneId);
        assertTrue(text(get(s, "dialog")).startsWith("车夫：城东的盗贼"));
        closeDialogue();
        frames(2);
        assertEquals(0, s.sceneId);
        assertEquals(1, s.mapId);

        // With itemBox[11] at -1, the coachman gives his other words, and closing them reloads the
        // stage as map 3, stage 2.
        Stage.itemBox[11] = -1;
        hold(RIGHT, 2);
        assertTrue(text(get(s, "dialog")).startsWith("车夫：大侠请上车"));
        closeDialogue();
        frameUntil(() -> s.reloadFlag, 3);
        assertEquals(3, s.mapId);
        assertEquals(2, s.stageNumber);
        frameUntil(() -> !s.reloadFlag, 3);
        frame();
        // Stage 2's map is 24 × 16 tiles of 16 pixels, and screen pixel (150,20) shows tile2.png.
        assertEquals(24 * 16, s.levelWidth);
        assertEquals(16 * 16, s.levelHeight);
        assertEquals(0, hero().kind);
        assertEquals(colourOf("tile2.png"), pixel(screen, 150, 20));
    }

    @Test
    public void theBossesDeathReturnsToTheTownForSceneFiftyThenTheMainMenu() {
        Stage town = startGame(3, 2);
        // Walking right from (270,150) triggers scene 9, whose dialog leads into the boss fight on
        // map 5.
        place(hero(), 270, 150);
        hold(RIGHT, 5);
        assertEquals(9, town.sceneId);
        closeDialogue();
        frameUntil(() -> GameCanvas.game != town && !GameCanvas.game.reloadFlag, 10);
        Stage fight = GameCanvas.game;
        assertEquals(5, fight.mapId);
        // The boss is sprites[1], of kind 16. Cutting its hp to 10 lets one punch kill it.
        Sprite boss = inReach(fight.sprites[1]);
        assertEquals(16, boss.kind);
        boss.hp = 10;
        press(KEY5);
        frames(3);
        // Within three frames of the boss's death, the town is back, savedGame is cleared and
        // scene 50 starts. Closing its dialog leads to menu state 2.
        assertSame(town, GameCanvas.game);
        assertNull(GameCanvas.savedGame);
        assertEquals(50, town.sceneId);
        frames(3);
        assertTrue(text(get(town, "dialog")).startsWith("王五：谭兄"));
        closeDialogue();
        assertTrue(frameUntil(() -> state() == 2, 5));
    }

    @Test
    public void hidingDuringPlayPausesUnderTheWorldAndFireResumes() {
        Stage s = startGame();
        Sprite h = hero();
        // Hiding during play pauses the game. After showNotify the frame still draws the world, so
        // hero pixels show, while (60,86) under the pause box reads 0.
        canvas.hideNotify();
        canvas.showNotify();
        frame();
        assertEquals(20, state());
        assertEquals("the world", colourOf("player1.png"), pixel(screen, h.posX - s.cameraX + 5, h.posY - s.cameraY + 5));
        assertEquals("under 暂停中's box", 0, pixel(screen, 60, 86));
        int x = h.posX;
        // Held arrows do nothing while paused. FIRE returns to state 18, and walking works again.
        hold(RIGHT, 3);
        assertEquals(x, h.posX);
        press(FIRE);
        assertEquals(18, state());
        hold(RIGHT, 3);
        assertTrue(h.posX > x);
    }
}
