/*
 * Loads and holds the game's images in static vectors and arrays, and gives each game object a
 * type tag and a position. loadResource fills the collections in a fixed order, so an image's
 * index in each vector or array depends on that order. setI18N fills game-over slots 1 to 3 from
 * I18NResource.i18Imgs, which loadResource leaves empty. The two methods write different slots, so
 * either can run first, but setI18N needs I18NResource.i18Imgs filled before it runs. The instance
 * methods step and render do nothing here.
 */
package cc.jmap.games;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each instance keeps its own type and position, while all images are static and shared by every
 * instance once loaded.
 */
public class GameObject {
    /**
     * Values for the type field; a new object starts as TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_PLATFORM = 0;
    public static final int TYPE_ACTOR = 1;
    public static final int TYPE_ENEMY = 3;
    /**
     * Indexes into gameOverImgs. Index 5 has two names here, and both reach the slot that
     * loadResource fills from milu_win.png.
     */
    public static final int IMG_GO_TITLE = 0;
    public static final int IMG_GO_BTN_RESTART = 1;
    public static final int IMG_GO_BTN_UPLOAD = 2;
    public static final int IMG_GO_BTN_MENU = 3;
    public static final int IMG_GO_SCORE = 4;
    public static final int IMG_GO_ONION_DEAD = 5;
    public static final int IMG_OVER_MILU_WIN = 5;
    public static final int IMG_OVER_MILU_LOSE = 6;
    public static final int IMG_OVER_ONION_WIN = 7;
    public static final int IMG_OVER_ONION_LOSE = 8;
    public static final int IMG_OVER_BT_TITLE = 9;
    public static final int IMG_OVER_BT_YOU_WIN = 10;
    public static final int IMG_OVER_BT_YOU_LOSE = 11;
    /**
     * Twelve slots: loadResource fills 0 and 4 to 11, and setI18N fills 1 to 3.
     */
    static Image gameOverImgs[] = new Image[12];

    public static boolean loaded = false;
    // Type is used to keep track of what sort of object we have here.
    int type = TYPE_UNKNOWN;

    /**
     * The position starts at the origin until other code sets it.
     */
    int posX = 0;
    int posY = 0;

    // Execute actions appropriate to this object.
    void step() {
    }

    // Draw this object on screen.
    void render(Graphics g, GameCanvas instance) {
    }

    /**
     * These vectors stay null until loadResource runs, so any code that reads them before then
     * will hit a null reference.
     */
    static Vector bgImgVec = null;
    static Vector itemImgVec = null;
    static Vector flyingImgVec = null;
    static Vector actorImgVec = null;
    static Vector enemyIndiImgVec = null;
    static Vector ufoImgVec = null;
    static Vector enemyImgVec = null;
    static Image[] flyingsImgs = new Image[8];
    /**
     * loadResource fills slots 0 to 4 in this order: music off, music on, sound off, sound on,
     * pause.
     */
    static Image[] iconImgs = new Image[5];
    /**
     * loadResource fills slots 0 to 9 with digit images, so slot 10 stays null after it runs.
     */
    static Image[] scoreImgs = new Image[11];
    /**
     * Only slot 0 is ever written, by loadI18N.
     */
    private static Image[] i18nImgs = new Image[10];
    public static long debugTime1 = 0L;
    public static long debugTime2 = 0L;
    public static long debugTime3 = 0L;

