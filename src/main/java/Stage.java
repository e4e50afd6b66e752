import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One stage of play: a map with its tiles and sprites, the camera, scenes, dialogue, messages, the
 * HUD and the in-game menu. GameCanvas.game is the running stage; during a fight the map stage
 * waits in GameCanvas.savedGame. The statics (coins, itemBox, the bag, the text table) belong to
 * the whole game.
 *
 * A map is the archive file "map" + id + ".bin", read in DataInputStream order: columns and rows
 * (unsigned bytes); the tile id count, then per tile id its height (the y of its base below the
 * top of its row) and a blocking byte (1 blocks); rows * columns signed tile ids, row by row, -1
 * empty; the sprite count, then per sprite kind, x and y (shorts, pixels), facing (0 down, 1 up,
 * 2 right, 3 left), pickupId, dropId, itemIndex, boxIndex and the scene count, with per scene its
 * id, the script length and the script bytes. A map with no tile ids has no tile layer.
 */
public final class Stage {

    public static int coins = 100;
    // box opened flags and script flags, one int each
    public static int[] itemBox = new int[32];
    public static String[] itemNames = { "铜钱", "馒头", "包子", "烧鸡", "金创药", "人参", "灵芝" };
    // coins each item gives when used from the menu
    private static int[] itemValues = { 10, 20, 30, 40, 50, 60, 80 };
    // the bag: an item index per slot, -1 for an empty slot
    private static int[] bag = { -1, -1, -1, -1 };
    public static int[] itemFrames;
    // one entry a line; the first introPages entries are the intro's pages
    private static String[] texts;
    private static final int introPages = 3;

    public int viewWidth;
    public int viewHeight;
    private Font font;
    public int stageNumber = 1;
    public int musicId = 1;
    public int mapId = 1;
    public int sceneId = 0;
    // 0 for the intro
    public int pstate = 1;
    public boolean reloadFlag = true;
    public int phase = 0;
    public Stage savedState;
    private byte[][] spriteStates;
    public boolean finished;
    public int enemiesLeft;

    public Sprite[] sprites;
    private Sprite[] drawOrder;
    public byte[][] tileMap;
    public int[] tileHeights;
    private boolean[] tileBlocks;
    public int[] tileOffsets;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int levelWidth;
    public int levelHeight;
    public boolean tilesVisible;
    public int cameraX;
    public int cameraY;
    public int snapX;
    public int snapY;
    public int introOffsetX;
    public int introOffsetY;
    public int cutsceneShift;
    // the scene the scripts last ran under
    private int scriptScene;
    private int action = -1;

    // intro: page subState, scriptIndex characters of it typed, pageWritten once it is whole
    public int subState;
    public int scriptIndex;
    public boolean pageWritten;
    public boolean inScript;
    private DialogBox pageBox;

    // 0 in play, 2 while the in-game menu is open
    public int menuState;
    private int menuIndex;
    public DialogBox overlay;
    // non-null while a dialogue is open
    public boolean[] choiceFlags;
    private DialogBox dialog;
    private DialogBox messageBox;
    private int messageTicks;

    public Stage(int width, int height, Font f) {
        viewWidth = width;
        viewHeight = height;
        font = f;
    }

