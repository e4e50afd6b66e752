import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The test phone: a do-nothing MIDlet that MicroEmulator's Headless starts in this JVM (so Image,
 * Font, Display and RecordStore work), and a GameCanvas built as AFlet builds it, driven frame by
 * frame on an offscreen 176x208 image without its thread.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static final int KEY3 = '3', KEY5 = '5';
    static MIDlet midlet;
    static GameCanvas canvas;
    static Image screen;

    /** The MIDlet Headless starts: it only hands itself over. */
    public static class Midlet extends MIDlet {
        protected void startApp() { midlet = this; }
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    /** A fresh canvas in state 0 and a new game's statics; music off, enemies' dice fixed. */
    static GameCanvas boot() {
        if (midlet == null) {
            System.setOut(new PrintStream(new OutputStream() { public void write(int b) {} }));
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Phone$Midlet" });
        }
        GameCanvas.game = null;
        GameCanvas.savedGame = null;
        GameCanvas.menuIndex = 0;
        Stage.reset();
        canvas = new GameCanvas(Display.getDisplay(midlet));
        GameCanvas.musicEnabled = false;
        set(GameCanvas.class, "firstshow", Boolean.FALSE); // as if AFlet had shown it
        set(GameCanvas.class, "pressedKeys", 0); // no key left over from the last test
        set(GameCanvas.class, "releasedKeys", 0);
        Sprite.random = new Random(7);
        screen = Image.createImage(176, 208);
        return canvas;
    }

    static void frame() { canvas.paint(screen.getGraphics()); }

    static void frames(int n) { for (int i = 0; i < n; i++) frame(); }

    static void press(int code) { canvas.keyPressed(code); frame(); canvas.keyReleased(code); frame(); }

    static void hold(int code, int n) { canvas.keyPressed(code); frames(n); canvas.keyReleased(code); frame(); }

    static boolean frameUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) frame();
        return done.getAsBoolean();
    }

    static int state() { return (Integer) get(GameCanvas.class, "state"); }

    /** Main menu, 新游戏 on entry 0, loaded on map (stage 1's town: map 1, stage 1). */
    static Stage startGame(int map, int stageNumber) {
        boot();
        GameCanvas.setState(2);
        canvas.keyPressed(FIRE);
        frame();
        GameCanvas.game.mapId = map;
        GameCanvas.game.stageNumber = stageNumber;
        canvas.keyReleased(FIRE);
        frameUntil(() -> !GameCanvas.game.reloadFlag, 5);
        return GameCanvas.game;
    }

    static Stage startGame() { return startGame(1, 1); }

    static Sprite hero() { return GameCanvas.game.sprites[0]; }

    static Sprite place(Sprite s, int x, int y) { s.posX = x; s.posY = y; return s; }

    /** The sprite stands still: its current action never ends. */
    static Sprite freeze(Sprite s) { s.scriptMode = 9; s.actionDone = false; return s; }

    static void closeDialogue() { for (int i = 0; i < 10 && GameCanvas.game.choiceFlags != null; i++) press(FIRE); }

    /** Walks the hero into the bandits (dropId 4), closes their words; returns the town. */
    static Stage enterBanditFight() {
        Stage town = startGame();
        place(hero(), 250, 60);
        hold(RIGHT, 5);
        closeDialogue();
        frameUntil(() -> GameCanvas.game != town && !GameCanvas.game.reloadFlag, 10);
        return town;
    }

    /** Freezes every sprite after sprites[1]; returns how many of them and sprites[1] can attack. */
    static int freezeAllButFirstEnemy(Stage fight) {
        int attackers = 0;
        for (int i = 1; i < fight.sprites.length; i++) {
            if (fight.sprites[i].canAttack) attackers++;
            if (i > 1) freeze(fight.sprites[i]);
        }
        return attackers;
    }

    /** Hero (facing right) and target ready for an attack: the target frozen inside his reach. */
    static Sprite inReach(Sprite target) {
        Sprite h = hero();
        h.animFrame = 2 * h.framesPerDir;
        freeze(place(target, h.posX + 25, h.posY + h.spriteHeight - target.spriteHeight - 4));
        return target;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int colourOf(String png) { return pixel(ImageCache.get(png), 0, 0); }

    static String text(Object dialogBox) {
        StringBuilder b = new StringBuilder();
        for (Object line : (Object[]) get(dialogBox, "lines")) if (line != null) b.append(line);
        return b.toString();
    }

    static int[] bag() { return (int[]) get(Stage.class, "bag"); }

    static int records(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    static void deleteRecords(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // none yet
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