    /**
     * If the image fails to load, the IOException is printed and swallowed, so slot 0 stays at its
     * earlier value and the caller gets no error.
     */
    public static void loadI18N() {
        try {
            i18nImgs[0] = Image.createImage("/game/_0_background.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call makes all seven vectors new, so a second call drops the images loaded before
     * instead of adding duplicates. All loads share one try block, so the first IOException stops
     * the rest: vectors may be partly filled, and array slots keep their earlier values.
     */
    public static void loadResource() {
        bgImgVec = new Vector();
        itemImgVec = new Vector();
        flyingImgVec = new Vector();
        actorImgVec = new Vector();

        enemyIndiImgVec = new Vector();
        ufoImgVec = new Vector();
        enemyImgVec = new Vector();
        Image img = null;
        try {
            System.out.println("loadResource #1");
            // bgImgVec ends with 13 images: index 0 is the background, 1 to 6 are clouds 1 to 6,
            // and 7 to 12 are clouds a to f. The size printed below should read 13.
            img = Image.createImage("/game/0_background.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_1.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_2.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_3.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_4.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_5.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_6.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_a.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_b.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_c.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_d.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_e.png");
            bgImgVec.addElement(img);
            img = Image.createImage("/game/1_cloud_f.png");
            bgImgVec.addElement(img);
            System.out.println("loadResource #1B size:" + bgImgVec.size());

            // Twelve images, stored at indexes 0 to 11 in the order they are listed.
            img = Image.createImage("/game/3_indi_gbl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_gbs.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_gtl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_gts.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_rbl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_rbs.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_rtl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_rts.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_ybl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_ybs.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_ytl.png");
            enemyIndiImgVec.addElement(img);
            img = Image.createImage("/game/3_indi_yts.png");
            enemyIndiImgVec.addElement(img);
            System.out.println("loadResource #3");
            // itemImgVec gets three images at indexes 0, 1 and 2.
            img = Image.createImage("/game/5_indi_milu.png");
            itemImgVec.addElement(img);
            img = Image.createImage("/game/5_indi_onion.png");
            itemImgVec.addElement(img);
            img = Image.createImage("/game/4_box_frame.png");
            itemImgVec.addElement(img);
            System.out.println("loadResource #4");
            // flyingImgVec ends with 13 images: crate at 0, feathers a to e at 1 to 5, ufo a to f
            // at 6 to 11, and lightning at 12. The ufo frames go here, so ufoImgVec is still empty
            // when this method ends.
            img = Image.createImage("/game/2_crate.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_feather_a.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_feather_b.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_feather_c.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_feather_d.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_feather_e.png");
            flyingImgVec.addElement(img);
            System.out.println("loadResource #2");
            img = Image.createImage("/game/5_ufo_a.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/5_ufo_b.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/5_ufo_c.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/5_ufo_d.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/5_ufo_e.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/5_ufo_f.png");
            flyingImgVec.addElement(img);
            img = Image.createImage("/game/2_lightning.png");
            flyingImgVec.addElement(img);
            System.out.println("loadResource #5");
            // actorImgVec holds 20 frames in two halves with the same layout: fall, hit, c1, c2,
            // l1 to l4, r1, r2. Milu is at 0 to 9 and onion at 10 to 19, so an onion frame's index
            // is the matching milu index plus 10. For example, onion_l1 is at 14, which is milu_l1
            // at 4 plus 10.
            img = Image.createImage("/game/6_milu_fall.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_hit.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_c1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_c2.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_l1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_l2.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_l3.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_l4.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_r1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_milu_r2.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_fall.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_hit.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_c1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_c2.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l2.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l3.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l4.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_r1.png");
            actorImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_r2.png");
            actorImgVec.addElement(img);

            System.out.println("loadResource #6");
            // enemyImgVec holds twelve onion frames at 0 to 11: fall, hit, c1, c2, l1 to l4, r1 to
            // r4. Indexes 0 to 9 match actorImgVec's onion half shifted down by 10, and 10 and 11
            // add r3 and r4.
            img = Image.createImage("/game/6_onion_fall.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #6.1");
            img = Image.createImage("/game/6_onion_hit.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #6.2");
            img = Image.createImage("/game/6_onion_c1.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #6A");
            img = Image.createImage("/game/6_onion_c2.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l1.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l2.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #6B");
            img = Image.createImage("/game/6_onion_l3.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_l4.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_r1.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #6C");
            img = Image.createImage("/game/6_onion_r2.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_r3.png");
            enemyImgVec.addElement(img);
            img = Image.createImage("/game/6_onion_r4.png");
            enemyImgVec.addElement(img);
            System.out.println("loadResource #7");
            // Each pass builds prefix + i + ".png". For example, i = 3 gives
            // "/game/7_digit_3.png", which goes into scoreImgs[3], so a digit's value is its
            // index.
            String prefix = "/game/7_digit_";
            String name;
            for (int i = 0; i <= 9; i++) {
                name = prefix + i + ".png";
                scoreImgs[i] = Image.createImage(name);
            }
            System.out.println("loadResource() #6.1");
            img = Image.createImage("/game/btn/music_off.png");
            img = Image.createImage("/game/btn/sound_off.png");
            // These five icons fill iconImgs in the order given in the note on the field.
            iconImgs[0] = Image.createImage("/game/btn/music_off.png");
            System.out.println("loadResource() #6.1");
            iconImgs[1] = Image.createImage("/game/btn/music_on.png");
            System.out.println("loadResource() #6.2");
            iconImgs[2] = Image.createImage("/game/btn/sound_off.png");
            System.out.println("loadResource() #6.3");
            iconImgs[3] = Image.createImage("/game/btn/sound_on.png");
            System.out.println("loadResource() #6.4");
            iconImgs[4] = Image.createImage("/game/btn/pause_icon.png");
            System.out.println("loadResource() #7");
            // abortImgs and goImgs are declared below this method. Static initializers run when
            // the class is set up, before any static method can be called, so both arrays already
            // exist here.
            abortImgs[0] = Image.createImage("/game/4_abort_box.png");
            abortImgs[1] = Image.createImage("/main/help_check.png");
            // goImgs[0] to [2] hold go_1 to go_3 in the same order.
            goImgs[0] = Image.createImage("/game/go/go_1.png");
            goImgs[1] = Image.createImage("/game/go/go_2.png");
            goImgs[2] = Image.createImage("/game/go/go_3.png");
            // Slots 1 to 3 are skipped here because setI18N fills them.
            gameOverImgs[IMG_GO_TITLE] = Image.createImage("/game/over/over.png");
            gameOverImgs[IMG_GO_SCORE] = Image.createImage("/game/over/score.png");
            gameOverImgs[IMG_OVER_MILU_WIN] = Image.createImage("/game/over/milu_win.png");
            gameOverImgs[IMG_OVER_MILU_LOSE] = Image.createImage("/game/over/milu_lose.png");
            gameOverImgs[IMG_OVER_ONION_WIN] = Image.createImage("/game/over/onion_win.png");
            gameOverImgs[IMG_OVER_ONION_LOSE] = Image.createImage("/game/over/onion_lose.png");
            gameOverImgs[IMG_OVER_BT_TITLE] = Image.createImage("/game/over/bt_over.png");
            System.out.println("loadResource() #604");
            gameOverImgs[IMG_OVER_BT_YOU_WIN] = Image.createImage("/game/over/bt_win.png");
            System.out.println("loadResource() #605");
            gameOverImgs[IMG_OVER_BT_YOU_LOSE] = Image.createImage("/game/over/bt_lose.png");
            System.out.println("loadResource #N");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
    static Image[] abortImgs = new Image[2];
    static Image[] goImgs = new Image[3];

    /**
     * This copies references: slots 1, 2 and 3 (restart, upload and menu) take whatever
     * I18NResource.i18Imgs[5], [6] and [7] hold at call time. Anything later stored in those
     * source slots is not seen, so call this again after they change.
     */
    public static void setI18N() {
        gameOverImgs[IMG_GO_BTN_RESTART] = I18NResource.i18Imgs[I18NResource.IMG_OVER_RESTART];
        gameOverImgs[IMG_GO_BTN_UPLOAD] = I18NResource.i18Imgs[I18NResource.IMG_OVER_UPLOAD];
        gameOverImgs[IMG_GO_BTN_MENU] = I18NResource.i18Imgs[I18NResource.IMG_OVER_BACK];
    }
}