    /**
     * One frame: a loading step while reloadFlag is set, the typed intro pages once the intro's
     * scripts have run out, otherwise an update (none while the menu is open) and the picture.
     */
    public final void draw(Graphics g) {
        if (reloadFlag) {
            loadStep();
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            g.setColor(0xffffff);
            g.drawString("加载中...", viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (pstate == 0 && !inScript) {
            drawPage(g);
            return;
        }
        if (menuState != 2) {
            update();
        }
        drawWorld(g);
        g.setColor(0xffffff);
        if (pstate != 0) {
            g.drawString("金币 " + coins, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (messageTicks > 0) {
            messageBox.paint(g);
        }
        if (dialog != null) {
            dialog.paint(g);
        }
        if (menuState == 2) {
            drawMenu(g);
        }
        if (overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * Phase 0 reads the map and builds the sprites, phase 9 places the camera and ends loading.
     */
    private void loadStep() {
        if (phase == 0) {
            if (savedState != null) {
                stageNumber = savedState.stageNumber;
                musicId = savedState.musicId;
                mapId = savedState.mapId;
                sceneId = savedState.sceneId;
            }
            readMap(pstate == 0 ? 0 : mapId);
            enemiesLeft = 0;
            for (int i = 1; i < sprites.length; i++) {
                if (sprites[i].canAttack) {
                    enemiesLeft++;
                }
            }
            if (savedState != null) {
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].loadState(savedState.spriteStates[i]);
                }
                savedState = null;
            }
            scriptScene = sceneId;
            inScript = pstate == 0;
            Sprite hero = sprites[0];
            snapX = (hero.posX + hero.hitboxWidth / 2 - viewWidth / 2) / tileWidth * tileWidth;
            snapY = (hero.posY + hero.spriteHeight / 2 - viewHeight / 2) / tileHeight * tileHeight;
            if (GameCanvas.musicEnabled) {
                GameCanvas.playMusic("/" + musicId + ".mid", true);
            }
            phase = 9;
        } else if (phase == 9) {
            cameraX = snapX;
            cameraY = snapY;
            clampCamera();
            reloadFlag = false;
        }
    }

    private void readMap(int id) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readBytes("map" + id + ".bin")));
        try {
            int columns = in.readUnsignedByte();
            int rows = in.readUnsignedByte();
            levelWidth = columns * tileWidth;
            levelHeight = rows * tileHeight;
            int count = in.readUnsignedByte();
            tileHeights = new int[count];
            tileBlocks = new boolean[count];
            tileOffsets = new int[count * 2];
            for (int t = 0; t < count; t++) {
                tileHeights[t] = in.readUnsignedByte();
                tileBlocks[t] = in.readByte() != 0;
                tileOffsets[t * 2] = t * tileWidth;
            }
            tilesVisible = count > 0;
            tileMap = new byte[rows][columns];
            for (int r = 0; r < rows; r++) {
                in.readFully(tileMap[r]);
            }
            // allocated at full length first: kinds 0 and 1 size hitTargets from it
            sprites = new Sprite[in.readUnsignedByte()];
            for (int i = 0; i < sprites.length; i++) {
                Sprite s = sprites[i] = new Sprite(this, in.readUnsignedByte());
                s.posX = in.readShort();
                s.posY = in.readShort();
                s.animFrame = in.readUnsignedByte() * s.framesPerDir;
                s.pickupId = in.readByte();
                s.dropId = in.readByte();
                s.itemIndex = in.readUnsignedByte();
                s.boxIndex = in.readUnsignedByte();
                s.sceneIds = new byte[in.readUnsignedByte()];
                s.sceneScripts = new byte[s.sceneIds.length][];
                for (int j = 0; j < s.sceneIds.length; j++) {
                    s.sceneIds[j] = in.readByte();
                    s.sceneScripts[j] = new byte[in.readUnsignedByte()];
                    in.readFully(s.sceneScripts[j]);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawOrder = new Sprite[sprites.length];
    }

    /**
     * The pending action, then every sprite, then the message, the slide offsets and the end of a
     * fight.
     */
    private void update() {
        int a = action;
        action = -1;
        if (a == 0) {
            if (dialog != null && !dialog.pageDown()) {
                dialog = null;
                choiceFlags = null;
            }
        } else if (a > 0) {
            sprites[0].onKey(a);
        }
        for (int i = 0; i < sprites.length; i++) {
            // A new scene restarts every script from its first byte.
            if (sceneId != scriptScene) {
                scriptScene = sceneId;
                for (int j = 0; j < sprites.length; j++) {
                    sprites[j].scriptPos = -1;
                    sprites[j].actionDone = true;
                }
            }
            sprites[i].update();
        }
        if (messageTicks > 0) {
            messageTicks--;
        }
        introOffsetX = towardZero(introOffsetX);
        introOffsetY = towardZero(introOffsetY);
        cutsceneShift = towardZero(cutsceneShift);
        if (!finished && GameCanvas.game == this && GameCanvas.savedGame != null
                && enemiesLeft <= 0) {
            finished = true;
            showMessage("王五：哼，不堪一击！", 20);
        } else if (finished && messageTicks == 0) {
            // hand back to the map stage the fight interrupted
            Stage back = GameCanvas.savedGame;
            GameCanvas.game = back;
            GameCanvas.savedGame = null;
            back.snapX = back.cameraX / back.tileWidth * back.tileWidth;
            back.snapY = back.cameraY / back.tileHeight * back.tileHeight;
            back.reloadFlag = true;
            back.phase = 9;
            if (GameCanvas.musicEnabled) {
                GameCanvas.playMusic("", false);
                GameCanvas.playMusic("/1.mid", true);
            }
        }
    }

    private static int towardZero(int v) {
        return v > 10 ? v - 10 : v < -10 ? v + 10 : 0;
    }

    /**
     * Types the intro page subState one character a frame; action 0 completes a half-typed page,
     * else turns to the next one, and after the last page the main menu comes.
     */
    private void drawPage(Graphics g) {
        if (action == 0) {
            if (!pageWritten) {
                scriptIndex = texts[subState].length();
            } else if (++subState >= introPages) {
                GameCanvas.setState(2);
                return;
            } else {
                scriptIndex = 0;
                pageWritten = false;
            }
        }
        action = -1;
        String page = texts[subState];
        if (scriptIndex < page.length()) {
            scriptIndex++;
        }
        pageWritten = scriptIndex >= page.length();
        if (pageBox == null) {
            pageBox = new DialogBox(font, 16, 40, viewWidth - 32, viewHeight - 90, 0, 0, -1);
        }
        pageBox.setText(page.substring(0, scriptIndex));
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        pageBox.paint(g);
    }

    /**
     * Black, the visible tiles, then the sprites from the back (smallest getBottomY) to the front,
     * all shifted by the slide offsets. Nothing moves.
     */
    public final void drawWorld(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int ox = introOffsetX;
        int oy = introOffsetY + cutsceneShift;
        g.translate(ox, oy);
        if (tilesVisible) {
            Image tiles = ImageCache.get("tile" + stageNumber + ".png");
            for (int r = cameraY / tileHeight; r < tileMap.length && r * tileHeight < cameraY + viewHeight; r++) {
                for (int c = cameraX / tileWidth; c < tileMap[r].length && c * tileWidth < cameraX + viewWidth; c++) {
                    int t = tileMap[r][c];
                    if (t >= 0) {
                        int x = c * tileWidth - cameraX;
                        int y = r * tileHeight - cameraY;
                        g.setClip(x, y, tileWidth, tileHeight);
                        g.drawImage(tiles, x - tileOffsets[t * 2], y - tileOffsets[t * 2 + 1], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, viewWidth, viewHeight);
        }
        for (int i = 0; i < sprites.length; i++) {
            int j = i;
            for (; j > 0 && drawOrder[j - 1].getBottomY() > sprites[i].getBottomY(); j--) {
                drawOrder[j] = drawOrder[j - 1];
            }
            drawOrder[j] = sprites[i];
        }
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i].draw(g);
        }
        g.translate(-ox, -oy);
    }

    private void drawMenu(Graphics g) {
        int line = font.getHeight() + 3;
        int top = 40;
        if (itemFrames == null) {
            loadItemFrames();
        }
        DialogBox.drawFrame(g, 16, top - 8, viewWidth - 32, (bag.length + 1) * line + 16);
        for (int i = 0; i <= bag.length; i++) {
            int y = top + i * line;
            String name = i == bag.length ? "保存游戏" : bag[i] < 0 ? "空" : itemNames[bag[i]];
            if (i < bag.length && bag[i] >= 0) {
                DialogBox.drawTile(g, ImageCache.get("item.png"), itemFrames, bag[i], 26, y + 2);
            }
            g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
            g.drawString(name, 38, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Moving down from the foot box (x, y, w, h): true when a blocking tile lies in the d pixels
     * below it, and then s.moveStepY is the free distance. The other three work the same way.
     */
    public final boolean blockedVertical(int x, int y, int w, int h, int d, Sprite s) {
        for (int i = 1; i <= d; i++) {
            if (blocks(x, y + h + i - 1, w, 1)) {
                s.moveStepY = i - 1;
                return true;
            }
        }
        return false;
    }

    public final boolean blockedVertical(int x, int y, int w, int d, Sprite s) {
        for (int i = 1; i <= d; i++) {
            if (blocks(x, y - i, w, 1)) {
                s.moveStepY = i - 1;
                return true;
            }
        }
        return false;
    }

    public final boolean blockedHorizontal(int x, int y, int w, int h, int d, Sprite s) {
        for (int i = 1; i <= d; i++) {
            if (blocks(x + w + i - 1, y, 1, h)) {
                s.moveStepX = i - 1;
                return true;
            }
        }
        return false;
    }

    public final boolean blockedHorizontal(int x, int y, int h, int d, Sprite s) {
        for (int i = 1; i <= d; i++) {
            if (blocks(x - i, y, 1, h)) {
                s.moveStepX = i - 1;
                return true;
            }
        }
        return false;
    }

    // whether a blocking tile overlaps the box; outside the map nothing blocks
    private boolean blocks(int x, int y, int w, int h) {
        if (x < 0 || y < 0) {
            return false;
        }
        for (int r = y / tileHeight; r <= (y + h - 1) / tileHeight && r < tileMap.length; r++) {
            for (int c = x / tileWidth; c <= (x + w - 1) / tileWidth && c < tileMap[r].length; c++) {
                if (tileMap[r][c] >= 0 && tileBlocks[tileMap[r][c]]) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void scrollUp(int d) {
        cameraY -= d;
        clampCamera();
    }

    public final void scrollDown(int d) {
        cameraY += d;
        clampCamera();
    }

    public final void scrollLeft(int d) {
        cameraX -= d;
        clampCamera();
    }

    public final void scrollRight(int d) {
        cameraX += d;
        clampCamera();
    }

    private void clampCamera() {
        cameraX = Math.max(0, Math.min(cameraX, levelWidth - viewWidth));
        cameraY = Math.max(0, Math.min(cameraY, levelHeight - viewHeight));
    }

    /**
     * A direction or fire (a Canvas game action) for the hero, only while nothing else holds the
     * stage.
     */
    public final void sendKey(int k) {
        if (!reloadFlag && menuState == 0 && sceneId == 0 && dialog == null && !finished) {
            sprites[0].onCommand(k);
        }
    }

    /**
     * Kept for the next update: 0 pages the open dialogue (or the intro page), others go to the
     * hero's onKey (2 attack, 3 special).
     */
    public final void setAction(int a) {
        if (menuState != 2) {
            action = a;
        }
    }

    public final void openMenu() {
        if (!reloadFlag) {
            menuState = 2;
        }
    }

    public final void nav_up() {
        if (menuIndex > 0) {
            menuIndex--;
        }
    }

    public final void nav_left() {
        nav_up();
    }

    public final void nav_down() {
        if (menuIndex < bag.length) {
            menuIndex++;
        }
    }

    public final void nav_right() {
        nav_down();
    }

    /**
     * Confirms the menu entry: a slot with an item is used up for its value in coins, the last
     * entry saves the game.
     */
    public final void confirmMenu() {
        String result = null;
        if (menuIndex == bag.length) {
            result = saveGame() ? "游戏已保存" : "保存失败";
        } else if (bag[menuIndex] >= 0) {
            int item = bag[menuIndex];
            coins += itemValues[item];
            bag[menuIndex] = -1;
            result = "使用" + itemNames[item] + "，金币+" + itemValues[item];
        }
        if (result != null) {
            overlay = new DialogBox(font, GameCanvas.framePadding,
                    viewHeight - GameCanvas.messageHeight + GameCanvas.framePadding,
                    viewWidth - 12, GameCanvas.messageHeight - 12, 0, 0, -1);
            overlay.showReturn = true;
            overlay.setText(result);
        }
    }

    // closes the overlay, else the menu
    public final void doMenuAction() {
        if (overlay != null) {
            overlay = null;
        } else {
            menuState = 0;
        }
    }

    public final void startScene(int id) {
        sceneId = id;
    }

    // dialogue id of the text table; choiceFlags stays set until it is closed
    public final void openDialogue(int id) {
        dialog = new DialogBox(font, GameCanvas.framePadding,
                viewHeight - GameCanvas.messageHeight + GameCanvas.framePadding,
                viewWidth - 12, GameCanvas.messageHeight - 12, 1, 10, 5);
        dialog.setText(texts[id]);
        choiceFlags = new boolean[0];
    }

    public final void showMessage(String text, int ticks) {
        messageBox = new DialogBox(font, GameCanvas.framePadding, 26, viewWidth - 12,
                (font.getHeight() + 3) * 2, 0, 0, -1);
        messageBox.setText(text);
        messageTicks = ticks;
    }

    public static void loadItemFrames() {
        itemFrames = new int[itemNames.length * 2];
        for (int i = 0; i < itemNames.length; i++) {
            itemFrames[i * 2] = i * GameCanvas.tileSize;
        }
    }

    // puts item index in a free slot of the bag; false when it is full
    public static boolean canAddItem(int index) {
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] < 0) {
                bag[i] = index;
                return true;
            }
        }
        return false;
    }

    // a new game
    public static void reset() {
        coins = 100;
        for (int i = 0; i < itemBox.length; i++) {
            itemBox[i] = 0;
        }
        for (int i = 0; i < bag.length; i++) {
            bag[i] = -1;
        }
    }

    /**
     * Reads the text table and the music setting.
     */
    public static void initAssets() {
        try {
            String all = new String(ResourceLoader.readBytes("text.txt"), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                lines.addElement(all.substring(start, end));
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] music = readRecord("music");
        if (music != null) {
            GameCanvas.musicEnabled = music[0] != 0;
        }
    }

    // keeps the music setting GameCanvas has just switched
    public static void onMusicToggled() {
        writeRecord("music", new byte[] { (byte) (GameCanvas.musicEnabled ? 1 : 0) });
    }

    /**
     * Writes the game as one record: the map stage's numbers (GameCanvas.savedGame during a fight),
     * coins, itemBox, the bag and each of its sprites' saveState bytes.
     */
    private boolean saveGame() {
        Stage s = GameCanvas.savedGame != null ? GameCanvas.savedGame : this;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(s.stageNumber);
            out.writeInt(s.musicId);
            out.writeInt(s.mapId);
            out.writeInt(s.sceneId);
            out.writeInt(coins);
            for (int i = 0; i < itemBox.length; i++) {
                out.writeInt(itemBox[i]);
            }
            for (int i = 0; i < bag.length; i++) {
                out.writeInt(bag[i]);
            }
            out.writeInt(s.sprites.length);
            for (int i = 0; i < s.sprites.length; i++) {
                byte[] state = s.sprites[i].saveState();
                out.writeInt(state.length);
                out.write(state);
            }
            out.close();
        } catch (IOException e) {
            return false;
        }
        return writeRecord("save", bytes.toByteArray());
    }

    /**
     * Reads the saved game into this stage and the statics; false when there is none. A new Stage
     * given this one as savedState then loads that map and restores the sprites.
     */
    public final boolean loadState() {
        byte[] data = readRecord("save");
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            stageNumber = in.readInt();
            musicId = in.readInt();
            mapId = in.readInt();
            sceneId = in.readInt();
            coins = in.readInt();
            for (int i = 0; i < itemBox.length; i++) {
                itemBox[i] = in.readInt();
            }
            for (int i = 0; i < bag.length; i++) {
                bag[i] = in.readInt();
            }
            spriteStates = new byte[in.readInt()][];
            for (int i = 0; i < spriteStates.length; i++) {
                spriteStates[i] = new byte[in.readInt()];
                in.readFully(spriteStates[i]);
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // the first record of a record store, or null when there is none
    private static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
