/*
 * Follows the first screens after boot: state 0, then 1, then 3. In state 3 the intro Stage acts
 * out its scripts and types three text pages before handing over to menu state 2. The tests read
 * the Stage's typing fields: subState is the page, scriptIndex the typing position and pageWritten
 * whether the page is complete.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Start (logo, theme, intro) and the intro: acting, typed pages, skipping. */
public class StartAndIntroTest extends Phone {

    @Test
    public void firstFramesRunLogoThenThemeThenTheIntro() {
        boot();
        List<Integer> seen = new ArrayList<>(Arrays.asList(state()));
        // Records each new state value over up to 100 frames or until state 3. The list holds the
        // order of the states, not how long each lasted.
        for (int i = 0; i < 100 && state() != 3; i++) {
            frame();
            if (state() != seen.get(seen.size() - 1)) seen.add(state());
        }
        assertEquals(Arrays.asList(0, 1, 3), seen);
        assertEquals(0, GameCanvas.game.pstate);
    }

    @Test
    public void introActsThenTypesItsPagesAndEndsInTheMainMenu() {
        boot();
        frameUntil(() -> state() == 3, 100);
        Stage intro = GameCanvas.game;
        frameUntil(() -> !intro.reloadFlag && !intro.inScript, 300);
        assertFalse("the intro's scripts run out", intro.inScript);
        Sprite hero = intro.sprites[0];
        assertTrue("MOVE right 4 tiles from x 20", hero.posX >= 20 + 64);
        assertEquals("FRAME 4", 4, hero.animFrame);

        String[] pages = (String[]) get(Stage.class, "texts");
        frames(3);
        assertEquals(3, intro.scriptIndex);
        assertFalse(intro.pageWritten);
        for (int page = 0; page < 3; page++) {
            // On each page, the first FIRE finishes the typing and the second turns the page.
            // Typing restarts at index 2 on the next page, and after the third page the stage is
            // dropped for the menu.
            press(FIRE); // completes the half-typed page, does not turn it
            assertEquals(page, intro.subState);
            assertEquals(pages[page].length(), intro.scriptIndex);
            assertTrue(intro.pageWritten);
            press(FIRE); // turns it
            if (page < 2) {
                assertEquals(page + 1, intro.subState);
                assertEquals("typing again", 2, intro.scriptIndex);
            }
        }
        assertEquals(2, state());
        assertNull("the intro's stage is dropped", GameCanvas.game);
    }

    @Test
    public void leftSoftKeySkipsTheIntroToTheMenu() {
        boot();
        frameUntil(() -> state() == 3, 100);
        frames(5);
        // LSOFT a few frames into the intro skips straight to menu state 2.
        press(LSOFT);
        assertEquals(2, state());
    }
}
