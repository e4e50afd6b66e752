/*
 * Models each on-screen actor of a tile-based stage as one class whose behavior is picked by the
 * integer kind: controllable fighters, AI fighters, scripted extras, boxes and dropped items. The
 * constructor calls initFromKind, which fills stats, attack tables, image name and tile data. Each
 * tick the owner calls update, which runs the attack, hit and drop timers and then either the
 * byte-code scene script or the seekPlayer AI; both set a target that stepAction walks toward
 * through the four move methods. Input enters through onCommand and onKey, and draw renders the
 * current frame from sheet pieces, then repaints map tiles that should cover it. All sprites share
 * one Stage, which holds the camera, map, item box, coins and scene id these methods read and
 * write.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * World pixel position of the sprite's top-left corner. draw subtracts stage.cameraX/cameraY
     * to get screen coordinates. Collision uses only the bottom strip: hitboxHeight rows starting
     * at posY + spriteHeight - hitboxHeight.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * Ticks between walk-animation frames. The move methods reload frameTimer from it each time
     * animFrame advances, so a delay of 2 shows each frame for two moving ticks.
     */
    private int frameDelay;
    private int frameTimer;
    public Stage stage;
    /**
     * Action state read by update and draw: 0 normal, 10 attack, 13 special attack, 11 hit
     * reaction, 9 fall after repeated hits, 12 drop animation of a new item, 8 inert. checkHits
     * skips targets in 8 and 9.
     */
    public int state;
    /**
     * Shared by all sprites for AI choices, script randomness and drop rolls.
     */
    public static Random random = new Random();
    /**
     * Pixels actually moved on the last horizontal or vertical step, after sprite collision
     * trimmed it. stepAction and onCommand scroll the camera by these same amounts, so the view
     * moves exactly as far as the sprite.
     */
    public int moveStepX;
    public int moveStepY;
    /**
     * Camera scroll speed in pixels per tick for scriptMode 8, read as a signed byte from the
     * script. scriptDir holds its direction with the movement codes: 0 down, 1 up, 2 right, 3
     * left.
     */
    public int scriptArg;
    public int scriptDir;
    /**
     * Destination of the current action. It is in world pixels for scriptMode 0 and in camera
     * coordinates for scriptMode 8; stepAction compares against it to set actionDone.
     */
    public int targetX;
    public int targetY;
    /**
     * Index of the last script byte consumed. At -1 the next runScript starts at byte 0, because
     * it increments before reading.
     */
    public int scriptPos = -1;

    // frame restored when the special attack ends
    public int savedFrame;
    /**
     * Walk frames per facing. animFrame / framesPerDir gives the facing row (0 down, 1 up, 2
     * right, 3 left), so with 4 frames animFrame 9 means facing right, second frame.
     */
    public int framesPerDir;
    /**
     * What stepAction is waiting on: 0 walk to target, 1 count down waitTicks, 2 dialogue, 8
     * camera scroll. opStartFight sets 9.
     */
    public int scriptMode;
    /**
     * True once the current script or AI action has finished. update asks runScript or seekPlayer
     * for a new action only while it is true.
     */
    public boolean actionDone;
    /**
     * Parallel to sceneScripts. runScript uses the script whose id equals stage.sceneId; id 0
     * names the script that loops outside scenes.
     */
    public byte[] sceneIds;
    public byte[][] sceneScripts;
    private int waitTicks;

    /**
     * pickupId is the scene started when this sprite is used with FIRE (useItem), and dropId the
     * scene started by touch (interact); 0 disables either.
     */
    public byte pickupId;
    public byte dropId;
    /**
     * Hit points. For kinds 0 and 1 it is overwritten with stage.coins after damage or a special
     * attack.
     */
    public int hp;
    public int attackDamage;
    public int defense;
    /**
     * Pairs of item index and roll threshold, checked in order on death. With {1, 25, 2, 50, 3,
     * 70}, a roll of 30 drops item 2 and a roll of 80 drops nothing.
     */
    public int[] dropTable;
    /**
     * Item shown by a kind 4 sprite; it indexes stage.itemNames and stage.itemFrames.
     */
    public int itemIndex;
    /**
     * Attack rectangles, four ints each, chosen by the second entry of each attack step. getHitBox
     * turns them to the sprite's facing.
     */
    public int[] attackBoxes;
    /**
     * Countdown seeded from the first entry of the running attack sequence. Once it drops below
     * zero, update advances one step per tick.
     */
    public int holdTicks;
    /**
     * Combo window after an attack ends. It is taken from the last entry of the sequence and
     * counted down in state 0; -1 means no window, so startAttack restarts at sequence 0.
     */
    public int idleTicks = -1;
    public int spriteHeight;
    public int hitboxWidth;
    /**
     * Entries per attack step: hold value, hit box index, frame offset.
     */
    public int stepSize = 3;
    /**
     * Attack scripts indexed by attackIndex: a run of three-entry steps, then one final entry
     * copied into idleTicks. For {2, -1, 0, 5, 0, 1, 5, -1, 2, 5}, seqIndex visits 0, 3 and 6,
     * only step 3 has a hit box (0), and reaching index 9 ends the attack with idleTicks 5.
     */
    public int[][] attackSequences;
    public int seqIndex;
    public int attackIndex;
    /**
     * Set by checkHits when the current attack lands. startAttack continues the combo only if it
     * is true.
     */
    public boolean hitThisAttack = false;
    /**
     * One flag per stage.sprites slot, so an attack damages each target at most once. startAttack
     * and startSpecial reallocate it.
     */
    public boolean[] hitTargets;
    /**
     * Targets hit in the current combo. draw shows it for kind 1 while it is nonzero.
     */
    public int comboCount = 0;
    /**
     * Hit-reaction durations. The first hit uses jumpTicks[0], each further hit during state 11
     * moves jumpIndex by jumpStep, and running past the end switches to state 9 for fallTicks
     * ticks. With {10, 10, 10}, the fourth hit in a row starts the fall.
     */
    public int[] jumpTicks;
    public int jumpStep = 1;
    public int moveSpeed = 2;
    public int hitboxHeight = 10;
    /**
     * jumpIndex and jumpTimer track progress through jumpTicks; jumpTimer also times state 9.
     */
    public int jumpIndex;
    public int jumpTimer;
    public int fallTicks = 5;
    /**
     * Flags set per kind by initFromKind and saved by saveState. canAttack lets startAttack run
     * and makes death decrement stage.enemiesLeft; hittable lets checkHits damage the sprite;
     * chasesPlayer makes stepAction scroll the camera with it. scripted runs runScript,
     * controllable accepts input, visible gates draw, and alive gates collision and touching.
     */
    public boolean canAttack;
    public boolean hittable;
    public boolean chasesPlayer;
    public boolean scripted;
    public boolean controllable;
    public boolean visible;
    public boolean alive;
    /**
     * Slot in stage.itemBox that records whether this kind 10 box has been opened.
     */
    public int boxIndex;
    /**
     * Current frame index into frameData; its row also encodes the facing (see framesPerDir). In
     * state 12 it instead counts down the drop animation.
     */
    public int animFrame = 0;
    /**
     * Per frame, groups of four ints: tile index into tileData, flip flags, x offset and y offset.
     * tileData holds four ints per tile: source x, source y, width and height in imageName.
     */
    public int[][] frameData;
    public int kind;
    public int[] tileData;
    public String imageName;

    /**
     * level.sprites must already be allocated, because initFromKind sizes hitTargets from it for
     * kinds 0 and 1.
     */
    public Sprite(Stage level, int kind) {
        this.stage = level;
        this.kind = kind;
        initFromKind();
    }

    /**
     * Restores the record written by saveState from a byte array; reads follow the write order
     * field for field. On a short array the IOException is caught and false is returned, and
     * fields read before the failure keep their new values. kind and the stats set by initFromKind
     * are not in the record, so they come from the constructor.
     */
    public final boolean loadState(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            posX = dis.readInt();
            posY = dis.readInt();
            animFrame = dis.readInt();
            targetX = dis.readInt();
            targetY = dis.readInt();
            scriptPos = dis.readInt();
            hp = dis.readInt();
            canAttack = dis.readBoolean();
            hittable = dis.readBoolean();
            chasesPlayer = dis.readBoolean();
            scripted = dis.readBoolean();
            controllable = dis.readBoolean();
            visible = dis.readBoolean();
            alive = dis.readBoolean();
            chasesPlayer = dis.readBoolean();
            actionDone = dis.readBoolean();

            dis.close();
            bais.close();
            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same layout as loadState, but reads from the caller's stream and leaves it open, so several
     * sprite records can be read one after another.
     */
    public final boolean readState(DataInputStream dis) {
        try {
            posX = dis.readInt();
            posY = dis.readInt();
            animFrame = dis.readInt();
            targetX = dis.readInt();
            targetY = dis.readInt();
            scriptPos = dis.readInt();
            hp = dis.readInt();
            canAttack = dis.readBoolean();
            hittable = dis.readBoolean();
            chasesPlayer = dis.readBoolean();
            scripted = dis.readBoolean();
            controllable = dis.readBoolean();
            visible = dis.readBoolean();
            alive = dis.readBoolean();
            chasesPlayer = dis.readBoolean();
            actionDone = dis.readBoolean();

            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes seven ints (position, animFrame, target, scriptPos, hp) and then nine booleans, in
     * the order loadState and readState read them. Returns null if writing fails.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try {

            dos.writeInt(posX);
            dos.writeInt(posY);
            dos.writeInt(animFrame);
            dos.writeInt(targetX);
            dos.writeInt(targetY);
            dos.writeInt(scriptPos);
            dos.writeInt(hp);
            dos.writeBoolean(canAttack);
            dos.writeBoolean(hittable);
            dos.writeBoolean(chasesPlayer);
            dos.writeBoolean(scripted);
            dos.writeBoolean(controllable);
            dos.writeBoolean(visible);
            dos.writeBoolean(alive);
            dos.writeBoolean(chasesPlayer);
            dos.writeBoolean(actionDone);
            dos.close();
            baos.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        // The buffered bytes are still available after close, because closing a
        // ByteArrayOutputStream does not discard them.
        return baos.toByteArray();
    }

    /**
     * Sets size, speed, animation, stats, attack tables and flags for the current kind, then picks
     * the image and loads tile data. takeDamage calls it a second time after turning a dead
     * fighter into kind 4. A kind without a branch keeps whatever values its fields already had.
     */
    private void initFromKind() {
        // Kinds 0 and 1 share body size and 100 hp. Kind 0 is the scripted, non-fighting variant,
        // and kind 1 carries the full attack set.
        if (kind == 0 || kind == 1) {
            spriteHeight = 43;
            hitboxWidth = 23;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 13;
            frameDelay = 2;

            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[0];
            if (kind == 0) {
                canAttack = false;
                hittable = false;
                chasesPlayer = true;
                scripted = true;
                controllable = true;
                visible = true;
                alive = true;
                actionDone = true;
                attackBoxes = null;
                attackSequences = null;
                attackDamage = 20;
                defense = 10;
                jumpTicks = null;
                hitTargets = new boolean[stage.sprites.length];
            } else {
                canAttack = true;
                hittable = true;
                chasesPlayer = true;
                scripted = true;
                controllable = true;
                visible = true;
                alive = true;
                actionDone = true;


                // Five boxes given as forward offset, side offset, reach and width. Boxes 0-2
                // serve the first three sequences; 3 and 4 are the larger boxes of the special
                // sequence. For a right-facing kind 1 at posX 100, posY 50, box 0 becomes x 123, y
                // 72, 8 wide and 16 high.
                attackBoxes = new int[]{
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            -5, -10, 15, 43,
                            -5, -10, 15, 34};
                // Combo sequences in attackIndex order. The second differs only in using hit box
                // 1. The third uses box 2 and ends with -1, which closes the combo window. The
                // fourth (index 3) is reached only through startSpecial.
                int[] punch1 = new int[]{2, -1, 0, 5, 0, 1, 5, -1, 2, 5};
                int[] punch2 = new int[]{2, -1, 0, 5, 1, 1, 5, -1, 2, 5};
                int[] kick = new int[]{2, -1, 0, 5, 2, 1, 5, -1, 2, -1};
                // Eight steps with frame offsets 0-7. Steps 3 and 5 use box 3 and steps 4 and 6
                // use box 4; the final -1 leaves no combo window.
                int[] jump = new int[]
                        {2, -1, 0, 2, -1, 1,
                    2, -1, 2, 2, 3, 3, 2, 4, 4,
                    2, 3, 5, 2, 4, 6,
                    2, -1, 7, -1};

                attackSequences = new int[][]{punch1, punch2, kick, jump};
                attackDamage = 20;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
                hitTargets = new boolean[stage.sprites.length];
            }
        } else if (kind == 3 || kind == 2 || kind == 12 || kind == 11) {
            spriteHeight = 43;
            hitboxWidth = 21;
            moveSpeed = 2;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 14;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 30;
            // A drop needs a roll of at most 25 for item 1, 50 for item 2 or 70 for item 3,
            // checked in that order.
            dropTable = new int[]{1, 25, 2, 50, 3, 70};

            if (kind == 2 || kind == 11) {
                canAttack = false;
                hittable = false;
                chasesPlayer = false;
                scripted = true;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;
                attackBoxes = null;
                attackSequences = null;
                attackDamage = 20;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            } else {
                canAttack = true;
                hittable = true;
                chasesPlayer = false;
                scripted = false;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;

                attackBoxes = new int[]{
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            -5, -10, 15, 43,
                            -5, -10, 15, 34};
                // Each three-entry sequence ends at index 6, its last entry, so the attack stops
                // after two advances. The third ends with -1, so the next attack after it restarts
                // at sequence 0.
                int[] punch1 = new int[]{5, -1, 0, 5, 0, 1, 5};
                int[] punch2 = new int[]{5, -1, 0, 5, 1, 1, 5};
                int[] kick = new int[]{5, -1, 0, 5, 2, 1, -1};

                attackSequences = new int[][]{punch1, punch2, kick};
                attackDamage = 20;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            }
        } else if (kind == 14 || kind == 13) {

            spriteHeight = 43;
            hitboxWidth = 21;
            moveSpeed = 2;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 14;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 50;
            dropTable = new int[]{1, 25, 2, 50, 3, 70};

            if (kind == 13) {
                canAttack = false;
                hittable = false;
                chasesPlayer = false;
                scripted = true;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;
                attackBoxes = null;
                attackSequences = null;
                attackDamage = 20;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            } else {
                canAttack = true;
                hittable = true;
                chasesPlayer = false;
                scripted = false;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;

                attackBoxes = new int[]{
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            0, -8, 8, 16,
                            -5, -10, 15, 43,
                            -5, -10, 15, 34};
                int[] punch1 = new int[]{5, -1, 0, 5, 0, 1, 5};
                int[] punch2 = new int[]{5, -1, 0, 5, 1, 1, 5};
                int[] kick = new int[]{5, -1, 0, 5, 2, 1, -1};

                attackSequences = new int[][]{punch1, punch2, kick};
                attackDamage = 20;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            }

        } else if (kind == 16 || kind == 15) {
            // Large 100 hp body shared by kinds 15 and 16. Kind 15 is scripted; kind 16 is an AI
            // fighter that also uses startSpecial with sequence 3.
            spriteHeight = 66;
            hitboxWidth = 40;
            moveSpeed = 4;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 25;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[]{4, 25, 5, 50, 6, 70};
            if (kind == 15) {
                canAttack = false;
                hittable = false;
                chasesPlayer = false;
                scripted = true;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;
                attackBoxes = null;
                attackSequences = null;
                attackDamage = 30;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            } else {
                canAttack = true;
                hittable = true;
                chasesPlayer = false;
                scripted = false;
                controllable = false;
                visible = true;
                alive = true;
                actionDone = true;

                // Same layout as the smaller boxes, with reach and width doubled for the 40 px
                // wide body.
                attackBoxes = new int[]{
                            0, -8, 16, 32,
                            0, -8, 16, 32,
                            0, -8, 16, 32,
                            -5, -10, 30, 86,
                            -5, -10, 30, 68};
                int[] punch1 = new int[]{5, -1, 0, 5, 0, 1, 5};
                int[] punch2 = new int[]{5, -1, 0, 5, 1, 1, 5};
                int[] kick = new int[]{5, -1, 0, 5, 2, 1, -1};
                // Six steps with frame offsets 0-5; from step 2 on, boxes 3 and 4 alternate.
                int[] jump = new int[]
                        {2, -1, 0, 2, -1, 1,
                    2, 3, 2, 2, 4, 3, 2, 3, 4,
                    2, 4, 5, -1};

                attackSequences = new int[][]{punch1, punch2, kick, jump};
                attackDamage = 30;
                defense = 10;
                jumpTicks = new int[]{10, 10, 10};
            }

        } else if (kind == 6) {
            // Kind 6 is a scripted non-combat figure; kind 7 below is the same but unscripted.
            spriteHeight = 40;
            hitboxWidth = 21;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 14;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[]{};
            canAttack = false;
            hittable = false;
            chasesPlayer = false;
            scripted = true;
            controllable = false;
            visible = true;
            alive = true;
            actionDone = true;
            attackBoxes = null;
            attackSequences = null;
            attackDamage = 20;
            defense = 10;
            jumpTicks = null;
            hitTargets = null;
        } else if (kind == 7) {
            spriteHeight = 40;
            hitboxWidth = 21;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 14;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[]{};
            canAttack = false;
            hittable = false;
            chasesPlayer = false;
            scripted = false;
            controllable = false;
            visible = true;
            alive = true;
            actionDone = true;
            attackBoxes = null;
            attackSequences = null;
            attackDamage = 20;
            defense = 10;
            jumpTicks = null;
            hitTargets = null;
        } else if (kind == 8) {
            // Kind 8 is scripted but invisible and 0 px tall, so it takes part in scripts without
            // being drawn.
            spriteHeight = 0;
            hitboxWidth = 16;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 16;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[]{};
            canAttack = false;
            hittable = false;
            chasesPlayer = false;
            scripted = true;
            controllable = false;
            visible = false;
            alive = true;
            actionDone = true;
            attackBoxes = null;
            attackSequences = null;
            attackDamage = 20;
            defense = 10;
            jumpTicks = null;
            hitTargets = null;

        } else if (kind == 9) {
            // Kind 9 is a wide static body that draw always shows with frame 0.
            spriteHeight = 63;
            hitboxWidth = 80;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 40;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 100;
            dropTable = new int[]{};
            canAttack = false;
            hittable = false;
            chasesPlayer = false;
            scripted = false;
            controllable = false;
            visible = true;
            alive = true;
            actionDone = true;
            attackBoxes = null;
            attackSequences = null;
            attackDamage = 20;
            defense = 10;
            jumpTicks = null;
            hitTargets = null;

        } else if (kind == 10) {
            // Kind 10 is a box: 1 hp and hittable. Its dropTable ends with item 0 at threshold 70,
            // so any roll up to 70 leaves an item.
            spriteHeight = 24;
            hitboxWidth = 24;
            moveSpeed = 3;
            animFrame = 0;
            framesPerDir = 4;
            hitboxHeight = 16;
            frameDelay = 1;
            targetX = 0;
            targetY = 0;
            scriptPos = -1;
            hp = 1;
            dropTable = new int[]{1, 10, 2, 20, 3, 30, 4, 40, 5, 50, 0, 70};
            canAttack = false;
            hittable = true;
            chasesPlayer = false;
            scripted = true;
            controllable = false;
            visible = true;
            alive = true;
            actionDone = true;
            attackBoxes = null;
            attackSequences = null;
            attackDamage = 20;
            defense = 10;
            jumpTicks = null;
            hitTargets = null;


        }
        // A separate if, outside the chain above, because kind 4 (a dropped item) has no branch
        // there. It leaves the attack fields untouched, and loadTiles gives it no tile data, since
        // draw renders it from item.png.
        if (kind == 4) {
            spriteHeight = 16;
            hitboxWidth = 16;
            moveSpeed = 2;
            animFrame = 0;
            framesPerDir = 2;
            hitboxHeight = 13;
            frameDelay = 2;

            targetX = 0;
            targetY = 0;
            scriptPos = -1;

            actionDone = true;
            hp = 100;
            dropTable = new int[]{};
            canAttack = false;
            hittable = false;
            chasesPlayer = false;
            scripted = false;
            controllable = false;
            visible = true;
            alive = true;
        }
        // Both calls choose resources from kind alone, so they see the kind set before this call.
        chooseImage();
        loadTiles();
    }

    /**
     * Renders by kind and state using screen coordinates, then repaints covering map tiles. Kinds
     * not listed here draw nothing.
     */
    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        int screenX = posX - stage.cameraX;
        int screenY = posY - stage.cameraY;
        if (this.kind == 0 || this.kind == 3 || this.kind == 1
                || this.kind == 2 || this.kind == 13 || this.kind == 14
                || this.kind == 12 || this.kind == 11) {


            // Normal, hit-reaction and fall states show the stored walk frame.
            if (state == 0 || state == 11 || state == 9) {
                drawFrame(g, screenX, screenY, false, animFrame);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            } else if (state == 10) {
                // Attack frames come after the four walk rows: base = framesPerDir * 4, plus three
                // frames per facing (two for kinds 3, 12 and 14), plus the step's frame offset.
                // For kind 1 facing right (animFrame 8), base is 16 + 2 * 3 = 22, and offset 1
                // draws frame 23.
                int baseStateFrame = (framesPerDir * 4 + (animFrame / framesPerDir) * 3);
                if (this.kind == 3 || kind == 12 || kind == 14) {
                    baseStateFrame = (framesPerDir * 4 + (animFrame / framesPerDir) * 2);
                }
                drawFrame(g, screenX, screenY, false,
                        baseStateFrame + attackSequences[attackIndex][seqIndex + 2]);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            } else if (state == 13) {
                // Special-attack frames start at a fixed 28 (24 for kinds 3, 12 and 14) and add
                // the step's offset without a facing term, since getHitBox rewrites animFrame
                // during the special.
                int baseStateFrame = 28;
                if (this.kind == 3 || kind == 12 || kind == 14) {
                    baseStateFrame = 24;
                }
                drawFrame(g, screenX, screenY, false,
                        baseStateFrame + attackSequences[attackIndex][seqIndex + 2]);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            }

            // kind 1's combo count is drawn at a fixed screen spot by drawNumber.
            if (kind == 1 && comboCount != 0) {
                drawNumber(g, "" + comboCount);

            }
            // Fighting kinds show their hp in white, 13 px above their top edge.
            if (kind == 3 || kind == 12 || kind == 14) {
                g.setColor(0xffffff);
                g.drawString("" + hp, posX - stage.cameraX, posY - stage.cameraY - 13,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.kind == 6) {

            drawFrame(g, screenX, screenY, false, animFrame);
            drawTiles(g, posX, posY, hitboxWidth, spriteHeight);



        }
        if (this.kind == 7) {

            drawFrame(g, screenX, screenY, false, 0);


        }

        if (this.kind == 16 || this.kind == 15) {

            // Kinds 15 and 16 switch between three sheets by state before drawing, while the same
            // frameData and tileData from the boss1 files are used with all three.
            if (state == 0 || state == 11 || state == 9) {
                imageName = "boss1.png";
                drawFrame(g, screenX, screenY, false, animFrame);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            } else if (state == 10) {

                imageName = "boss2.png";
                int baseStateFrame = (framesPerDir * 4 + (animFrame / framesPerDir) * 2);
                drawFrame(g, screenX, screenY, false,
                        baseStateFrame + attackSequences[attackIndex][seqIndex + 2]);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            } else if (state == 13) {
                imageName = "boss3.png";
                int baseStateFrame = 24;
                drawFrame(g, screenX, screenY, false,
                        baseStateFrame + attackSequences[attackIndex][seqIndex + 2]);
                drawTiles(g, posX, posY, hitboxWidth, spriteHeight);
            }
            g.setColor(0xffffff);

            g.drawString("" + hp, posX - stage.cameraX, posY - stage.cameraY - 13,
                    Graphics.TOP | Graphics.LEFT);

        }
        if (this.kind == 9) {

            drawFrame(g, screenX, screenY, false, 0);



        }

        if (this.kind == 10) {
            // A box's image follows its itemBox slot: 0 shows it closed, anything else open.
            if (stage.itemBox[boxIndex] == 0) {
                imageName = "box.png";
            } else {
                imageName = "boxempty.png";
            }

            drawFrame(g, screenX, screenY, false, 0);


        }
        if (this.kind == 4) {
            // Items draw from the shared item sheet using stage.itemFrames, which are loaded on
            // first use.
            if (stage.itemFrames == null) {
                stage.loadItemFrames();
            }
            // While dropping, animFrame counts down from 15, so the item starts 30 px above its
            // rest spot and settles 2 px per tick.
            if (state == 12) {
                DialogBox.drawTile(g, ImageCache.get("item.png"), stage.itemFrames,
                    itemIndex,
                        screenX, screenY - animFrame * 2);
            }
            if (state == 0) {
                DialogBox.drawTile(g, ImageCache.get("item.png"), stage.itemFrames,
                    itemIndex,
                        screenX, screenY);
            }
        }

    }

    /**
     * Draws decimal digits from number.png, taken as a strip of ten equal glyphs, starting at
     * screen x 150, y 20. Each digit clips a one-glyph window and shifts the strip left by digit *
     * width. For "12" with 8 px glyphs, the '2' is clipped at x 158 and the strip is drawn at 158
     * - 16 = 142.
     */
    private void drawNumber(Graphics g, String number) {
        Image image = ImageCache.get("number.png");
        int width = image.getWidth() / 10;
        int height = image.getHeight();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            g.setClip(150 + i * width, 20, width, height);
            g.drawImage(image, 150 + i * width - (c - '0') * width, 20, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full-view clip that the rest of draw relies on.
        g.setClip(0, 0, stage.viewWidth, stage.viewHeight);
    }

    /**
     * World y of the sprite's bottom edge.
     */
    public final int getBottomY() {
        return posY + spriteHeight;
    }

    /**
     * Per-tick logic. State 8 freezes the sprite. Attack, hit, fall and drop timers run first and
     * return on the tick they finish, so no new action starts that tick. Scripted sprites then
     * fetch a new op once the last one is done, fighting kinds pick a new AI action when idle, and
     * both call stepAction every tick.
     */
    public final void update() {
        if (state == 8) {
            return;
        }
        // holdTicks is loaded only by startAttack and startSpecial. After the first step expires,
        // seqIndex therefore advances every tick until it lands on the last entry. The end test
        // uses ==, so each sequence needs a length of 3n + 1.
        if (state == 10 || state == 13) {
            holdTicks--;
            if (holdTicks < 0) {
                seqIndex += stepSize;
                if (seqIndex == attackSequences[attackIndex].length - 1) {
                    idleTicks = attackSequences[attackIndex][seqIndex];
                    // getHitBox rewrites animFrame to turn the sprite during a special, so ending
                    // one puts back the facing saved by startSpecial.
                    if (state == 13) {

                        animFrame = savedFrame;
                    }
                    state = 0;
                    return;
                }
            }
            // Damage is checked on every attack tick, including the ticks before the first step
            // advances.
            checkHits();
        }
        if (state == 11) {
            jumpTimer--;
            if (jumpTimer < 0) {
                state = 0;
                return;
            }
        }
        // Counts the combo window down to -1 and holds it there.
        if (state == 0) {
            idleTicks--;
            if (idleTicks < 0) {
                idleTicks = -1;
            }
        }
        if (state == 9) {
            jumpTimer--;
            if (jumpTimer < 0) {
                state = 0;
                return;
            }
        }
        if (state == 12) {
            animFrame--;
            if (animFrame < 0) {
                state = 0;
                return;
            }
        }
        // runScript may set a new target that stepAction starts on this same tick.
        if (scripted) {
            if (actionDone) {
                runScript();
            }
            stepAction();
        }
        // Fighting kinds pick a new action only when idle in state 0. stepAction still runs in
        // other states, so a walk in progress continues during an attack or hit reaction.
        if (kind == 3 || kind == 12 || kind == 14 || kind == 16) {
            if (actionDone && state == 0) {
                seekPlayer();
            }
            stepAction();
        }


    }

    /**
     * Chooses the next AI action toward the last kind 1 sprite in stage.sprites. nextInt() can be
     * negative, so test ranges from -99 to 99. Below 50 means walk (below 25 horizontally first,
     * otherwise vertically), 50-74 attack, 75-89 nothing except a kind 16 special at 86-89, and 90
     * or above wait. With no kind 1 sprite nothing is chosen and actionDone stays true.
     */
    private void seekPlayer() {
        Sprite player = null;
        for (int i = 0; i < stage.sprites.length; i++) {
            if (stage.sprites[i].kind == 1) {
                player = stage.sprites[i];
            }
        }
        if (player != null) {
            int test = random.nextInt() % 100;
            if (test < 50) {
                scriptMode = 0;
                if (test < 25) {
                    targetX = player.posX;
                    targetY = posY;
                    // When more than 40 px away, the target overshoots by a quarter of the gap:
                    // from posX 100 toward a player at 200 the target is 225.
                    if (targetX - posX > 40) {
                        targetX = targetX + (targetX - posX) / 4;
                        int dir = 2;
                        animFrame = dir * framesPerDir;
                    } else if (targetX - posX < -40) {
                        targetX = targetX - (posX - targetX) / 4;
                        int dir = 3;
                        animFrame = dir * framesPerDir;
                    } else {
                        // Already within 40 px horizontally. Values 0-29 shift vertically to 0-29
                        // px below the player's y, 30-59 to 0-29 px above it; otherwise the sprite
                        // walks the last few pixels or, inside 3 px, turns up or down to face the
                        // player.
                        test = Math.abs(random.nextInt()) % 100;
                        if (test < 30) {
                            targetX = posX;
                            targetY = player.posY + test;
                            int dir = 0;
                            if (targetY > posY) {
                                dir = 0;
                            } else {
                                dir = 1;
                            }

                            animFrame = dir * framesPerDir;

                        } else if (test < 60) {
                            targetX = posX;
                            targetY = player.posY - test + 30;
                            int dir = 0;
                            if (targetY > posY) {
                                dir = 0;
                            } else {
                                dir = 1;
                            }
                            animFrame = dir * framesPerDir;

                        } else {

                            targetX = player.posX;
                            targetY = posY;
                            if (targetX - posX > 3) {
                                int dir = 2;
                                animFrame = dir * framesPerDir;
                            } else if (targetX - posX < -3) {
                                int dir = 3;
                                animFrame = dir * framesPerDir;
                            } else {
                                int dir = 3;
                                if (posY > player.posY) {
                                    dir = 1;
                                } else {
                                    dir = 0;
                                }
                                animFrame = dir * framesPerDir;
                            }
                        }
                    }
                } else {

                    // The vertical approach overshoots by a quarter of any nonzero gap. When
                    // already level with the player, it shifts sideways in the same three-way
                    // pattern as the horizontal branch.
                    targetX = posX;
                    targetY = player.posY;
                    if (targetY - posY > 0) {
                        targetY = targetY + (targetY - posY) / 4;
                        int dir = 0;
                        animFrame = dir * framesPerDir;
                    } else if (targetY - posY < 0) {
                        targetY = targetY - (posY - targetY) / 4;
                        int dir = 1;
                        animFrame = dir * framesPerDir;
                    } else {
                        test = Math.abs(random.nextInt()) % 100;
                        if (test < 30) {
                            targetX = player.posX + test;
                            targetY = posY;
                            int dir = 2;
                            if (targetX > posX) {
                                dir = 2;
                            } else {
                                dir = 3;
                            }
                            animFrame = dir * framesPerDir;

                        } else if (test < 60) {
                            targetX = player.posX - test + 30;
                            targetY = posY;
                            int dir = 2;
                            if (targetX > posX) {
                                dir = 2;
                            } else {
                                dir = 3;
                            }
                            animFrame = dir * framesPerDir;

                        } else {

                            targetX = posX;
                            targetY = player.posY;
                            int dir = 3;
                            if (targetY - posY > 3) {
                                dir = 0;
                                animFrame = dir * framesPerDir;
                            } else if (targetX - posX < -3) {
                                dir = 1;
                                animFrame = dir * framesPerDir;
                            } else {
                                if (posX > player.posX) {
                                    dir = 2;
                                } else {
                                    dir = 3;
                                }
                                animFrame = dir * framesPerDir;
                            }
                        }
                    }
                }

                // A walking choice hands over to stepAction, which sets actionDone again on
                // arrival or when blocked.
                actionDone = false;
            } else if (test < 75) {
                startAttack();
            } else if (test < 90) {
                if (kind == 16) {
                    if (test > 85) {
                        startSpecial();

                    }
                }
            } else {
                // Waits up to 29 ticks. A negative roll ends on the stepAction that follows in the
                // same update.
                scriptMode = 1;
                waitTicks = random.nextInt() % 30;
                actionDone = false;
            }
        }
    }

    /**
     * Advances the current action by one tick. For walks, the facing row of animFrame picks the
     * move method and arrival is tested after the move. Sprites with chasesPlayer then scroll the
     * camera by the step actually taken once they are past the middle of the view.
     */
    private void stepAction() {
        if (scriptMode == 0 && !actionDone) {
            int dir = animFrame / framesPerDir;
            if (dir == 1) {
                moveUp();
                if (posY <= targetY) {
                    actionDone = true;
                }
                if (chasesPlayer && posY - stage.cameraY < stage.viewHeight / 2) {
                    stage.scrollUp(moveStepY);
                }
            } else if (dir == 0) {
                moveDown();
                if (posY >= targetY) {
                    actionDone = true;
                }
                if (chasesPlayer && posY - stage.cameraY > stage.viewHeight / 2) {
                    stage.scrollDown(moveStepY);
                }
            } else if (dir == 3) {
                moveLeft();
                if (posX <= targetX) {
                    actionDone = true;
                }
                if (chasesPlayer && posX - stage.cameraX < stage.viewWidth / 2) {
                    stage.scrollLeft(moveStepX);
                }

            } else if (dir == 2) {
                moveRight();
                if (posX >= targetX) {
                    actionDone = true;
                }
                if (chasesPlayer && posX - stage.cameraX > stage.viewWidth / 2) {
                    stage.scrollRight(moveStepX);
                }
            }
        }
        // scripted camera scroll
        else if (scriptMode == 8 && !actionDone) {
            // The camera scrolls by scriptArg each tick until its coordinate reaches or passes the
            // target.
            int dir = scriptDir;
            if (dir == 1) {
                stage.scrollUp(scriptArg);
                if (stage.cameraY <= targetY) {
                    actionDone = true;
                }

            } else if (dir == 0) {
                stage.scrollDown(scriptArg);
                if (stage.cameraY >= targetY) {
                    actionDone = true;
                }

            } else if (dir == 2) {
                stage.scrollRight(scriptArg);
                if (stage.cameraX >= targetX) {
                    actionDone = true;
                }

            } else if (dir == 3) {
                stage.scrollLeft(scriptArg);
                if (stage.cameraX <= targetX) {
                    actionDone = true;
                }

            }
        }
        // Not chained to the branches above, so a wait set up by runScript earlier in this update
        // is counted down at once.
        if (scriptMode == 1 && !actionDone) {
            waitTicks--;
            if (waitTicks <= 0) {
                actionDone = true;
            }
        }
        // A dialogue step stays pending until stage.choiceFlags is null.
        if (scriptMode == 2 && !actionDone) {
            if (stage.choiceFlags == null) {
                actionDone = true;
            }

        }


    }

    /**
     * Fetches and runs the next op of the script for stage.sceneId. Each op handler reads its
     * operands with ++scriptPos and leaves scriptPos on its last operand, so the increment here
     * lands on the following opcode. A move [0, 2, 3] at index 5 leaves scriptPos at 7, and the
     * next call runs index 8.
     */
    private void runScript() {



        byte[] sceneScript = new byte[0];
        // With duplicate ids the last matching script is used; no match leaves the empty script.
        for (int i = 0; i < sceneIds.length; i++) {
            if (sceneIds[i] == stage.sceneId) {
                sceneScript = sceneScripts[i];
            }
        }

        // No script for this scene, so the sprite stays idle and reports done.
        if (sceneScript.length == 0) {
            scriptPos = -1;
            actionDone = true;
            return;
        }
        actionDone = false;
        scriptPos++;
        // End-of-script handling depends on the scene. Kind 0 with tiles hidden ends
        // stage.inScript. Scene 50 restarts the music, frees unused images and switches GameCanvas
        // to state 2. Any other scene returns the stage to scene 0 and rewinds, and scene 0's own
        // script loops from byte 0.
        if (scriptPos >= sceneScript.length) {
            if (stage.tilesVisible == false && kind == 0) {
                stage.inScript = false;
                stage.scriptIndex = 0;


                return;
            }


            if (stage.sceneId != 0) {
                if (stage.sceneId == 50) {

                    if (GameCanvas.musicEnabled) {
                        GameCanvas.playMusic("", false);
                        GameCanvas.playMusic("/1.mid", true);
                    }

                    ImageCache.clearUnused();

                    GameCanvas.setState(2);
                    return;
                }



                stage.sceneId = 0;

                scriptPos = -1;
                actionDone = true;



                return;

            } else {
                scriptPos = 0;

            }



        }

        // Opcodes: 0 move, 1 wait, 2 dialogue, 3 conditional skip, 4 relative jump, 5 item, 6
        // stage change, 7 set frame, 8 camera scroll, 9 start fight. They take 2, 1, 1, 4, 1, 2,
        // 4, 1, 3 and 4 operand bytes.
        byte op = sceneScript[scriptPos];
        if (op == 0) {
            opMove(sceneScript);
        }
        if (op == 1) {
            opWait(sceneScript);
        }
        if (op == 2) {
            opDialogue(sceneScript);
        }
        if (op == 3) {
            opBranchIf(sceneScript);
        }
        if (op == 4) {
            opJump(sceneScript);
        }
        if (op == 5) {
            opItem(sceneScript);
        }
        if (op == 6) {
            opEndStage(sceneScript);
        }
        if (op == 7) {
            opSetFrame(sceneScript);
        }
        if (op == 8) {
            opStageMove(sceneScript);
        }
        if (op == 9) {
            opStartFight(sceneScript);
        }

    }

    /**
     * [2, id]: opens dialogue id and sets scriptMode 2, so stepAction holds the script until
     * stage.choiceFlags is null.
     */
    private void opDialogue(byte[] script) {
        scriptMode = 2;
        byte id = script[++scriptPos];
        stage.openDialogue(id);
    }

    /**
     * [1, ticks]: the signed byte allows waits of 0-127 ticks, and -1 picks a random 0-49. Values
     * 0 and 1 both end on the first stepAction.
     */
    private void opWait(byte[] script) {
        scriptMode = 1;
        waitTicks = script[++scriptPos];
        if (waitTicks == -1) {
            waitTicks = Math.abs(random.nextInt()) % 50;
        }
    }

    /**
     * [0, dir, tiles]: dir uses the facing codes, and -1 picks one at random. tiles is unsigned
     * and scaled by stage.tileHeight on both axes, so 3 tiles of 16 px is 48 px; 255 means a
     * random 0-29 px. Setting animFrame to the start of the facing row is what tells stepAction
     * which way to walk.
     */
    private void opMove(byte[] script) {
        scriptMode = 0;
        byte dir = script[++scriptPos];
        if (dir == -1) {
            dir = (byte) (Math.abs(random.nextInt()) % 4);
        }
        int tiles = script[++scriptPos] & 0xff;
        int pixels = tiles == 255 ? Math.abs(random.nextInt()) % 30 : tiles * stage.tileHeight;
        animFrame = dir * framesPerDir;

        if (dir == 1) {
            targetY = posY - pixels;
            targetX = posX;
        } else if (dir == 0) {
            targetY = posY + pixels;
            targetX = posX;
        } else if (dir == 3) {
            targetY = posY;
            targetX = posX - pixels;
        } else if (dir == 2) {
            targetY = posY;
            targetX = posX + pixels;
        }
    }

    /**
     * [8, dir, tiles, speed]: same direction and distance rules as a move, but the target is a
     * camera position reached by scrolling speed px per tick.
     */
    private void opStageMove(byte[] script) {
        scriptMode = 8;
        byte dir = script[++scriptPos];
        if (dir == -1) {
            dir = (byte) (Math.abs(random.nextInt()) % 4);
        }
        scriptDir = dir;
        int tiles = script[++scriptPos] & 0xff;
        scriptArg = script[++scriptPos];

        int pixels = tiles == 255 ? Math.abs(random.nextInt()) % 30 : tiles * stage.tileHeight;

        if (dir == 1) {
            targetY = stage.cameraY - pixels;
            targetX = stage.cameraX;
        } else if (dir == 0) {
            targetY = stage.cameraY + pixels;
            targetX = stage.cameraX;
        } else if (dir == 3) {
            targetY = stage.cameraY;
            targetX = stage.cameraX - pixels;
        } else if (dir == 2) {
            targetY = stage.cameraY;
            targetX = stage.cameraX + pixels;
        }
    }

    /**
     * [5, index, sign], passed straight to collectItem.
     */
    private void opItem(byte[] script) {
        byte index = script[++scriptPos];
        byte sign = script[++scriptPos];
        collectItem(index, sign);
    }

    /**
     * [7, frame]: also turns the sprite, since the row of animFrame is its facing.
     */
    private void opSetFrame(byte[] script) {
        animFrame = script[++scriptPos];
    }

    /**
     * [3, slot, cmp, value, skip]: when itemBox[slot] is below (cmp 0), equal to (1) or above (2)
     * value, skip bytes after the operands are passed over. An out-of-range slot reads as -1. With
     * skip 3 and a true test, a three-byte move that follows is not run.
     */
    private void opBranchIf(byte[] script) {
        byte boxIndex = script[++scriptPos];
        byte op = script[++scriptPos];
        byte value = script[++scriptPos];
        byte skip = script[++scriptPos];
        boolean shouldSkip = false;
        int boxValue = getBoxItem(boxIndex);
        switch (op) {
            case 0:
                if (boxValue < value) {
                    shouldSkip = true;
                }
                break;
            case 1:
                if (boxValue == value) {

                    shouldSkip = true;
                }
                break;
            case 2:
                if (boxValue > value) {
                    shouldSkip = true;
                }
                break;
        }
        if (shouldSkip) {
            scriptPos += skip;
        }
    }

    /**
     * [4, offset]: counted from the offset byte, so the next op runs at offsetPos + offset + 1. An
     * offset byte at index 11 holding -12 restarts the script at 0.
     */
    private void opJump(byte[] script) {
        byte offset = script[++scriptPos];
        scriptPos += offset;
    }

    /**
     * [9, stageNumber, musicId, mapId, sceneId]: parks the current stage in GameCanvas.savedGame
     * and makes a new Stage, built from these operands, the current game. Kind 16's death in
     * takeDamage swaps the saved stage back. With autoAdvance set, the four operands are skipped
     * and nothing starts.
     */
    private void opStartFight(byte[] script) {
        log("fignt");
        if (GameCanvas.autoAdvance) {
            actionDone = true;
            scriptPos += 4;


            return;
        }
        scriptMode = 9;
        GameCanvas.savedGame = stage;
        stage.cutsceneShift = -100;
        GameCanvas.game = new Stage(stage.viewWidth, stage.viewHeight, GameCanvas.font);


        GameCanvas.game.stageNumber = script[++scriptPos];
        GameCanvas.game.musicId = script[++scriptPos];
        GameCanvas.game.mapId = script[++scriptPos];
        GameCanvas.game.sceneId = script[++scriptPos];
        System.gc();



        if (GameCanvas.musicEnabled) {

            GameCanvas.playMusic("/1.mid", false);

            GameCanvas.playMusic("/2.mid", true);
        }


        GameCanvas.game.reloadFlag = true;


        GameCanvas.game.phase = 0;
        // About half the time, shows one of two messages, chosen by the old stage's number.
        if (Math.abs(random.nextInt()) % 4 < 2) {
            if (stage.stageNumber == 1) {
                GameCanvas.game.showMessage("王五：你们这些可恶的盗贼，看我如何收拾你们！", 30);
            } else {
                GameCanvas.game.showMessage("王五：你们这些官府的走狗，今天砍断你们的狗腿！", 30);
            }
        }
        // Marks the op done so the next runScript call on this sprite moves past it.
        actionDone = true;
    }

    /**
     * [6, stageNumber, musicId, mapId, sceneId]: rewrites the current stage's identity and flags
     * it for reload from phase 0.
     */
    private void opEndStage(byte[] script) {
        stage.stageNumber = script[++scriptPos];
        stage.musicId = script[++scriptPos];
        stage.mapId = script[++scriptPos];
        stage.sceneId = script[++scriptPos];
        System.gc();
        ImageCache.clearUnused();

        stage.reloadFlag = true;

        stage.phase = 0;
    }

    //基于tileMap的渲染
    // redraws the map tiles whose base lies below the sprite's feet so they cover it
    private void drawTiles(Graphics g, int x, int y, int width, int height) {
        // Nothing to repaint while the map is hidden.
        if (!stage.tilesVisible) {
            return;
        }
        int pixelX1 = x;
        int pixelX2 = x + width;
        int pixelY1 = y;
        int pixelY2 = y + height;
        // Tile rows and columns covered by the sprite rectangle, counting its right and bottom
        // edges. A 23 px wide sprite at x 0 with 16 px tiles covers columns 0 and 1.
        int mapX1 = pixelX1 / stage.tileWidth;
        int mapX2 = pixelX2 / stage.tileWidth;
        int mapY1 = pixelY1 / stage.tileHeight;
        int mapY2 = pixelY2 / stage.tileHeight;
        int spriteBottom = y + spriteHeight;
        for (int i = mapY1; i <= mapY2; i++) {
            for (int j = mapX1; j <= mapX2; j++) {
                // Skips empty cells (-1) and tiles without a tileHeights entry. A tile is
                // repainted when its tileHeights entry plus the top of its row lies below the
                // sprite's feet. With 16 px rows, a tile in row 4 with tileHeights 20 reaches 84
                // and covers a sprite whose bottom is at 80.
                if (j < stage.tileMap[0].length && i < stage.tileMap.length
                        && stage.tileMap[i][j] != -1 && stage.tileMap[i][j] < stage.tileHeights.length
                        && stage.tileHeights[stage.tileMap[i][j]] + i * stage.tileHeight > spriteBottom) {
                    int pixelMapX1 = j * stage.tileWidth;
                    int pixelMapY1 = i * stage.tileHeight;




                    // Clips to the one cell so only that tile of the sheet shows. tileOffsets
                    // holds the tile's x and y in tile<stageNumber>.png as a pair at index tile *
                    // 2.
                    g.setClip(pixelMapX1 - stage.cameraX, pixelMapY1 - stage.cameraY, stage.tileWidth,
                            stage.tileHeight);
                    int offsetIndex = stage.tileMap[i][j] * 2;
                    if (offsetIndex + 1 < stage.tileOffsets.length) {
                        g.drawImage(ImageCache.get("tile" + stage.stageNumber + ".png"),
                                pixelMapX1 - stage.tileOffsets[offsetIndex] - stage.cameraX,
                                pixelMapY1 - stage.tileOffsets[offsetIndex + 1] - stage.cameraY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    g.setClip(0, 0, stage.viewWidth, stage.viewHeight);
                }
            }
        }

    }

    private static void log(String str) {
        System.out.println(str);
    }

    public final void onKey(int keyCode) {
        // keyCode 2 starts a normal attack and 3 a special; both need a controllable sprite.
        if (keyCode == 2 && controllable) {
            startAttack();
        }
        if (keyCode == 3 && controllable) {
            startSpecial();
        }
    }

    /**
     * Kind 16 pays 10 hp and every other kind pays 10 coins, refused unless more than 10 remains:
     * hp 15 allows it and leaves 5, while hp 10 refuses. For other kinds hp then copies coins. The
     * special runs sequence 3 in state 13 with combo and hit flags cleared.
     */
    private void startSpecial() {
        if (state != 0) {
            return;
        }

        if (kind == 16) {

            if (hp - 10 <= 0) {
                return;
            }
            hp = hp - 10;
        } else {

            if (stage.coins - 10 <= 0) {
                return;
            }

            stage.coins = stage.coins - 10;
            hp = stage.coins;
        }
        attackIndex = 3;
        comboCount = 0;
        log("attack");
        hitThisAttack = false;
        seqIndex = 0;
        holdTicks = attackSequences[attackIndex][seqIndex];
        idleTicks = 0;
        hitTargets = new boolean[stage.sprites.length];
        savedFrame = animFrame;
        state = 13;
    }

    /**
     * Touch response. Kind 4 items are picked up. Scripted kinds 2, 11, 13 and 15 with a dropId
     * vanish and start scene dropId. Boxes (kind 10) open only through useItem.
     */
    private void interact() {
        // Touches are ignored while any scene runs and for dead sprites.
        if (stage.sceneId != 0) {
            return;
        }

        if (!alive) {
            return;
        }
        if (kind == 4) {
            if (state == 0) {
                // An item still in its drop animation (state 12) cannot be taken. When
                // Stage.canAddItem accepts it, the sprite becomes inert in state 8.
                if (Stage.canAddItem(itemIndex)) {
                    visible = false;
                    alive = false;
                    state = 8;
                    stage.showMessage("获得   " + this.stage.itemNames[itemIndex], 30);
                } else {
                    stage.showMessage("物品箱已满", 30);
                }
            }
        }
        if (dropId == 0) {
            return;
        }
        if (kind == 10) {

        } else {

            if (kind == 2 || kind == 11 || kind == 13 || kind == 15) {
                alive = false;
                visible = false;
            }
            log("y" + posY);
            stage.startScene(dropId);
        }
    }

    /**
     * Tests this sprite's foot box, moved d px in its facing direction, against other's foot box;
     * a dead sprite never collides. Foot boxes are the bottom hitboxHeight rows, so for kind 1 at
     * posY 50 the box starts at y 80 and is 13 px tall.
     */
    private boolean collidesWith(Sprite other, int d) {
        if (!alive) {
            return false;
        }
        int dx = 0;
        int dy = 0;
        int dir = (animFrame / framesPerDir);
        if (dir == 0) {
            dx = 0;
            dy = d;
        } else if (dir == 1) {
            dx = 0;
            dy = -d;
        } else if (dir == 2) {
            dx = d;
            dy = 0;
        } else if (dir == 3) {
            dx = -d;
            dy = 0;
        }
        return Stage.overlaps(posX + dx, posY + (spriteHeight - hitboxHeight) + dy, hitboxWidth, hitboxHeight,
                other.posX, other.posY + (other.spriteHeight - other.hitboxHeight), other.hitboxWidth,
                other.hitboxHeight);
    }

    /**
     * commandId is a MIDP Canvas game action. Walking touches sprites 1 px ahead; fire reaches
     * 3 px.
     */
    public final void onCommand(int commandId) {
        if (!controllable) {
            return;
        }
        if (commandId == Canvas.LEFT) {
            moveLeft();

            // The camera scrolls only once the sprite is left of screen center, by the distance
            // just walked.
            if (posX - stage.cameraX < stage.viewWidth / 2) {
                stage.scrollLeft(moveStepX);
            }
            // Touch detection runs after the move and scroll, so it uses the new position and
            // facing.
            for (int i = 0; i < stage.sprites.length; i++) {
                if (stage.sprites[i] != this) {
                    Sprite s = stage.sprites[i];
                    if (collidesWith(s, 1)) {
                        s.interact();
                    }
                }
            }

        } else if (commandId == Canvas.RIGHT) {
            moveRight();
            if (posX - stage.cameraX > stage.viewWidth / 2) {
                stage.scrollRight(moveStepX);
            }
            for (int i = 0; i < stage.sprites.length; i++) {
                if (stage.sprites[i] != this) {
                    Sprite s = stage.sprites[i];
                    if (collidesWith(s, 1)) {
                        s.interact();
                    }
                }
            }
        } else if (commandId == Canvas.UP) {
            moveUp();
            if (posY - stage.cameraY < stage.viewHeight / 2) {
                stage.scrollUp(moveStepY);
            }
            for (int i = 0; i < stage.sprites.length; i++) {
                if (stage.sprites[i] != this) {
                    Sprite s = stage.sprites[i];
                    if (collidesWith(s, 1)) {
                        s.interact();
                    }
                }
            }
        } else if (commandId == Canvas.DOWN) {
            moveDown();
            if (posY - stage.cameraY > stage.viewHeight / 2) {
                stage.scrollDown(moveStepY);
            }
            for (int i = 0; i < stage.sprites.length; i++) {
                if (stage.sprites[i] != this) {
                    Sprite s = stage.sprites[i];
                    if (collidesWith(s, 1)) {
                        s.interact();
                    }
                }
            }
        } else if (commandId == Canvas.FIRE) {
            // FIRE does not move the sprite; it checks from the current position and facing.
            for (int i = 0; i < stage.sprites.length; i++) {
                if (stage.sprites[i] != this) {
                    Sprite s = stage.sprites[i];
                    if (collidesWith(s, 3)) {
                        s.useItem();
                    }
                }
            }
        }
    }

    /**
     * A kind 10 box opens once: its itemBox slot goes from 0 to 1 before scene pickupId starts.
     */
    private void useItem() {
        // Ignored while a scene runs or when no pickup scene is set.
        if (stage.sceneId != 0) {
            return;
        }

        if (pickupId == 0) {
            return;
        }

        // collectItem sets this slot back to 0 when the item box is full, which lets the box be
        // opened again.
        if (kind == 10) {
            if (stage.itemBox[boxIndex] != 0) {
                return;
            }

            stage.itemBox[boxIndex] = 1;
            imageName = "boxempty.png";
        }
        stage.startScene(pickupId);

    }

    /**
     * Continues a combo when the last attack hit and its idleTicks window is still open; otherwise
     * it restarts at sequence 0. For kind 1, a punch that lands leaves a 5-tick window, and a
     * press within it plays the next sequence. After the third, whose window is -1, the next press
     * starts over.
     */
    private void startAttack() {
        if (state != 0) {
            return;
        }
        if (!canAttack) {
            return;
        }
        if (idleTicks >= 0 && hitThisAttack) {
            attackIndex++;
        } else {
            attackIndex = 0;
            comboCount = 0;
        }
        log("attack");
        // Wraps back to sequence 0 past the last one.
        if (attackIndex >= attackSequences.length) {
            attackIndex = 0;
        }
        hitThisAttack = false;
        seqIndex = 0;
        holdTicks = attackSequences[attackIndex][seqIndex];
        idleTicks = 0;
        hitTargets = new boolean[stage.sprites.length];
        state = 10;
    }

    /**
     * Damages, once per attack, every eligible sprite that overlaps this tick's hit box. Fighting
     * kinds 3, 12, 14 and 16 can only hit kind 1. Sprites that are unhittable, already hit by this
     * attack, or in state 8 or 9 are skipped.
     */
    private void checkHits() {

        int[] damageBox = getHitBox();
        if (damageBox == null) {
            return;
        }
        others:
        for (int i = 0; i < stage.sprites.length; i++) {
            if (this == stage.sprites[i]) {
                continue others;
            }
            if ((kind == 3 || kind == 12 || kind == 14 || kind == 16) && stage.sprites[i].kind != 1) {
                continue others;
            }
            if (!stage.sprites[i].hittable) {
                continue others;
            }
            if (hitTargets[i]) {
                continue others;
            }
            if (stage.sprites[i].state == 9 || stage.sprites[i].state == 8) {
                continue others;
            }
            int[] box = stage.sprites[i].getBodyBox();
            if (Stage.overlaps(damageBox[0], damageBox[1], damageBox[2], damageBox[3], box[0], box[1],
                    box[2], box[3])) {
                hitThisAttack = true;
                hitTargets[i] = true;
                stage.sprites[i].takeDamage(attackDamage);
                comboCount++;
            }
        }
    }

    /**
     * Builds the world-space hit box of the current attack step, or returns null when the step has
     * no box (-1) or its index is past attackBoxes. Offsets are given for facing right. Facing
     * left mirrors x about posX; facing down or up swaps width and height and places the box below
     * the sprite's bottom or above its foot box.
     */
    private int[] getHitBox() {
        int[] box = new int[4];
        int idx = attackSequences[attackIndex][seqIndex + 1];

        // During a special, the step number fixes the facing: steps 0-3 and 7 down, 4 left, 5 up,
        // 6 right, so the boxes sweep around the sprite.
        if (state == 13) {
            int index = seqIndex / 3;
            log("index" + index);
            if (index == 0 || index == 1 || index == 2
                    || index == 3 || index == 7) {
                animFrame = (framesPerDir * 0);
            }
            if (index == 4) {
                animFrame = (framesPerDir * 3);
            }
            if (index == 5) {
                animFrame = (framesPerDir * 1);
            }
            if (index == 6) {

                animFrame = (framesPerDir * 2);
            }

            log("curFrme" + animFrame);
        }


        if (idx != -1 && idx < attackBoxes.length / 4) {
            if (animFrame / framesPerDir == 2) {
                box[0] = posX + hitboxWidth + attackBoxes[idx * 4];
                box[1] = posY + (spriteHeight - hitboxHeight) + attackBoxes[idx * 4 + 1];
                box[2] = attackBoxes[idx * 4 + 2];
                box[3] = attackBoxes[idx * 4 + 3];
            } else if (animFrame / framesPerDir == 0) {

                // Facing down, the side offset becomes horizontal, measured back from the right
                // edge. Box 0 of kind 1 at posX 100 gives x 123 + 8 - 16 = 115, 16 wide and 8
                // high, starting at the sprite's bottom.
                box[0] = posX + hitboxWidth - attackBoxes[idx * 4 + 1] - attackBoxes[idx * 4 + 3];
                box[1] = posY + spriteHeight + attackBoxes[idx * 4];
                box[2] = attackBoxes[idx * 4 + 3];
                box[3] = attackBoxes[idx * 4 + 2];
            } else if (animFrame / framesPerDir == 3) {

                box[0] = (posX) - (attackBoxes[idx * 4]) - attackBoxes[idx * 4 + 2];
                box[1] = posY + (spriteHeight - hitboxHeight) + attackBoxes[idx * 4 + 1];
                box[2] = attackBoxes[idx * 4 + 2];
                box[3] = attackBoxes[idx * 4 + 3];
            } else if (animFrame / framesPerDir == 1) {
                box[0] = posX + attackBoxes[idx * 4 + 1];
                box[1] = posY + (spriteHeight - hitboxHeight) - attackBoxes[idx * 4] - attackBoxes[idx * 4 + 2];
                box[2] = attackBoxes[idx * 4 + 3];
                box[3] = attackBoxes[idx * 4 + 2];
            }
            return box;
        }
        return null;
    }

    /**
     * Target rectangle for checkHits: the same foot box used for movement.
     */
    private int[] getBodyBox() {
        int[] box = new int[4];
        box[0] = posX;
        box[1] = posY + (spriteHeight - hitboxHeight);
        box[2] = hitboxWidth;
        box[3] = hitboxHeight;
        return box;
    }

    /**
     * Applies d reduced by defense, so damage 20 against defense 10 costs 10. Kinds 0 and 1 take
     * the loss from stage.coins instead and hp copies the result. Damage below defense raises hp.
     */
    private void takeDamage(int d) {
        hp = hp - d + defense;
        if (kind == 0 || kind == 1) {
            stage.coins = stage.coins - d + defense;
            hp = stage.coins;
        }
        // On death, kinds 0 and 1 restart the music and switch GameCanvas to state 22. Kind 16
        // returns to the stage saved by opStartFight, and other kinds may turn into a dropped
        // item.
        if (hp <= 0) {
            alive = false;
            if (kind == 0 || kind == 1) {
                if (GameCanvas.musicEnabled) {
                    GameCanvas.playMusic("", false);
                    GameCanvas.playMusic("/1.mid", true);
                }
                GameCanvas.setState(22);
                return;
            } else {
                if (kind == 16) {
                    // Restores the saved stage at phase 9, snapping its camera to the tile grid
                    // for snapX/snapY: cameraX 100 with 16 px tiles gives 96. Scene 50 is set so
                    // that runScript switches to state 2 when that scene's script ends.
                    GameCanvas.game = GameCanvas.savedGame;
                    GameCanvas.game.reloadFlag = true;
                    GameCanvas.game.phase = 9;
                    GameCanvas.game.introOffsetX = 0;
                    GameCanvas.game.introOffsetY = 0;
                    GameCanvas.game.snapX = GameCanvas.game.cameraX / GameCanvas.game.tileWidth * GameCanvas.game.tileWidth;
                    GameCanvas.game.snapY = GameCanvas.game.cameraY / GameCanvas.game.tileHeight * GameCanvas.game.tileHeight;

                    GameCanvas.savedGame = null;

                    if (GameCanvas.musicEnabled) {
                        GameCanvas.playMusic("", false);
                        GameCanvas.playMusic("/1.mid", true);
                    }
                    GameCanvas.game.sceneId = 50;

                    return;
                }

                if (canAttack) {
                    stage.enemiesLeft--;
                }
                state = 8;
                holdTicks = 5;

                // The roll can be negative, which passes the first threshold. A match turns this
                // sprite into a kind 4 item placed so its 16 px height ends at the old feet,
                // starting the 15-tick drop animation.
                int test = random.nextInt() % 100;
                for (int i = 0; i < dropTable.length; i += 2) {
                    if (test <= dropTable[i + 1]) {

                        // turn into a dropped item
                        state = 12;
                        kind = 4;
                        posY = posY + spriteHeight - 16;
                        itemIndex = dropTable[i];

                        initFromKind();
                        animFrame = 15;
                        return;
                    }
                }
                // No drop: the sprite disappears.
                visible = false;
                alive = false;

                return;

            }
        } else {
            // Still alive. A first hit enters state 11 for jumpTicks[0] ticks; hits during state
            // 11 step through jumpTicks and finally switch to state 9 for fallTicks ticks. Hits in
            // other states change only hp.
            if (state == 0) {
                jumpIndex = 0;
                jumpTimer = jumpTicks[jumpIndex];
                state = 11;
            } else if (state == 11) {
                jumpIndex += jumpStep;
                if (jumpIndex >= jumpTicks.length) {
                    state = 9;
                    log("fall");
                    jumpTimer = fallTicks;
                } else {
                    jumpTimer = jumpTicks[jumpIndex];
                }
            }
        }
    }

    /**
     * Moves down by moveSpeed unless the map blocks it, then trims the step pixel by pixel so the
     * foot box stops one pixel short of any living sprite that is not an item. Setting moveStepY
     * to i - 1 also ends the outer loop. With moveSpeed 3 and the first overlap found at 2 px, the
     * sprite moves 1 px and the action ends.
     */
    private void moveDown() {
        int moveMax = moveSpeed;
        if (stage.blockedVertical(
                posX, posY + spriteHeight - hitboxHeight, hitboxWidth, hitboxHeight, moveMax, this)) {
            actionDone = true;
        } else {
            moveStepY = moveMax;
        }
        for (int i = 1; i < moveStepY + 1; i++) {
            others:
            for (int j = 0; j < stage.sprites.length; j++) {
                if (stage.sprites[j] == this || !stage.sprites[j].alive) {
                    continue others;
                }
                if (Stage.overlaps(posX, posY + (spriteHeight - hitboxHeight) + i, hitboxWidth,
                        hitboxHeight, stage.sprites[j].posX,
                        stage.sprites[j].posY + (stage.sprites[j].spriteHeight - stage.sprites[j].hitboxHeight),
                        stage.sprites[j].hitboxWidth, stage.sprites[j].hitboxHeight)) {
                    if (stage.sprites[j].kind != 4) {
                        if (this.kind == 1) {
                            log("event");
                        }
                        moveStepY = i - 1;
                        actionDone = true;
                        break others;
                    }
                }
            }
        }
        posY += moveStepY;
        // Clamps the sprite to the bottom of the level and ends the action there.
        if (posY > stage.levelHeight - spriteHeight) {
            posY = stage.levelHeight - spriteHeight;
            actionDone = true;
        }
        // Walk animation. Inside the facing row it advances every frameDelay ticks and wraps;
        // coming from another facing it resets to the row's first frame. With framesPerDir 4, the
        // down row cycles 0, 1, 2, 3, 0.
        int dir = 0;
        int base = dir * framesPerDir;
        if (animFrame >= base && animFrame < base + framesPerDir) {
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame = base + (animFrame + 1) % framesPerDir;
                frameTimer = frameDelay;
            }
        } else {
            animFrame = base;
            frameTimer = frameDelay;
        }
        // Scripted kinds 2, 11 and 13 that walk into stage.sprites[0] trigger their own touch
        // scene.
        if (collidesWith(stage.sprites[0], 1)) {
            if (this.kind == 2 || this.kind == 11 || this.kind == 13) {
                interact();
            }
        }
    }

    /**
     * Upward counterpart of moveDown, clamping at y 0.
     */
    private void moveUp() {
        int moveMax = moveSpeed;
        if (stage.blockedVertical(posX, posY + (spriteHeight - hitboxHeight),
                hitboxWidth, moveMax, this)) {
            actionDone = true;
        } else {
            moveStepY = moveMax;
        }
        for (int i = 1; i < moveStepY + 1; i++) {
            others:
            for (int j = 0; j < stage.sprites.length; j++) {
                if (stage.sprites[j] == this || !stage.sprites[j].alive) {
                    continue others;
                }
                if (Stage.overlaps(posX, posY + (spriteHeight - hitboxHeight) - i, hitboxWidth,
                        hitboxHeight, stage.sprites[j].posX, stage.sprites[j].posY
                        + (stage.sprites[j].spriteHeight - stage.sprites[j].hitboxHeight),
                        stage.sprites[j].hitboxWidth,
                        stage.sprites[j].hitboxHeight)) {

                    if (stage.sprites[j].kind != 4) {
                        moveStepY = i - 1;
                        actionDone = true;

                        break others;
                    }
                }
            }
        }
        posY -= moveStepY;
        if (posY < 0) {
            posY = 0;
            actionDone = true;
        }
        int dir = 1;
        int base = dir * framesPerDir;
        if (animFrame >= base && animFrame < base + framesPerDir) {
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame = base + (animFrame + 1) % framesPerDir;
                frameTimer = frameDelay;
            }
        } else {
            animFrame = base;
            frameTimer = frameDelay;
        }
        if (collidesWith(stage.sprites[0], 1)) {
            if (this.kind == 2 || this.kind == 11 || this.kind == 13) {
                interact();
            }

        }
    }

    /**
     * Rightward counterpart of moveDown, clamping so the hitbox stays inside levelWidth.
     */
    private void moveRight() {
        int moveMax = moveSpeed;
        if (stage.blockedHorizontal(
                posX, posY + (spriteHeight - hitboxHeight), hitboxWidth, hitboxHeight, moveSpeed, this)) {
            actionDone = true;
        } else {
            moveStepX = moveMax;
        }
        for (int i = 1; i < moveStepX + 1; i++) {
            others:
            for (int j = 0; j < stage.sprites.length; j++) {
                if (stage.sprites[j] != this) {
                    Sprite s = stage.sprites[j];

                    if (stage.sprites[j].alive && Stage.overlaps(posX + i, posY + (spriteHeight - hitboxHeight),
                            hitboxWidth, hitboxHeight, s.posX, s.posY + (s.spriteHeight - s.hitboxHeight),
                            s.hitboxWidth, s.hitboxHeight)) {
                        if (stage.sprites[j].kind != 4) {
                            moveStepX = i - 1;
                            actionDone = true;
                            break others;
                        }
                    }
                }
            }
        }
        posX += moveStepX;
        if (posX > stage.levelWidth - hitboxWidth) {
            posX = stage.levelWidth - hitboxWidth;
            actionDone = true;
        }
        // The right-facing row is 2, so with 4 frames animFrame cycles 8 to 11.
        int dir = 2;
        int base = dir * framesPerDir;
        if (animFrame >= base && animFrame < base + framesPerDir) {
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame = base + (animFrame + 1) % framesPerDir;
                frameTimer = frameDelay;
            }
        } else {
            animFrame = base;
            frameTimer = frameDelay;
        }
        if (collidesWith(stage.sprites[0], 1)) {
            if (this.kind == 2 || this.kind == 11 || this.kind == 13) {
                interact();
            }
        }
    }

    /**
     * Leftward counterpart of moveDown, clamping posX at 0.
     */
    private void moveLeft() {
        int moveMax = moveSpeed;

        if (stage.blockedHorizontal(posX, posY + (spriteHeight - hitboxHeight), hitboxHeight, moveSpeed,
                this)) {
            actionDone = true;
        } else {
            moveStepX = moveMax;
        }
        for (int i = 1; i < moveStepX + 1; i++) {
            others:
            for (int j = 0; j < stage.sprites.length; j++) {
                if (stage.sprites[j] == this || !stage.sprites[j].alive) {
                    continue others;
                }
                if (Stage.overlaps(posX - i, posY + (spriteHeight - hitboxHeight), hitboxWidth, hitboxHeight, stage
                        .sprites[j].posX, stage.sprites[j].posY
                        + (stage.sprites[j].spriteHeight - stage.sprites[j].hitboxHeight),
                        stage.sprites[j].hitboxWidth, stage.sprites[j].hitboxHeight)) {
                    if (stage.sprites[j].kind != 4) {
                        moveStepX = i - 1;
                        actionDone = true;
                        break others;
                    }
                }
            }
        }
        posX -= moveStepX;
        if (posX < 0) {
            posX = 0;
            actionDone = true;
        }
        int dir = 3;
        int base = dir * framesPerDir;
        if (animFrame >= base && animFrame < base + framesPerDir) {
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame = base + (animFrame + 1) % framesPerDir;
                frameTimer = frameDelay;
            }
        } else {
            animFrame = base;
            frameTimer = frameDelay;
        }
        if (collidesWith(stage.sprites[0], 1)) {
            if (this.kind == 2 || this.kind == 11 || this.kind == 13) {
                interact();
            }
        }
    }

    /**
     * Sheet used by drawFrame. draw later swaps the images for kinds 15, 16 and 10, and kind 4
     * draws from item.png instead.
     */
    private void chooseImage() {
        if (kind == 0 || kind == 1) {
            imageName = "player1.png";
        } else if (kind == 3 || kind == 2) {
            imageName = "enemy.png";
        } else if (kind == 12 || kind == 11) {
            imageName = "enemy2.png";
        } else if (kind == 14 || kind == 13) {
            imageName = "army.png";
        } else if (kind == 6) {
            imageName = "student.png";
        } else if (kind == 7) {
            imageName = "guest.png";
        } else if (kind == 9) {
            imageName = "car.png";
        } else if (kind == 10) {
            imageName = "box.png";
        }
    }

    /**
     * Loads this kind's tile rectangles and frame layouts. The tile file is a count byte followed
     * by unsigned bytes; the frame file is a frame-count byte followed, per frame, by a piece
     * count and four signed bytes per piece. Other kinds get null and cannot be passed to
     * drawFrame.
     */
    private void loadTiles() {

        String tileName = null;
        String frameName = null;
        if (kind == 0 || kind == 1) {
            tileName = "playerTile.bin";
            frameName = "playerFrame.bin";
        } else if (kind == 3 || kind == 2) {
            tileName = "enemyTile.bin";
            frameName = "enemyFrame.bin";
        } else if (kind == 12 || kind == 11) {
            tileName = "enemyTile2.bin";
            frameName = "enemyFrame2.bin";
        } else if (kind == 14 || kind == 13) {
            tileName = "armyTile.bin";
            frameName = "armyFrame.bin";
        } else if (kind == 16 || kind == 15) {
            tileName = "boss1Tile.bin";
            frameName = "boss1Frame.bin";
        } else if (kind == 6) {
            tileName = "studentTile.bin";
            frameName = "studentFrame.bin";
        } else if (kind == 7) {
            tileName = "guestTile.bin";
            frameName = "guestFrame.bin";
        } else if (kind == 9) {
            tileName = "carTile.bin";
            frameName = "carFrame.bin";
        } else if (kind == 10) {
            tileName = "boxTile.bin";
            frameName = "boxFrame.bin";
        } else {
            tileData = null;
            frameData = null;
            return;
        }
        byte[] tileBinary = ResourceLoader.readBytes(tileName);
        tileData = new int[tileBinary[0] & 0xff];
        for (int i = 1; i < tileBinary.length; i++) {
            tileData[i - 1] = tileBinary[i] & 0xff;
        }
        byte[] frameBinary = ResourceLoader.readBytes(frameName);
        frameData = new int[frameBinary[0] & 0xff][];
        int frameIndex = 0;
        for (int i = 1; i < frameBinary.length;) {
            frameData[frameIndex] = new int[frameBinary[i++] * 4];
            for (int j = 0; j < frameData[frameIndex].length; j++) {
                frameData[frameIndex][j] = frameBinary[i++];
            }
            frameIndex++;
        }
    }

    /**
     * Draws one frame as its list of sheet pieces at screen position (posX, posY). Bit 0 of a
     * piece's flags flips it horizontally and bit 1 vertically; mirrorX flips the whole frame by
     * mirroring offsets and toggling each piece's flip. Pieces fully outside the view are skipped,
     * and the rest are clipped to the piece, trimmed at the view's top and bottom.
     */
    private void drawFrame(Graphics g, int posX, int posY, boolean mirrorX, int frame) {
        int[] entry = frameData[frame];
        for (int i = 0; i < entry.length; i += 4) {
            int idx = entry[i] * 4;
            int flags = entry[i + 1];
            int srcX = tileData[idx];
            int srcY = tileData[idx + 1];
            int w = tileData[idx + 2];
            int h = tileData[idx + 3];
            boolean flipX = (flags & 0x01) != 0;
            flipX = mirrorX ^ flipX;
            boolean flipY = (flags & 0x02) != 0;
            int px, py;
            if (!mirrorX) {
                px = (posX + entry[i + 2]);
            } else {
                px = (posX - entry[i + 2]);
            }
            // A flipped piece is anchored by its right or bottom edge, so it moves back by its
            // width or height.
            px = px - (flipX ? w : 0);
            py = (posY + entry[i + 3]);
            py = py - (flipY ? h : 0);
            int transform = flagsFor(flipX, flipY);
            if (py <= stage.viewHeight && py + h >= 0 && px <= stage.viewWidth && px + w >= 0) {
                if (py + h > stage.viewHeight) {
                    g.setClip(px, py, w, stage.viewHeight - py);
                } else if (py < 0) {
                    g.setClip(px, 0, w, h + py);
                } else {
                    g.setClip(px, py, w, h);
                }
                // An unflipped piece draws the whole sheet offset so that (srcX, srcY) lands at
                // (px, py); a flipped one goes through the Nokia DirectGraphics extension.
                if (transform == 0) {
                    drawImage(g, ImageCache.get(imageName), px - srcX, py - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawImageFlipped(DirectUtils.getDirectGraphics(g), ImageCache.get(imageName),
                            srcX, srcY, w, h, transform,
                            px, py);
                }
                g.setClip(0, 0, stage.viewWidth, stage.viewHeight);
            }
        }
    }

    /**
     * Converts the flip flags to a DirectGraphics transform; 0 means none.
     */
    private static int flagsFor(boolean mirrorX, boolean mirrorY) {
        int transform = 0;
        if (mirrorX) {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
        }
        if (mirrorY) {
            transform |= DirectGraphics.FLIP_VERTICAL;
        }
        return transform;
    }

    /**
     * DirectGraphics flips the whole image, so the piece's source position is mirrored. On a 100
     * px wide sheet, srcX 10 with w 20 lands at 100 - 10 - 20 = 70, and drawing at offX - 70 puts
     * the piece at offX.
     */
    private static void drawImageFlipped(DirectGraphics g, Image image, int srcX, int srcY,
            int w, int h, int transform, int offX, int offY) {
        int drawX = (transform & DirectGraphics.FLIP_HORIZONTAL) != 0
                ? offX - (image.getWidth() - srcX - w) : offX - srcX;
        int drawY = (transform & DirectGraphics.FLIP_VERTICAL) != 0
                ? offY - (image.getHeight() - srcY - h) : offY - srcY;
        g.drawImage(image, drawX, drawY, Graphics.LEFT | Graphics.TOP, transform);
    }

    private static void drawImage(Graphics g, Image image, int x, int y, int anchor) {

        g.drawImage(image, x, y, anchor);

    }

    /**
     * Reads the shared item box slot. An index past the end reads as -1, which opBranchIf then
     * compares against.
     */
    private static int getBoxItem(int index) {
        if (index >= Stage.itemBox.length) {
            return -1;
        }
        return Stage.itemBox[index];
    }

    /**
     * Script item op. A negative sign is written into slot index when that slot exists. Otherwise
     * item sign is offered to Stage.canAddItem and a gained or box-full message is shown. If the
     * box is full, a non-box sprite stops there, while a kind 10 box sets its slot back to 0 so it
     * can be opened again.
     */
    private void collectItem(int index, int sign) {
        if (sign < 0) {
            if (index >= stage.itemBox.length) {
                return;
            }
            stage.itemBox[index] = sign;
        } else {
            if (Stage.canAddItem(Math.abs(sign))) {
                stage.showMessage("获得   " + this.stage.itemNames[Math.abs(sign)], 30);

            } else {
                stage.showMessage("物品箱已满", 30);
                if (kind != 10) {
                    return;
                }
                stage.itemBox[boxIndex] = 0;
            }
        }
    }
}
