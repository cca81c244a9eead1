/*
 * Runs a fixed pool of feathers, UFOs and crates that each spawn at a random x, travel by changing
 * their height along one of several motion patterns, and are retired when their screen y passes
 * -30 or they touch the active actor. The static array holds every instance: initAll builds it
 * once and resetAll reuses the same objects. After that, step is called on each entry every frame.
 * An enabled entry advances through motionStep, and a disabled one is respawned by reset once its
 * type's shared enabled count is under the limit and the type's next-enable time has passed. Spawn
 * parameters come from per-level tables. When GameSync.masterFlag is set, spawns and periodic
 * positions are sent as GameCommands, and the receiving side applies them with syncReset and
 * syncStep.
 */
package cc.jmap.games;

import cc.jmap.games.net.GameCommand;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Flying extends GameObject {
	
    public static final int FEA_NO = 6;
    public static final int UFO_NO = 8;
    public static final int CRATE_NO = 2;
    /**
     * TOTAL_NO is 16, laid out by index as feathers 0-5, UFOs 6-13 and crates 14-15, matching the
     * three loops in initAll and resetAll.
     */
    public static final int TOTAL_NO = FEA_NO + UFO_NO + CRATE_NO;
    /**
     * Slots stay null until initAll runs, so initAll must come before resetAll, step, render or
     * the sync methods.
     */
    static Flying[] flyings = new Flying[TOTAL_NO];
    //flying type
    public static final int TYPE_FEATHER = 0;
    public static final int TYPE_UFO = 1;
    public static final int TYPE_CRATE = 2;
    private int type = TYPE_FEATHER;
    //flying motion 
    public static final int MOTION_TYPE_FLOAT = 0;
    public static final int MOTION_TYPE_UP_DIRECT = 1;
    public static final int MOTION_TYPE_UP_SLOW_FAST = 2;
    public static final int MOTION_TYPE_TRIANGLE = 3;
    public static final int MOTION_TYPE_SINE_STOP = 4;
    public static final int MOTION_TYPE_CIRCLE_WAVE = 5;
    private int motion = MOTION_TYPE_FLOAT;
    //Image
    public static final int IMG_CRATE_START = 0;
    public static final int IMG_CRATE_NO = 1;
    /**
     * Indices into GameObject.flyingImgVec: the crate image is at 0, feather frames are at 1-5,
     * and UFO images start at 6.
     */
    public static final int IMG_FEATHER_START = IMG_CRATE_START + IMG_CRATE_NO;
    public static final int IMG_FEATHER_NO = 5;
    public static final int IMG_UFO_START = IMG_FEATHER_START + IMG_FEATHER_NO;
    public static final int IMG_UFO_NO = 6;
    public static final int IMG_FLASH = 12;
    private int img_index = 0;
    private int id = 0;
    private static final int IMG_FEATHERS_NO = 10;
    /**
     * A ping-pong sequence of feather frame offsets, so the animation runs forward and back over
     * 10 renders.
     */
    private static final int[] IMG_FEATHERS = new int[]{0, 1, 2, 3, 4, 4, 3, 2, 1, 0};
    //generator state
    public static int featherEnableCount = 0;
    public static int featherEnableLimit = 6;
    /**
     * Absolute times compared against GameLogic.now. A type may spawn only once now is strictly
     * past its time.
     */
    private static long featherNextEnableTime = 0;
    public static int ufoEnableCount = 0;
    public static int ufoEnableLimit = 6;
    private static long ufoNextEnableTime = 0;
    public static int crateEnableCount = 0;
    public static int crateEnableLimit = 1;
    private static long crateNextEnableTime = 0;
    //render state
    private int posH = 110;
    //movement state
    private long height = 0;//total rised length
    private boolean enable = false;
    /**
     * For UP_SLOW_FAST, speed1 ramps toward speed2. For TRIANGLE, V1 is the turn point, V2 is the
     * current x offset, V3 holds the direction sign and speed2/100 is the x step. For SINE_STOP
     * and CIRCLE_WAVE, V1 and V2 are amplitudes, V3 is an angle in degrees, speed1 is the angle
     * step and speed2/100 is the base rise.
     */
    private double motionSpeed1 = 10;
    private double motionSpeed2 = 10;
    private double motionV1 = 100;
    private double motionV2 = 100;
    private double motionV3 = 1000;
    private double motionV4 = 1000;//base x position for the triangle and sine/circle motions
    private int renderCount = 0;
    /**
     * The tables have ten rows indexed by GameLogic.getGameLevel(), so the level must be 0-9. The
     * RAN rows are cumulative percent thresholds: at level 3, feathers with r below 50 go
     * UP_DIRECT and the rest go UP_SLOW_FAST.
     */
    private static final int[] F_NUM = new int[]{1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
    private static final int[] F_NXT_TIME = new int[]{30, 25, 25, 25, 25, 25, 25, 25, 20, 30};
    private static final int[][] F_RAN = new int[][]{{100, 100}, {80, 100}, {70, 100}, {50, 100}, {50, 100}, {40, 100}, {30, 100}, {30, 100}, {20, 100}, {0, 100}};
    /**
     * Each U_RAN row holds cumulative thresholds for five UFO motions. At level 4
     * {20,40,60,80,100}, r = 45 selects TRIANGLE. U_NUM tops out at 8, which equals UFO_NO.
     */
    private static final int[] U_NUM = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 8, 8};
    private static final int[] U_NXT_TIME = new int[]{15, 15, 15, 12, 10, 10, 10, 10, 10, 8};
    private static final int[][] U_RAN = new int[][]{
        {100, 100, 100, 100, 100}, {50, 100, 100, 100, 100}, {30, 70, 100, 100, 100}, {25, 50, 80, 100, 100}, {20, 40, 60, 80, 100}, {5, 20, 60, 80, 100}, {5, 30, 70, 85, 100}, {10, 30, 40, 85, 100}, {10, 30, 50, 70, 100}, {10, 40, 80, 90, 100}};

    /**
     * All entries start disabled, so nothing appears until step finds a spawn time has passed:
     * feathers after 5 s, UFOs after 15 s, and crates after 25 s, but only when playerMode is not
     * 0.
     */
    static void initAll() {
        //TyypeFeather = 6
        for (int i = 0; i < FEA_NO; ++i) {
            flyings[i] = new Flying(TYPE_FEATHER);
            // Heights are spread 500000 apart. The largest, 7,500,000 at i = 15, fits in int
            // before it is widened to long.
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_FEATHER_START;
            flyings[i].id = i;
        }
        //TyypeUFO = 8
        for (int i = FEA_NO; i < FEA_NO + UFO_NO; ++i) {
            flyings[i] = new Flying(TYPE_UFO);
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_UFO_START;
            flyings[i].id = i;
        }
        for (int i = FEA_NO + UFO_NO; i < FEA_NO + UFO_NO + CRATE_NO; ++i) {
            flyings[i] = new Flying(TYPE_CRATE);
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_CRATE_START;
            flyings[i].id = i;
        }
        featherNextEnableTime = GameLogic.now + 5000;
        ufoNextEnableTime = GameLogic.now + 15000;
        // In playerMode 0 the crate timer is left untouched, since step returns before checking it
        // in that mode.
        if (GameLogic.playerMode != GameLogic.MODE_SINGLE) {
            crateNextEnableTime = GameLogic.now + 25000;
        }
    }

    /**
     * Reuses the instances made by initAll, so calling it first throws a NullPointerException. It
     * also clears renderCount, which initAll leaves at its default.
     */
    static void resetAll() {
        //TyypeFeather = 6
        for (int i = 0; i < FEA_NO; ++i) {
            flyings[i].type = TYPE_FEATHER;
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_FEATHER_START;
            flyings[i].renderCount = 0;
            flyings[i].id = i;
        }
        //TyypeUFO = 8
        for (int i = FEA_NO; i < FEA_NO + UFO_NO; ++i) {
            flyings[i].type = TYPE_UFO;
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_UFO_START;
            flyings[i].renderCount = 0;
            flyings[i].id = i;
        }
        for (int i = FEA_NO + UFO_NO; i < FEA_NO + UFO_NO + CRATE_NO; ++i) {
            flyings[i].type = TYPE_CRATE;
            flyings[i].height = 500000 * i;
            flyings[i].posX = 180;
            flyings[i].posH = GameLogic.getPosYFromH(flyings[i].height);
            flyings[i].enable = false;
            flyings[i].img_index = IMG_CRATE_START;
            flyings[i].renderCount = 0;
            flyings[i].id = i;
        }
        // The counts are zeroed here because the loops clear enable directly instead of calling
        // disable, which would otherwise lower each count.
        featherEnableCount = 0;
        ufoEnableCount = 0;
        crateEnableCount = 0;
        featherNextEnableTime = GameLogic.now + 5000;
        ufoNextEnableTime = GameLogic.now + 15000;
        if (GameLogic.playerMode != GameLogic.MODE_SINGLE) {
            crateNextEnableTime = GameLogic.now + 25000;
        }
    }

    public Flying(int type) {
        this.type = type;
    }

    /**
     * Each call lowers its type's count once, so the count matches the number of enabled entries
     * only while disable runs once per enable.
     */
    public void disable() {
        enable = false;
        if (type == TYPE_FEATHER) {
            --featherEnableCount;
        } else if (type == TYPE_UFO) {
            --ufoEnableCount;
        } else if (type == TYPE_CRATE) {
            --crateEnableCount;
        }
    }

    /**
     * A contact counts only when the entry is enabled, the actor is on the active side and its hit
     * state is 10. Comparing the squared distance with the squared radius avoids a square root:
     * for offsets 30 and 40, 2500 < 2704 is a feather hit.
     */
    public boolean collisionCheck(Actor actor) {
        if (enable) {
            if (actor.isActiveSide() && actor.getHitState() == Actor.HIT_NONE) {
                int off_x, off_h;
                long dist_pow;
                if (type == TYPE_FEATHER) {
                    off_x = (int) (actor.getPosX() - posX);
                    off_h = actor.getPosY() - posH;
                    // The sum is computed in int and then widened to long.
                    dist_pow = off_x * off_x + off_h * off_h;
                    if (dist_pow < 52 * 52) {
                        disable();
                        actor.setFeatherHit(id);
                        return true;
                    }
                } else if (type == TYPE_UFO) {
                    off_x = (int) (actor.getPosX() - posX);
                    off_h = actor.getPosY() - posH;
                    dist_pow = off_x * off_x + off_h * off_h;
                    if (dist_pow < 57 * 57) {
                        disable();
                        actor.setUfoHit(id);
                        return true;
                    }
                } else if (type == TYPE_CRATE) {
                    off_x = (int) (actor.getPosX() - posX);
                    off_h = actor.getPosY() - posH;
                    dist_pow = off_x * off_x + off_h * off_h;
                    if (dist_pow < 57 * 57) {
                        // For a crate, setCrateHit decides whether the entry is consumed. The
                        // method still returns true when the crate stays enabled, so the caller
                        // sees the contact either way.
                        boolean caneat = actor.setCrateHit(id);
                        if (caneat) {
                            disable();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * r is 0-98 because nextInt(99) excludes 99. Each type walks its cumulative thresholds to
     * choose a motion and takes its enable limit from the level row.
     */
    private void setMotionType() {
        int level = GameLogic.getGameLevel();
        int r = GameLogic.ran.nextInt(99);
        if (type == TYPE_FEATHER) {
            // For example, at level 0 the feather thresholds are {100,100}, so every r selects
            // UP_DIRECT.
            if (r < F_RAN[level][0]) {
                motion = MOTION_TYPE_UP_DIRECT;
            } else if (r < F_RAN[level][1]) {
                motion = MOTION_TYPE_UP_SLOW_FAST;
            } else {
                motion = MOTION_TYPE_UP_DIRECT;
            }
            featherNextEnableTime = GameLogic.now + 1000 * (15 + GameLogic.ran.nextInt(F_NXT_TIME[level]));
            featherEnableLimit = F_NUM[level];
        } else if (type == TYPE_UFO) {
            if (r < U_RAN[level][0]) {
                motion = MOTION_TYPE_UP_DIRECT;
            } else if (r < U_RAN[level][1]) {
                motion = MOTION_TYPE_UP_SLOW_FAST;
            } else if (r < U_RAN[level][2]) {
                motion = MOTION_TYPE_TRIANGLE;
            } else if (r < U_RAN[level][3]) {
                motion = MOTION_TYPE_SINE_STOP;
            } else if (r < U_RAN[level][4]) {
                motion = MOTION_TYPE_CIRCLE_WAVE;
            } else {
                motion = MOTION_TYPE_UP_DIRECT;
            }
            ufoNextEnableTime = GameLogic.now + 1000 * (8 + GameLogic.ran.nextInt(U_NXT_TIME[level]));
            ufoEnableLimit = U_NUM[level];
        } else {
            // Crate motion is only chosen outside playerMode 0. Otherwise motion keeps its
            // previous value.
            if (GameLogic.playerMode != GameLogic.MODE_SINGLE) {
                if (r < 30) {
                    motion = MOTION_TYPE_UP_DIRECT;
                } else if (r < 70) {
                    motion = MOTION_TYPE_UP_SLOW_FAST;
                } else if (r < 100) {
                    motion = MOTION_TYPE_SINE_STOP;
                } else {
                    motion = MOTION_TYPE_UP_DIRECT;
                }
                crateNextEnableTime = GameLogic.now + 1000 * (8 + GameLogic.ran.nextInt(U_NXT_TIME[level]));
                crateEnableLimit = U_NUM[level];
                crateNextEnableTime = GameLogic.now + 1000;
            }
        }
    }

    /**
     * Must run after setMotionType because it branches on motion. posX falls in 30-339, and the
     * start height is GameLogic.height plus 7000.
     */
    private void setMotionVars() {
        posX = 30 + GameLogic.ran.nextInt(310);
        height = GameLogic.height + 100 * 64 + 600;
        posH = GameLogic.getPosYFromH(height);
        if (type == TYPE_FEATHER) {
            if (motion == MOTION_TYPE_UP_DIRECT) {
                img_index = IMG_FEATHER_START;
                // Feather UP_DIRECT speed is 10-29 per step. SLOW_FAST starts at 10-19 and ramps
                // toward 30-59.
                motionSpeed1 = 10 + GameLogic.ran.nextInt(10 + 10);
            } else if (motion == MOTION_TYPE_UP_SLOW_FAST) {
                img_index = IMG_FEATHER_START;
                motionSpeed1 = 10 + GameLogic.ran.nextInt(10);
                motionSpeed2 = 30 + GameLogic.ran.nextInt(30);
            }
        } else if (type == TYPE_UFO) {
            if (motion == MOTION_TYPE_UP_DIRECT) {
                // This gives UFO image 10. SLOW_FAST uses 8, TRIANGLE uses 7, and SINE_STOP and
                // CIRCLE_WAVE use 6.
                img_index = IMG_UFO_START + IMG_UFO_NO - 2;
                motionSpeed1 = 20 + GameLogic.ran.nextInt(22);
            } else if (motion == MOTION_TYPE_UP_SLOW_FAST) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 4;
                motionSpeed1 = 15;
                motionSpeed2 = 25 + GameLogic.ran.nextInt(40);
            } else if (motion == MOTION_TYPE_TRIANGLE) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 5;

                // The zigzag centre is 40-319 and the rise is 20-39 per step. The x step is
                // speed2/100, so 1.00-2.49, and it turns at ±30-59 from the centre. V2 starts at 0
                // with V3 = 1, so the first leg moves right.
                motionV4 = 40 + GameLogic.ran.nextInt(320 - 40);
                motionSpeed1 = 20 + GameLogic.ran.nextInt(20);
                motionSpeed2 = 100 + GameLogic.ran.nextInt(250 - 100);
                motionV1 = 30 + GameLogic.ran.nextInt(60 - 30);
                motionV2 = 0;
                motionV3 = 1;
            } else if (motion == MOTION_TYPE_SINE_STOP) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 6;
                // V1 = 0 pins x to V4. The angle advances 3-8 degrees from 180, the base rise is
                // 10.00-17.99 per step, and the vertical swing V2 is 800-1799, which can exceed
                // the base and briefly reverse the motion.
                motionV4 = 30 + GameLogic.ran.nextInt(320 - 30);
                motionSpeed1 = 3 + GameLogic.ran.nextInt(3 + 3);
                motionSpeed2 = 1000 + GameLogic.ran.nextInt(1800 - 1000);
                motionV1 = 0;
                motionV2 = 800 + GameLogic.ran.nextInt(1800 - 800);
                motionV3 = 180;
            } else if (motion == MOTION_TYPE_CIRCLE_WAVE) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 6;
                // Like SINE_STOP, but with an x swing of 30-64 around V4 and a vertical amplitude
                // of 700-1199.
                motionV4 = 20 + GameLogic.ran.nextInt(340 - 20);
                motionSpeed1 = 3 + GameLogic.ran.nextInt(3 + 3);
                motionSpeed2 = 800 + GameLogic.ran.nextInt(1200 - 800);
                motionV1 = 30 + GameLogic.ran.nextInt(65 - 30);
                motionV2 = 700 + GameLogic.ran.nextInt(1200 - 700);
                motionV3 = 180;
            }
        } else {
            // Crate motion values mirror the UFO ones. render draws crates from IMG_CRATE_START
            // whatever img_index holds.
            if (motion == MOTION_TYPE_UP_DIRECT) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 2;
                motionSpeed1 = 20 + GameLogic.ran.nextInt(42 - 20);
            } else if (motion == MOTION_TYPE_UP_SLOW_FAST) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 4;
                motionSpeed1 = 15;
                motionSpeed2 = 25 + GameLogic.ran.nextInt(65 - 25);
            } else if (motion == MOTION_TYPE_SINE_STOP) {
                img_index = IMG_UFO_START + IMG_UFO_NO - 6;
                motionV4 = 30 + GameLogic.ran.nextInt(320 - 30);
                motionSpeed1 = 3 + GameLogic.ran.nextInt(3 + 3);
                motionSpeed2 = 1000 + GameLogic.ran.nextInt(1800 - 1000);
                motionV1 = 0;
                motionV2 = 800 + GameLogic.ran.nextInt(1800 - 800);
                motionV3 = 180;
            }
        }
    }

    /**
     * Applies only the received x and height and recomputes posH, leaving motion state and enable
     * as they were, so the local motionStep continues from the corrected position. flyingID must
     * be 0-15.
     */
    public static void syncStep(int flyingID, int posX, int height, int motion, int mSpeed1, int mSpeed2, int motionV1, int motionV2, int motionV3, int motionV4) {
        Flying f = flyings[flyingID];
        f.posX = posX;
        f.height = height;
        f.posH = GameLogic.getPosYFromH(f.height);
    }

    /**
     * Height is reduced each step. For TRIANGLE with V1 = 40, V2 climbs by speed2/100 until it
     * reaches 40, then V3 becomes -1 and V1 becomes -40, and V2 falls to -40 before flipping back,
     * so x zigzags between V4 - 40 and V4 + 40.
     */
    private void motionStep() {
        if (motion == MOTION_TYPE_UP_DIRECT) {
            height -= motionSpeed1;
        } else if (motion == MOTION_TYPE_UP_SLOW_FAST) {
            if (motionSpeed2 > motionSpeed1) {
                // Speed grows by 0.5 per step until it reaches speed2. From 15 to an integer 40
                // that takes 50 steps and ends exactly on 40.
                motionSpeed1 += 0.5;
            }
            height -= motionSpeed1;
        } else if (motion == MOTION_TYPE_TRIANGLE) {
            height -= motionSpeed1;
            if (motionV3 > 0) {
                if (motionV1 > motionV2) {
                    motionV2 += motionSpeed2 / 100.0;
                } else {
                    motionV3 = -1;
                    motionV1 *= -1;
                }
            } else if (motionV3 < 0) {
                if (motionV1 < motionV2) {
                    motionV2 -= motionSpeed2 / 100.0;
                } else {
                    motionV3 = 1;
                    motionV1 *= -1;
                }
            }
            posX = (int) (motionV4 + motionV2);
        } else if (motion == MOTION_TYPE_CIRCLE_WAVE || motion == MOTION_TYPE_SINE_STOP) {
            // The angle is in degrees and wrapped back by 360 when it exceeds 360.
            motionV3 += motionSpeed1;
            if (motionV3 > 360) {
                motionV3 -= 360;
            }
            double x = motionV1 * Math.cos(motionV3 * Math.PI / 180.0);
            double y = motionV2 * Math.sin(motionV3 * Math.PI / 180.0);
            // With speed2 1000 and V2 1500 at 270 degrees, the change is (1000 - 1500) / 100 = -5,
            // so height grows and the object moves back. The compound assignment casts the result
            // back to long, dropping the fraction.
            height -= (motionSpeed2 + y) / 100.0;
            posX = (int) (motionV4 + x);
        }
    }

    /**
     * Overwrites every motion field with the master's values, picks the image from type and
     * motion, and enables the entry. The per-type counts are not changed here.
     */
    public static void syncReset(int flyingID, int posX, int height, int motion, int mSpeed1, int mSpeed2, int motionV1, int motionV2, int motionV3, int motionV4) {
        System.out.println("syncReset: " + posX + "/" + "1:" + motionV1 + "/" + "2:" + motionV2 + "/" + "3:" + motionV3 + "/" + "4:" + motionV4);
        Flying f = flyings[flyingID];
        f.posX = posX;
        f.height = height;
        f.motion = motion;
        f.motionSpeed1 = mSpeed1;
        f.motionSpeed2 = mSpeed2;
        f.motionV1 = motionV1;
        f.motionV2 = motionV2;
        f.motionV3 = motionV3;
        f.motionV4 = motionV4;
        f.posH = GameLogic.getPosYFromH(f.height);
        if (f.type == TYPE_FEATHER) {
            if (f.motion == MOTION_TYPE_UP_DIRECT) {
                f.img_index = IMG_FEATHER_START;
            } else if (f.motion == MOTION_TYPE_UP_SLOW_FAST) {
                f.img_index = IMG_FEATHER_START;
            }
        } else if (f.type == TYPE_UFO) {
            if (f.motion == MOTION_TYPE_UP_DIRECT) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 2;
            } else if (f.motion == MOTION_TYPE_UP_SLOW_FAST) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 4;
            } else if (f.motion == MOTION_TYPE_TRIANGLE) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 5;
            } else if (f.motion == MOTION_TYPE_SINE_STOP) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 6;
            } else if (f.motion == MOTION_TYPE_CIRCLE_WAVE) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 6;
            }
        } else if (f.type == TYPE_CRATE) {
            if (f.motion == MOTION_TYPE_UP_DIRECT) {
                f.img_index = IMG_FEATHER_START;
            } else if (f.motion == MOTION_TYPE_UP_SLOW_FAST) {
                f.img_index = IMG_FEATHER_START;
            } else if (f.motion == MOTION_TYPE_SINE_STOP) {
                f.img_index = IMG_UFO_START + IMG_UFO_NO - 6;
            }
        }
        f.enable = true;
    }
    //flying type generator

    public void reset() {
        //no one playing
        if (!GameLogic.player.isActiveSide()) {
            return;
        }
        // setMotionType must run before setMotionVars, since the latter branches on motion. Each
        // branch then enables the entry, raises its count and schedules the next spawn: feathers
        // 0-4 s later, UFOs 0, 3 or 6 s later, and crates 0-4 s later.
        if (type == TYPE_FEATHER) {
            setMotionType();
            setMotionVars();
            enable = true;
            ++featherEnableCount;
            featherNextEnableTime = GameLogic.now + 1000 * GameLogic.ran.nextInt(5);
        } else if (type == TYPE_UFO) {
            setMotionType();
            setMotionVars();
            enable = true;
            ++ufoEnableCount;
            ufoNextEnableTime = GameLogic.now + 3000 * GameLogic.ran.nextInt(3);
        } else if (type == TYPE_CRATE && GameLogic.playerMode != GameLogic.MODE_SINGLE) {
            setMotionType();
            setMotionVars();
            enable = true;
            ++crateEnableCount;
            crateNextEnableTime = GameLogic.now + 1000 * GameLogic.ran.nextInt(5);
        }
        // Sends command 9 with the full spawn state, which syncReset applies on the receiving
        // side.
        sendResetState(GameCommand.CMD_OBJECT_RENEW);
    }

    public boolean isEnabled() {
        return enable;
    }

    /**
     * Called every frame. The now minus nextEnableTime difference must be strictly positive to
     * spawn. For example, with feather count 2 and limit 3, the first step after the time passes
     * calls reset.
     */
    public void step() {
        if (type == TYPE_FEATHER) {
            if (enable) {
                motionStep();
                posH = GameLogic.getPosYFromH(height);
                // Crossing -30 on screen retires the entry and frees a slot for its type.
                if (posH < -30) {
                    disable();
                }
            } else {
                if (featherEnableCount < featherEnableLimit && GameLogic.now - featherNextEnableTime > 0) {
                    reset();
                }
            }
        } else if (type == TYPE_UFO) {
            if (enable) {
                motionStep();
                posH = GameLogic.getPosYFromH(height);
                if (posH < -30) {
                    disable();
                }
            } else {
                if (ufoEnableCount < ufoEnableLimit && GameLogic.now - ufoNextEnableTime > 0) {
                    reset();
                }

            }
        } else if (type == TYPE_CRATE) {
            if (enable) {
                motionStep();
                posH = GameLogic.getPosYFromH(height);
                if (posH < -30) {
                    disable();
                }
            } else {
                // Crates never spawn in playerMode 0.
                if (GameLogic.playerMode == GameLogic.MODE_SINGLE) {
                    return;
                }
                if (crateEnableCount < crateEnableLimit && GameLogic.now - crateNextEnableTime > 0) {
                    reset();
                }
            }
        }
    }

    /**
     * renderCount only advances while enabled. The draw offsets centre the sprite on posX and
     * posH: 26 and 22 for feathers, 24 and 24 for the others.
     */
    public void render(Graphics g, GameCanvas canvas) {
        Image aImg = null;
        if (isEnabled()) {
            ++renderCount;
            if (type == TYPE_FEATHER) {
                // For example, renderCount 7 gives 7 % 10 = 7, so offset 2 and image 3.
                int offset = IMG_FEATHERS[renderCount % IMG_FEATHERS_NO];
                aImg = (Image) GameObject.flyingImgVec.elementAt(IMG_FEATHER_START + offset);
                g.drawImage(aImg, posX - 26, posH - 22, Graphics.TOP | Graphics.LEFT);
            } else if (type == TYPE_UFO) {
                aImg = (Image) GameObject.flyingImgVec.elementAt(img_index);
                g.drawImage(aImg, posX - 24, posH - 24, Graphics.TOP | Graphics.LEFT);
            } else if (type == TYPE_CRATE) {
                aImg = (Image) GameObject.flyingImgVec.elementAt(IMG_CRATE_START);
                g.drawImage(aImg, posX - 24, posH - 24, Graphics.TOP | Graphics.LEFT);
            }
            // Fires on renders 29, 59, 89 and so on, sending command 10 about every 30 frames.
            if (renderCount % 30 == 29) {
                sendStepState(GameCommand.CMD_OBJECT_STEP);
            }
        }
    }

    /**
     * Only the side with masterFlag set sends. Double fields are cast to int, so a value such as
     * 17.5 arrives as 17.
     */
    private void sendResetState(int cmdType) {
        if (GameSync.masterFlag) {
            GameCommand cmd = GameCommand.newInstance();
            cmd.setFlyingReset(cmdType, id, posX, (int) height, motion, (int) motionSpeed1, (int) motionSpeed2, (int) motionV1, (int) motionV2, (int) motionV3, (int) motionV4);
            GameLogic.instance.sync.sendGameCommand(cmd);
        }
    }

    private void sendStepState(int cmdType) {
        if (GameSync.masterFlag) {
            GameCommand cmd = GameCommand.newInstance();
            cmd.setFlyingReset(cmdType, id, posX, (int) height, motion, (int) motionSpeed1, (int) motionSpeed2, (int) motionV1, (int) motionV2, (int) motionV3, (int) motionV4);
            GameLogic.instance.sync.sendGameCommand(cmd);
        }
    }
}
