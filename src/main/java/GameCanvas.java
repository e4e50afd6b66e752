/*
 * Full-screen game canvas that runs a screen state machine: splash logo, intro animation, main
 * menu, help and about pages, an intro scene, the game itself, a pause overlay, game over, and
 * loading a saved game. A loop in run repaints about every 66 ms, and each paint calls drawScreen.
 * drawScreen first turns the key events buffered since the last frame into per-key states, then
 * runs and draws the branch for the current state. Changing state goes through setState, which
 * also loads each screen's backdrop. Almost all data is static and shared across these methods,
 * and the constructor must run before run or any key event, because it sets instance, keyStates
 * and the panels. MIDI music is stopped when the canvas is hidden and restarted when it is shown
 * again.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The constructor stores itself in instance, and mapKeyCode uses that to call getGameAction from
 * static code.
 */
final public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Each logical key index from 0 to 18 is used three ways: as a bit position in pressedKeys and
     * releasedKeys, and as an index into keyStates. For example, KEY_FIRE is 18, so its mask is 1
     * << 18.
     */
    private final static int NUM0_KEY = 0;
    private final static int NUM1_KEY = 1;
    private final static int NUM2_KEY = 2;
    private final static int NUM3_KEY = 3;
    private final static int NUM4_KEY = 4;
    private final static int NUM5_KEY = 5;
    private final static int NUM6_KEY = 6;
    private final static int NUM7_KEY = 7;
    private final static int NUM8_KEY = 8;
    private final static int NUM9_KEY = 9;
    private final static int STAR_KEY = 10;
    private final static int POUND_KEY = 11;
    private final static int KEY_LEFT_SOFT = 12;
    private final static int KEY_RIGHT_SOFT = 13;
    private final static int KEY_UP = 14;
    private final static int KEY_DOWN = 15;
    private final static int KEY_LEFT = 16;
    private final static int KEY_RIGHT = 17;
    private final static int KEY_FIRE = 18;
    /**
     * This must equal the number of logical keys, because keyStates is sized from it and
     * updateKeys and clearKeys loop up to it. It must also stay at most 32 so every key fits in
     * the int masks.
     */
    public static int keyCount = 19;
    /**
     * Each action array lists logical keys. isTriggered and isPressed return true if any listed
     * key matches, so one action can have several keys and one key can serve several actions.
     */
    public static int[] selectKeys = { KEY_FIRE, KEY_LEFT_SOFT, KEY_RIGHT_SOFT };
    public static int[] upKeys = { KEY_UP, NUM2_KEY };
    public static int[] downKeys = { KEY_DOWN, NUM8_KEY };
    public static int[] leftKeys = { KEY_LEFT, NUM4_KEY };
    public static int[] rightKeys = { KEY_RIGHT, NUM6_KEY };
    public static int[] confirmKeys = { KEY_FIRE, KEY_LEFT_SOFT };
    public static int[] backKeys = { KEY_LEFT_SOFT };
    public static int[] menuKeys = { KEY_RIGHT_SOFT, NUM9_KEY };
    public static int[] specialKeys = { NUM3_KEY };
    /**
     * Fire is also in pauseKeys, jumpKeys, guardKeys, selectKeys and confirmKeys, so one
     * press can set several actions in the same frame.
     */
    public static int[] attackKeys = { KEY_FIRE, NUM5_KEY };
    public static int[] pauseKeys = { KEY_FIRE };
    public static int[] jumpKeys = { KEY_FIRE, KEY_DOWN };
    public static int[] dodgeKeys = { STAR_KEY };
    public static int[] skipKeys = { KEY_LEFT_SOFT };
    public static int[] actionKeys = { KEY_RIGHT_SOFT };
    public static int[] guardKeys = { KEY_LEFT_SOFT, KEY_FIRE };
    /**
     * These bit masks are filled by keyPressed and keyReleased between frames. updateKeys reads
     * them at the start of each paint and then clears them.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Per-key state, rebuilt each frame by updateKeys. 6 means pressed this frame (isTriggered
     * reads bit 2 and isPressed reads bit 4), 4 means held since an earlier frame, and 0 means up.
     */
    public static int[] keyStates;
    public static DialogBox menuPanel;
    public static String storyText;
    public static String aboutText;
    /**
     * savedGame is set here only by the load entry of the main menu. It is cleared by new game, by
     * a successful load in state 24 and by entering state 22. showNotify and setMusicEnabled use
     * it to pick the music track.
     */
    public static Stage game;
    public static Stage savedGame;
    public static Image menuStrings;
    /**
     * The first showNotify follows construction, which has already called setState(0), so it
     * returns before restoring any state or music.
     */
    private static boolean firstshow = true;
    private static Player musicPlayer;
    /**
     * Holds the state saved by hideNotify, which showNotify passes back to setState.
     */
    private static int lastState;
    private static DialogBox messagePanel;
    public static boolean musicEnabled = true;
    public static Command left;
    public static Command right;
    public static int width;
    public static int height;
    public static Font font;
    public static Image background;
    public static String menuEntries[] = { "新游戏", "读取游戏", "音乐:", "帮助信息", "关于我们", "退出游戏" };
    public static int menuIndex;
    /**
     * While pause is set, run skips repainting, so no input is read and no screen advances.
     * Clearing run ends the loop.
     */
    private static boolean pause;
    private static boolean run;
    /**
     * Chooses the branch in drawScreen and is changed only through setState. ticks counts frames
     * for the two timed screens, and setState resets it on entering states 0 and 1.
     */
    private static int state;
    private static int ticks;
    private static GameCanvas instance;
    // the side of the frame and item tiles that DialogBox.drawTile draws
    public static int tileSize = 8;
    public static int menuMarginX = 15;
    public static int menuMarginY = 15;
    public static boolean mansel = false;
    public static boolean skipAtLeft = true;
    public static boolean hasIntro = true;
    public static boolean autoAdvance = false;
    public static int messageHeight = 60;
    public static int framePadding = 6;
    public static int ys = 16;
    public static int posh = 30;
    public static int posdel = 70;

    public GameCanvas(Display d) {
        instance = this;
        // The screen size is fixed at 176 by 208, and all layout numbers below are derived from
        // these values rather than from the canvas size.
        width = 176;
        height = 208;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        keyStates = new int[keyCount];

        // This must come before any readBytes call, including the one loadImage makes through
        // setState(0) at the end of the constructor.
        ResourceLoader.load("bin");
        new Form("");

        // With the fixed size, menuPanel sits at 15,15 and measures 146 by 178. messagePanel sits
        // at 6,154 and measures 164 by 48, inside the bottom 60 px band that state 26 frames.
        menuPanel = new DialogBox(font, menuMarginX, menuMarginY, width - menuMarginX * 2, height - menuMarginY * 2, 0, 0, -1);
        messagePanel = new DialogBox(font, framePadding, height - messageHeight + framePadding, width - 12, messageHeight - 12, 0, 0, -1);
        messagePanel.showReturn = true;
        menuPanel.showReturn = true;
        storyText = "        清末民初在京城有一群以大刀王五为首的侠客，专门扶弱济贫，人称“京城镖局”。他们不仅除恶扬善还积极投身救国运动，帮助谭嗣同等人开展变法活动。游戏描述了王五积极参与变法活动，并在变法失败后试图劫法场救谭嗣同的可歌可泣的英雄故事。\n\n操作方法：\n导航键左/4:左\n导航键右/6:右\n导航键上/2:上\n导航键下/8:下\n5:普通攻击\n3:特殊攻击\n左软键:游戏中打开菜单\n右软键:游戏中关闭菜单\n ";
        aboutText = "示例发行公司\n明日在线 今日再现\nwww.publisher.example\n客服电话：000-00000000\nservice@publisher.example\n开发商：\n示例软件有限公司\nwww.developer.example";
        Stage.initAssets();

        try {
            byte b[] = ResourceLoader.readBytes("arrow.png");
            Image.createImage(b, 0, b.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Entering state 0 resets ticks and loads logo.png. run must already be true when the
        // thread calls run, or the loop exits at once and the application is destroyed.
        setState(0);
        run = true;
    }

    /**
     * Each pass triggers a repaint and waits for it to finish through serviceRepaints, so
     * drawScreen logic runs once per pass on the paint thread. The pass then spins until 66 ms
     * have passed since it began, which gives about 15 frames per second.
     */
    public final void run() {
        long before = 0;
        long frameEnd = 0;
        while (run) {
            frameEnd = System.currentTimeMillis();
            if (!pause) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The wait is measured from frameEnd, which is taken before the repaint, so
                // drawing time counts toward the 66 ms. A frame that runs longer than that starts
                // the next pass at once.
                while (System.currentTimeMillis() - frameEnd < 66) {
                    Thread.sleep(0);
                }
            } catch (Exception e) {

            }

        }
        // Reached after the exit entry in the main menu clears run.
        AFlet.app.destroyApp(true);
    }

    /**
     * Called when the canvas becomes visible again. It restarts the music that hideNotify stopped
     * and re-enters the state saved at hide time.
     */
    public final void showNotify() {
        pause = false;
        if (firstshow) {
            firstshow = false;
            return;
        }
        System.out.println("show:" + lastState);
        if (musicEnabled)
            playMusic(savedGame != null ? "/2.mid" : "/1.mid", true);
        // setState repeats the entry work of the saved state. State 20 leaves game untouched, so
        // the pause screen redraws the same world.
        setState(lastState);
    }

    /**
     * Called when the canvas is hidden. It stops painting, records where to resume, and stops the
     * music.
     */
    public final void hideNotify() {
        pause = true;
        lastState = state;
        // A hide during play (state 18) resumes into the pause screen (state 20), so the player
        // must confirm before the game continues.
        if (lastState == 18)
            lastState = 20;
        if (musicEnabled)
            playMusic("", false);
        System.out.println("hide:" + lastState);
    }

    /**
     * Converts a platform key code to a logical key index, or returns -1 for keys that are not
     * mapped. It relies on instance, so it must not run before the constructor.
     */
    private static int mapKeyCode(int keyCode) {
        // Soft keys are matched by raw code before game actions. On many handsets digits such as
        // 2, 4, 6 and 8 also report a game action and come back here as directions. The key sets
        // list both codes for this reason, e.g. upKeys is { KEY_UP, NUM2_KEY }.
        int gameAction = instance.getGameAction(keyCode);
        switch (keyCode) {
            // Left soft key
            case -6:
                return KEY_LEFT_SOFT;
            // Right soft key
            case -7:
                return KEY_RIGHT_SOFT;
            default:
                switch (gameAction) {
                    // Directional keys
                    case UP:
                        return KEY_UP;
                    case DOWN:
                        return KEY_DOWN;
                    case LEFT:
                        return KEY_LEFT;
                    case RIGHT:
                        return KEY_RIGHT;
                    // Action key ("Fire")
                    case FIRE:
                        return KEY_FIRE;
                }
        }
        // Digits, '*' and '#'; any other key is ignored.
        switch (keyCode) {
            // Alphanumeric keys
            case KEY_NUM0:
                return NUM0_KEY;
            case KEY_NUM1:
                return NUM1_KEY;
            case KEY_NUM2:
                return NUM2_KEY;
            case KEY_NUM3:
                return NUM3_KEY;
            case KEY_NUM4:
                return NUM4_KEY;
            case KEY_NUM5:
                return NUM5_KEY;
            case KEY_NUM6:
                return NUM6_KEY;
            case KEY_NUM7:
                return NUM7_KEY;
            case KEY_NUM8:
                return NUM8_KEY;
            case KEY_NUM9:
                return NUM9_KEY;
            // Asterisk and pound keys
            case KEY_STAR:
                return STAR_KEY;
            case KEY_POUND:
                return POUND_KEY;
            default:
                return -1;
        }
    }

    public final void keyPressed(int keyCode) {
        int gameKey;
        if ((gameKey = mapKeyCode(keyCode)) != -1) {
            // ORing in the bit means several presses of one key before the next frame count as a
            // single press.
            pressedKeys |= 1 << gameKey;
        }
    }

    public final void keyReleased(int keyCode) {
        int gameKey;
        if ((gameKey = mapKeyCode(keyCode)) != -1) {
            // A release is recorded separately from the press, so a press and release between two
            // frames leave both bits set, and updateKeys treats that as a quick tap.
            releasedKeys |= 1 << gameKey;
        }
    }

    public final void paint(Graphics g) {
        // All logic and drawing go through drawScreen, so input handling and state changes happen
        // only during paint.
        drawScreen(g);
        g.setColor(0x0000ff00);
    }

    /**
     * Runs the logic for the current state and draws it. updateKeys is called first so that every
     * isTriggered and isPressed in the branch reads this frame's key states. Any exception is
     * printed and the frame ends, so the loop keeps running.
     */
    private static void drawScreen(Graphics g) {
        try {
            updateKeys();
            g.setFont(font);
            g.setClip(0, 0, width, height);
            switch (state) {
                case 0: {
                    g.setColor(0xffffff); // background white
                    g.fillRect(0, 0, width, height);
                    // ticks grows by 5 per frame, so the logo ends after 20 frames (about 1.3 s)
                    // unless a select key cuts it short.
                    if (isTriggered(selectKeys) || ticks > 99) {

                        background = null;
                        setState(1);
                        break;
                    }
                    if (background != null) {
                        drawImage(g, background, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // With 176 by 208, x is 22, y is 182 and barWidth is 132. The loading text is
                    // drawn 16 px above the bar.
                    int x = width >> 3;
                    int y = height - (height >> 3);
                    int barWidth = width - (x << 1);
                    g.setColor(0xff0000);
                    g.drawString("加载中...", x, y - 16, Graphics.TOP | Graphics.LEFT);
                    // Bar fill is proportional to ticks. With width 176, x is 22 and barWidth is 132,
                    // so ticks = 50 fills 66 px.
                    g.fillRect(x, y, (ticks * barWidth) / 100, 5);
                    g.setColor(0xff);
                    g.drawRect(x, y, barWidth, 5);
                    ticks += 5;

                    break;
                }
                // Intro animation: a light sweeps across for ticks 0 to 15, then black bands open
                // until ticks passes 42 or a select key is pressed. After that, a fresh Stage is
                // built for the intro scene (state 3), or, without an intro, the main menu (state
                // 2) is shown.
                case 1: {
                    if (isTriggered(selectKeys) || ticks > 42) {
                        if (hasIntro) {
                            game = null;
                            game = new Stage(width, height, font);
                            game.pstate = 0;
                            game.subState = 0;
                            game.pageWritten = false;
                            game.menuState = 0;
                            setState(3);
                            if (musicEnabled)
                                playMusic("/1.mid", true);
                        } else {
                            setState(2);
                            if (musicEnabled)
                                playMusic("/1.mid", true);
                        }
                        // A skip made with the left soft key would still count as held next frame,
                        // and state 3 treats a held back key as a return to the menu. Marking the
                        // soft keys released prevents that second skip.
                        releaseSoftKeys();
                        break;
                    }
                    if (background != null) {
                        drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (ticks < 16) {
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        // The light moves 21 px per frame, so it passes the 176 px width after
                        // ticks 9.
                        int x = ticks * 21;
                        int y = height / 2 - 1;
                        g.setColor(0xffffff);
                        Image light = ImageCache.get("light.png");
                        g.drawImage(light, x, y, Graphics.TOP | Graphics.LEFT);
                        g.drawLine(0, height / 2, x, height / 2);
                        ticks++;
                        break;
                    }
                    // Two black bands then shrink from the centre by 4 px per frame. At ticks = 42,
                    // y2 = 104 = height / 2, so the theme is fully shown just before the ticks > 42
                    // exit.
                    int y2 = (ticks - 16) * 4;
                    g.setColor(0);
                    g.fillRect(0, 0, width, height / 2 - y2);
                    g.setColor(0);
                    g.fillRect(0, height / 2 + y2, width, height / 2 - y2);
                    ticks++;
                    break;
                }
                // Main menu: left and right move between the six entries, up, down or confirm
                // toggle music on the music entry, and confirm opens the chosen entry.
                case 2: {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    // menuIndex moves left and right and is clamped to 0 to 5, the entries of
                    // menuEntries.
                    if (isTriggered(leftKeys)) {
                        if (menuIndex > 0)
                            menuIndex--;
                    }
                    if (isTriggered(rightKeys)) {
                        if (menuIndex < menuEntries.length - 1)
                            menuIndex++;
                    }
                    // Up and down act only on the music entry, where they toggle music the same
                    // way confirm does.
                    if (isTriggered(upKeys) || isTriggered(downKeys))
                        switch (menuIndex) {
                            case 2: {
                                musicEnabled = !musicEnabled;
                                Stage.onMusicToggled();
                                setMusicEnabled(musicEnabled);

                            }
                            break;
                        }
                    if (isTriggered(confirmKeys)) {
                        switch (menuIndex) {
                            case 2: {
                                musicEnabled = !musicEnabled;
                                Stage.onMusicToggled();
                                setMusicEnabled(musicEnabled);

                            }
                            break;
                            // The previous stages are dropped and garbage collected before the new
                            // Stage is allocated. Stage.reset then runs before play starts in
                            // state 18.
                            case 0: {
                                menuIndex = 0;
                                System.out.println("i");
                                game = null;
                                savedGame = null;
                                System.gc();
                                game = new Stage(width, height, font);
                                System.out.println("j");
                                Stage.reset();
                                setState(18);
                            }
                            break;
                            // This only creates an empty Stage and switches to state 24, which
                            // attempts the load on the next frame.
                            case 1: {
                                savedGame = new Stage(width, height, font);
                                setState(24);
                            }
                            break;
                            case 3: {
                                menuPanel.setText(storyText);
                                setState(6);
                            }
                            break;
                            case 4: {
                                menuPanel.setText(aboutText);
                                setState(8);
                            }
                            break;

                            // State 10 has no branch in drawScreen. Clearing run ends the loop
                            // after this pass, and run then destroys the application.
                            case 5: {
                                setState(10);
                                run = false;
                            }
                            break;
                        }
                        // Breaking here skips drawing the menu in the frame an entry is confirmed,
                        // leaving only the black fill.
                        break;
                    }
                    if (background != null) {
                        drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // cx is the horizontal centre: 176 / 2 + 2 = 90. sy works out to 171.
                    int cx = (width >> 1) + 2;
                    int sy = height - (height >> 2) + 5 + 10;
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, width, height);
                    Image title = ImageCache.get("title.png");
                    g.drawImage(title, cx, sy + 10, Graphics.VCENTER | Graphics.HCENTER);
                    // Decoded once and kept for the rest of the run, unlike background, which is
                    // reloaded on each state change.
                    if (menuStrings == null) {
                        byte[] b = ResourceLoader.readBytes("mainmenustring.png");
                        menuStrings = Image.createImage(b, 0, b.length);
                    }
                    // The clip is 50 by 13 around cx and shows one 13 px row of the menuStrings
                    // strip. A row is chosen by drawing the whole image 13 px times row higher.
                    g.setClip(cx - 25, sy, 50, 13);
                    // the music entry has two rows in the image, one for on and one for off
                    int row = menuIndex;
                    // Indices 0 and 1 map to rows 0 and 1, the music entry to row 2 when on or 3
                    // when off, and indices 3 to 5 to rows 4 to 6. For example, index 4 gives row
                    // 5, so the image top is at 171 - 65 = 106.
                    if (row >= 2) {
                        row++;
                        if (musicEnabled && menuIndex == 2)
                            row--;
                    }
                    g.drawImage(menuStrings, cx, sy - 13 * row, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                // Intro scene run by Stage: a held back key returns to the menu, and a jump key
                // (Fire or down) advances the scene.
                case 3:

                    if (isPressed(backKeys)) {
                        System.out.println("press back");
                        setState(2);
                        releaseSoftKeys();
                        break;
                    }

                    if (isTriggered(jumpKeys)) {
                        game.setAction(0);
                    }
                    game.draw(g);
                    g.setColor(0xffffff);
                    // The skip label sits on the same side as the soft key set by skipAtLeft, 5 px
                    // from that edge and 15 px from the bottom.
                    if (skipAtLeft)
                        g.drawString("跳过", 5, height - 15, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawString("跳过", width - font.stringWidth("跳过") - 5, height - 15, Graphics.TOP | Graphics.LEFT);
                    break;
                // Help page: up and down page through menuPanel. Holding the right soft key or 9
                // returns to the menu.
                case 6:
                    if (isTriggered(downKeys))
                        menuPanel.pageDown();
                    if (isTriggered(upKeys))
                        menuPanel.pageUp();
                    if (isPressed(menuKeys)) {
                        System.out.println("press back");
                        setState(2);
                        releaseSoftKeys();
                        break;
                    }
                    if (background != null) {
                        drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // The frame extends framePadding (6 px) beyond the panel on each side: 9, 9, 158
                    // by 190.
                    DialogBox.drawFrame(g, menuMarginX - framePadding, menuMarginY - framePadding, width - menuMarginX * 2 + framePadding * 2, height - menuMarginY * 2 + framePadding * 2);
                    g.setClip(0, 0, width, height);
                    menuPanel.paint(g);
                    break;
                // About page: it works the same way as the help page but shows aboutText.
                case 8:
                    if (isTriggered(downKeys))
                        menuPanel.pageDown();
                    if (isTriggered(upKeys))
                        menuPanel.pageUp();
                    if (isPressed(menuKeys)) {
                        System.out.println("press back");
                        setState(2);
                        releaseSoftKeys();
                        break;
                    }
                    if (background != null) {
                        drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    DialogBox.drawFrame(g, menuMarginX - framePadding, menuMarginY - framePadding, width - menuMarginX * 2 + framePadding * 2, height - menuMarginY * 2 + framePadding * 2);
                    g.setClip(0, 0, width, height);
                    menuPanel.paint(g);
                    break;

                // In-game input is forwarded to game only while the game is not finished.
                case 18:
                    if (!game.finished) {
                        // Attack and special actions are accepted only while savedGame holds a
                        // Stage.
                        if (savedGame != null) {
                            if (isTriggered(attackKeys))
                                game.setAction(2);
                            if (isTriggered(specialKeys))
                                game.setAction(3);
                        }
                        // The else-if means jump wins when jump and dodge are both triggered in
                        // the same frame.
                        if (isTriggered(jumpKeys))
                            game.setAction(0);
                        else if (isTriggered(dodgeKeys))
                            game.setAction(1);
                        // Right soft runs the current menu action only while menuState is 2. It is
                        // not in skipKeys, so it cannot also open the menu in the same frame.
                        if (game.menuState == 2 && isTriggered(actionKeys))
                            game.doMenuAction();
                        // Input priority: skip while menuState is 0, then menu navigation while
                        // menuState is 2 with no overlay, then one held key per frame. When no
                        // listed key is held, -4 is sent every frame.
                        if (isTriggered(skipKeys) && game.menuState == 0)
                            game.openMenu();
                        else if (game.menuState == 2 && game.overlay == null) {
                            if (isTriggered(downKeys))
                                game.nav_down();
                            if (isTriggered(upKeys))
                                game.nav_up();
                            if (isTriggered(leftKeys))
                                game.nav_left();
                            if (isTriggered(rightKeys))
                                game.nav_right();
                            if (isTriggered(guardKeys))
                                game.confirmMenu();
                        } else if (isPressed(upKeys))
                            game.sendKey(UP);
                        else if (isPressed(downKeys)) {
                            game.sendKey(DOWN);
                        } else if (isPressed(leftKeys))
                            game.sendKey(LEFT);
                        else if (isPressed(rightKeys))
                            game.sendKey(RIGHT);
                        else if (isPressed(specialKeys))
                            game.sendKey(-2);
                        else if (isPressed(pauseKeys))
                            game.sendKey(FIRE);
                        else game.sendKey(-4);
                    }
                    // The game is drawn every frame, including after it has finished and input is
                    // no longer forwarded.
                    game.draw(g);
                    break;
                // Pause screen: the world is drawn under a black box holding the pause text, and a
                // confirm key resumes play.
                case 20:
                    System.out.println("resume");

                    g.setClip(0, 0, width, height);
                    game.drawWorld(g);
                    // With 176 by 208, the box is 60 by 23 at 58,84. The clip keeps the fill
                    // inside the box.
                    g.setClip((width - 60) / 2, height / 2 - 20, 60, 23);
                    g.setColor(0);
                    g.fillRect((width - 60) / 2, height / 2 - 20, 60, 23);
                    g.setColor(0xffffff);
                    g.drawString("暂停中", width / 2, height / 2 - 15, Graphics.HCENTER | Graphics.TOP);

                    g.setClip(0, 0, width, height);

                    if (!skipAtLeft)
                        g.drawString("继续", width - font.stringWidth("返回") - 3, height - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawString("继续", 3, height - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    // clearKeys zeroes every key state, so a Fire key still held from the confirm
                    // stays up in state 18. It does not send FIRE to the game until it is pressed
                    // again.
                    if (isTriggered(confirmKeys)) {
                        setState(18);
                        releaseSoftKeys();
                        clearKeys();
                    }
                    break;
                // Game over: the image loaded by setState(22) is shown until a select key returns
                // to the menu, dropping game.
                case 22:

                    g.setColor(0);
                    g.fillRect(0, 0, width, height);

                    if (isTriggered(selectKeys)) {

                        background = null;
                        game = null;

                        setState(2);
                        break;
                    }

                    if (background != null) {
                        drawImage(g, background, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    break;
                // The load is attempted once, within a single frame. On success play starts in
                // state 18; otherwise a message is shown in state 26.
                case 24:
                    if (savedGame != null) {
                        ImageCache.clearUnused();
                        if (savedGame.loadState()) {
                            menuIndex = 0;
                            System.out.println("i");
                            game = null;
                            System.gc();
                            game = new Stage(width, height, font);
                            // The loaded Stage is handed over as savedState, and savedGame is
                            // dropped so the next state change does not treat it as a pending load.
                            game.savedState = savedGame;
                            savedGame = null;
                            setState(18);
                        } else {
                            new Stage(0, 0, font);
                            messagePanel.setText("没有游戏进度");
                            setState(26);
                        }

                    } else {
                        new Stage(0, 0, font);
                        messagePanel.setText("没有游戏进度");
                        setState(26);
                    }

                    break;
                // Message screen: holding the right soft key or 9 returns to the menu.
                case 26:
                    if (isTriggered(downKeys))
                        menuPanel.pageDown();
                    if (isTriggered(upKeys))
                        menuPanel.pageUp();
                    if (isPressed(menuKeys)) {
                        System.out.println("press back");
                        setState(2);
                        releaseSoftKeys();
                        break;
                    }

                    if (background != null) {
                        drawImage(g, background, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // The frame covers the bottom 60 px, from y 148. messagePanel is painted
                    // inside it from y 154.
                    DialogBox.drawFrame(g, 0, height - messageHeight, width, messageHeight);
                    g.setClip(0, 0, width, height);
                    messagePanel.paint(g);
                    break;
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Marks both soft keys as released
    private static void releaseSoftKeys() {
        releasedKeys |= 1 << KEY_LEFT_SOFT;
        releasedKeys |= 1 << KEY_RIGHT_SOFT;
    }

    /**
     * Drops all pending events and states. Because no new keyPressed arrives while a key stays
     * down, a key held through this call reads as up until it is pressed again.
     */
    private static void clearKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
        for (int i = 0; i < keyCount; i++)
            keyStates[i] = 0;
    }

    private static void updateKeys() {

        // A key pressed and released between two frames still has to register. Its bit stays in
        // releasedKeys so the next call zeroes it, which makes it visible for one frame. If
        // several such keys coincide, the loop below picks only the highest bit. For example, bits
        // 2 and 14 give i = 14. Other keys pressed or released meanwhile wait for the next call.
        int n = releasedKeys & pressedKeys;
        if (n != 0) {
            int i = -1;
            int t = n;
            // Shifts n right until it reaches 0, counting the shifts, so i ends as the index of
            // the highest set bit.
            do {
                i++;
            }
            while ((n >>= 1) != 0);
            keyStates[i] = 6;
            // The tapped bits stay in releasedKeys so the next call sets them to 0. Releases of
            // keys that were not pressed are also kept.
            releasedKeys = t | (releasedKeys & ~pressedKeys);
            pressedKeys &= ~t;
        } else {
            // Normal path: for each key, a release sets it to 0, a key triggered last frame
            // becomes held (4), and a new press of a key that is up becomes 6. For example, Fire
            // pressed and held reads 6 in the first frame, 4 in later frames, and 0 after release.
            n = 1;
            for (int i = 0; i < keyCount; n <<= 1, ++i) {
                if ((releasedKeys & n) != 0)
                    keyStates[i] = 0;
                else {
                    if ((keyStates[i] & 2) != 0)
                        keyStates[i] = 4;
                    // Checking bit 4 stops a repeated keyPressed for a key already held from
                    // triggering it a second time.
                    if ((pressedKeys & n) != 0 && (keyStates[i] & 4) == 0)
                        keyStates[i] = 6;
                }
            }
            // Both masks are cleared because every pending event has now been applied.
            releasedKeys = 0;
            pressedKeys = 0;
        }
    }

    /**
     * True while any listed key is down, including the frame it was pressed, since 6 also has bit
     * 4 set.
     */
    private static boolean isPressed(int[] keys) {
        for (int i = 0; i < keys.length; i++)
            if ((keyStates[keys[i]] & 4) != 0)
                return true;
        return false;
    }

    /**
     * True only in the single frame in which a listed key went down.
     */
    private static boolean isTriggered(int[] keys) {
        for (int i = 0; i < keys.length; i++)
            if ((keyStates[keys[i]] & 2) != 0)
                return true;
        return false;
    }

    /**
     * Keeps the current Command when its label already matches, otherwise creates a new one, and
     * clears the field when null is passed. The left Command uses Command.OK and the right uses
     * Command.BACK, both at priority 1.
     */
    private static void setSoftLabels(String l, String r) {
        if (l != null) {
            boolean isSame = false;
            if (left != null)
                if (!(isSame = left.getLabel().equals(l)))
                    left = null;
            if (!isSame)
                left = new Command(l, Command.OK, 1);
        } else if (left != null)
            left = null;

        if (r != null) {
            boolean isSame = false;
            if (right != null)
                if (!(isSame = right.getLabel().equals(r)))
                    right = null;
            if (isSame)
                return;
            right = new Command(r, Command.BACK, 1);
        } else if (right == null)
            return;
        else
            right = null;
    }

    /**
     * Sets state immediately; the current drawScreen branch normally breaks right after calling
     * it. Unused cached images are released on every change, and each case then does the entry
     * work for its state.
     */
    public static void setState(int newState) {
        state = newState;
        ImageCache.clearUnused();
        switch (newState) {
            case 0:
                ticks = 0;
                setSoftLabels(null, "跳过");
                background = loadImage("logo.png");
                menuIndex = 0;
                break;
            case 1:
                ticks = 0;
                background = loadImage("theme.png");
                break;
            case 2:
                // Returning to the menu from the intro scene (pstate 0) drops that Stage. A Stage
                // in any other pstate is kept.
                if (game != null && game.pstate == 0) {
                    game = null;
                    System.gc();
                }
                background = loadImage("theme.png");
                break;
            case 6:
                background = loadImage("theme.png");
                new Stage(0, 0, font);
                break;
            case 8:
                background = loadImage("theme.png");
                new Stage(0, 0, font);
                break;

            // Case 18 falls through to default, so the backdrop is cleared for play and for states
            // without their own case, such as 3, 10, 24 and 26.
            case 18:
                background = null;
            default:
                background = null;
                break;
            // The pause screen keeps the current backdrop and game, so play resumes where it
            // stopped.
            case 20:
                break;
            // Game over drops both stages and puts the menu cursor back on the first entry.
            case 22:
                background = loadImage("gameover.png");
                savedGame = null;

                game = null;
                menuIndex = 0;
                break;
        }
    }

    /**
     * Returns null if reading or decoding fails, and callers check background for null before
     * drawing. Garbage collection runs before each decode.
     */
    private static Image loadImage(String fname) {
        Image img = null;
        System.gc();
        try {
            byte b[] = ResourceLoader.readBytes(fname);
            System.out.println(b.length);
            img = Image.createImage(b, 0, b.length);
        } catch (Exception ex) {
        }
        return img;
    }

    private static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * With play false, any player is stopped, closed and forgotten. With play true, the named
     * resource starts looping, since a loop count of -1 repeats indefinitely. If a player is
     * already STARTED, the call returns and the current track keeps playing, so changing tracks
     * requires a stop call first.
     */
    public static void playMusic(String music, boolean play) {
        if (!play) {
            if (musicPlayer != null) {
                try {
                    musicPlayer.stop();
                    musicPlayer.close();
                } catch (MediaException e) {

                }
                musicPlayer = null;
            }
            return;
        }
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            return;
        InputStream is = null;
        try {
            is = music.getClass().getResourceAsStream(music);
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch (IOException e) {
            return;
        } catch (MediaException e) {
            // After a media failure the partly built player is closed and cleared, so the next
            // call builds a fresh one.
            if (musicPlayer != null)
                musicPlayer.close();
            musicPlayer = null;
            return;
        } finally {
            // The stream is closed on every path, whether the player started or failed.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Stores the flag and applies it at once. The menu flips musicEnabled before calling this, and
     * the call both starts or stops the track and keeps the field consistent.
     */
    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        String res = null;
        boolean play = false;
        // The track depends on savedGame in the same way as showNotify.
        if (musicEnabled) {
            if (savedGame != null) {
                res = "/2.mid";
                play = true;
            } else {
                res = "/1.mid";
                play = true;
            }
        } else {
            res = "";
            play = false;
        }
        playMusic(res, play);
    }
}
