/*
 * Runs a grid game on a fixed 132x176 full-screen canvas, along with its menus, options, name
 * entry, score table, saved game and audio. Key presses set edge flags and, during play, a
 * direction and fire bitmask. run() re-queues itself with callSerially; while screenState is 5,
 * each tick moves entities, applies input and checks for a win or a loss. paint() calls three
 * painters that each switch on screenState: the game field first, then menus over it, then the
 * start screens. Most game state sits in static fields shared by these steps. Settings persist in
 * record store "A", high scores in "B" and the saved game in "C", and images must be loaded before
 * initLevel reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the Runnable that callSerially schedules, and as the listener of the effect player, so
 * playerUpdate keeps sfxPlaying in step with the last sound started.
 */
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {

    // Reservoir d'aléa partagé par toutes les mécaniques en jeu.
    public static final Random random = new Random();
    // Buffer réutilisé pour le texte d'affichage (evite les allocations).
    public static final StringBuffer textBuffer = new StringBuffer();
    // Images du jeu, indexées par le numéro de fichier png.
    public Image[] images = new Image[15];
    // Cadre/marge utilisés par certains écrans de menu.
    public int leftMargin = 0;
    /**
     * Set by paintBackground to twice leftMargin, so each menu box is 132 - marginTotal wide,
     * which is 100 px when leftMargin is 16.
     */
    public int marginTotal = 0;

    /**
     * Index 0..5 into nameChars on the name-entry screen; left and right move it and wrap from one
     * end to the other.
     */
    private int nameCursor = 0;
    /**
     * The six characters of the name being entered, all 'a' after construction. Each one steps
     * through 'a'..'z', then '0'..'9', then a space, and back to 'a'. The name is always six
     * characters long, spaces included.
     */
    private char[] nameChars = new char[6];
    public int frameWidthLimit = 130;
    // Progression de l'animation du réticule sur la cellule sélectionnée.
    public int animFrame;
    /**
     * Number of paints the cursor sprite counts before its animation restarts. After each restart
     * it is set to 20 + randomInt(30), which gives 20..49.
     */
    public int animDelay = 10;

    // Préférences audio
    public static boolean sfxEnabled;
    /**
     * Effect volume from 0 to 100 in steps of 5, passed straight to VolumeControl.setLevel; the
     * default is 25.
     */
    public static byte sfxVolume;
    public static boolean musicEnabled;
    /**
     * Music volume from 0 to 100 in steps of 5; the default is 50. setMusicVolume applies it to a
     * running player at once.
     */
    public static byte musicVolume;
    // État du retour vibreur.
    public static boolean vibrationEnabled;
    // Stockage RMS des réglages et de la partie sauvegardée.
    public static RecordStore settingsStore = null;
    /**
     * Handle on record store "C", which holds a single record with the serialized game. It is
     * opened and closed within each call that uses it.
     */
    public static RecordStore saveStore = null;

    // Paires nom / score pour la table des hauts scores locale.
    public Vector highScoreNames = new Vector();
    /**
     * Integer scores, parallel to highScoreNames: the same index is the same entry. sortHighScores
     * swaps both vectors together and trims them to five.
     */
    public Vector highScoreValues = new Vector();
    // Nom du joueur courant tel que saisi.
    public static String playerName = "";
    // Priorités des SFX partagées avec le lecteur audio courant.
    private int lastSfxPriority = 0;
    /**
     * Index of the sound that sfxPlayer holds, or -1 before any sound. Asking for a different
     * index rebuilds the player.
     */
    private int lastSfxId = -1;
    /**
     * Player for the current effect. It stays prefetched between plays, so repeating the same
     * sound reuses it.
     */
    private Player sfxPlayer = null;
    /**
     * Set when the effect player reports STARTED and cleared on END_OF_MEDIA. playSound reads it
     * to block sounds of equal or lower priority.
     */
    private boolean sfxPlaying;
    /**
     * MIDI player for menu or game music, or null when nothing plays; stopMusic deallocates it and
     * sets it back to null.
     */
    private Player musicPlayer = null;
    // Indique si la soumission du score est en cours.
    public boolean submitting = false;
    /**
     * Sprites indexed like images and built by loadSprites. Slots 0, 9 and 10 stay null because
     * those images are drawn directly. releaseSprites empties the array before menus.
     */
    public Sprite[] sprites = null;
    /**
     * Set once run() has loaded the images on the loading screen; until then that screen ignores
     * the center key.
     */
    public static boolean assetsLoaded;
    /**
     * Refreshed by openMenu from store "C". When false, the main menu hides its first row and row
     * 1 becomes the lowest row that can be selected.
     */
    public static boolean hasSave;

    /**
     * Height of the top status band: digitHeight + 6, set in initLevel. The grid is placed below
     * it.
     */
    public static int hudHeight;
    /**
     * Image for the level-cleared and level-select screens; null means not loaded yet, and level
     * select reloads it when it is null.
     */
    public static Image levelImage;
    /**
     * False until the player confirms once on the level-cleared screen; the first confirm only
     * uncovers levelImage.
     */
    public static boolean levelImageShown;
    /**
     * Zero-based level shown on the level-select screen, kept within 0..unlockedLevels-1.
     */
    public static int selectedLevel;
    /**
     * Highest level reached. It is the first int of the settings record and is raised when a level
     * is cleared.
     */
    public static int unlockedLevels;
    // Index du niveau joué actuellement.
    public static int levelNumber;
    // États d'entrée : directions + tir, remis à zéro chaque tick.
    public static boolean moveLeftHeld;
    /**
     * These move and fire booleans are copied from keyBits at the start of each tick in
     * handleInput and are read only there.
     */
    public static boolean moveRightHeld;
    public static boolean moveUpHeld;
    public static boolean moveDownHeld;
    public static boolean fireHeld;
    // Cellule actuellement surlignee par le joueur.
    public static int cursorCell;
    // Nombre de tirs restant avant la défaite.
    public static int shotsLeft;
    // Compteur de combo accumule pour le bonus de score.
    public static int comboCount;
    // Demande de redessiner la barre d'état.
    public static boolean needsRedraw;

    /**
     * Running total for the game. addScore raises it and flags the HUD. It is saved as an int, and
     * on game over it is compared with the lowest stored score.
     */
    public static int score;
    /**
     * Width of images[9]; the HUD places its icons and counters at multiples of it.
     */
    public static int iconWidth;
    /**
     * images[0] is a strip of ten equal glyphs for 0..9, so each glyph is a tenth of its width.
     */
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Width of one frame of sprites[11]; the combo banner centres its background and digit
     * together using this width.
     */
    public static int comboDigitWidth;
    public static int comboDigitHeight;

    // Grille 6x6 : chaque entrée contient le niveau de la cellule (0 = vide).
    public static int[] gridCells = new int[36];
    // Origine et taille d'une cellule pour le canvas courant.
    public static int cellSize;
    /**
     * Top-left pixel of the grid, centred in the area below the HUD by initLevel.
     */
    public static int gridX;
    public static int gridY;
    /**
     * Side of the whole grid, 6 * cellSize; entities count as inside when they lie within
     * gridX..gridX+gridSize.
     */
    public static int gridSize;
    // Pixels parcourus par tick pour chaque entité gameplay.
    public static int entitySpeed = 4;

    // Emplacements libres marqués par -1979.
    public static int[] entityX = new int[40];
    public static int[] entityY = new int[40];
    // Direction des sperms (4 = explosion) et compteur d'état de l'explosion.
    public static int[] entityDir = new int[40];
    /**
     * Generation of each entity: spawnEntity stores the parent's value plus one. explodeEntity
     * gives a bonus when it is a multiple of 3.
     */
    public static int[] entityType = new int[40];
    /**
     * For an exploding entity, counts 0 then 1; it picks the sprite, and the explosion resolves on
     * the tick after reaching 1.
     */
    public static int[] entityState = new int[40];
    // Bannière de combo affichée après destruction.
    public static int bannerX;
    public static int bannerY;
    /**
     * Number of bonus explosions in the current chain, 1..9. It wraps to 1 after 9 and shows as
     * frame bannerFrame - 1 of sprites[11].
     */
    public static int bannerFrame;
    /**
     * 0 hides the banner; 1 shows the count; 2 and 3 also draw a label image above it, for the 4th
     * and 9th bonus.
     */
    public static int bannerKind;
    /**
     * Set to 40 by a bonus and decreased once per paint of the banner; at 0 the banner is hidden.
     */
    public static int bannerTimer;

    /**
     * Game action of the last key event; 9999 means none, and it never equals a real game action.
     */
    private int lastGameAction = 9999;
    // États d'entrée des touches synthétisés dans le bitmask consulté par handleInput().
    private int keyBits = 0;
    /**
     * True between keyPressed and keyReleased. updateKeyFlags makes every edge flag false while it
     * is clear.
     */
    private boolean keyHeld = false;
    /**
     * Instruction text split into display lines by wrapText, 106 px wide; rebuilt each time the
     * instructions open.
     */
    public Vector infoLines;
    /**
     * Lines per instruction page, worked out from lineHeight when the instructions open.
     */
    public int linesPerPage;
    public int pageIndex;
    /**
     * Number of pages, rounded up so that a partial last page counts.
     */
    public int pageCount;

    // Élément actuellement sélectionné dans l'écran de menu actif.
    public static int menuSelection;
    /**
     * Row 0..4 on the options screen: vibration, music, music volume, effects, effect volume, in
     * the order drawOptionsMenu draws them.
     */
    public static int optionSelection;
    // Éléments de menu construits une fois à partir des chaînes localisées.
    private Vector mainMenuItems = null;
    /**
     * The four pause-menu labels, in the order activatePauseItem acts on menuSelection.
     */
    private Vector pauseMenuItems = null;

    /**
     * Picture drawn centred behind the start screens and menus; loaded from "/s.png" once the
     * first screen is left.
     */
    public static Image backgroundImage;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Text row pitch: the small font's baseline plus 2 px. Menu rows add one more pixel to it.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;
    /**
     * Current screen. run(), the key handlers and the three painters all switch on it, so a new
     * screen needs a case in each place that should react.
     */
    public int screenState;
    /**
     * Time of the last finished run() pass; run() uses it to space passes at least 40 ms apart.
     */
    private static long lastFrameTime = 0L;
    /**
     * Edge flags rebuilt by updateKeyFlags on every press and release. requestRedraw clears them,
     * so a press that changes the screen is not seen again by the next one.
     */
    public static boolean selectPressed;
    public static boolean backPressed;
    public static boolean centerPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;

    /**
     * Loads "/<id>.png" into images[id] for each id given. It repaints and runs gc before each
     * load, so the loading screen keeps showing and memory is freed. An image that fails to load
     * leaves its slot null.
     */
    private void loadImages(byte[] imageIds)
    {
        int count = imageIds.length;
        int index = 0;
        while(index < count) {
            this.repaintScreen();
            this.serviceRepaints();
            System.gc();
            try {
                this.images[imageIds[index]] = Image.createImage(new StringBuffer().append("/").append(imageIds[index]).append(".png").toString());
            }
            catch(Exception e) {
            }
            ++index;
        }
    }

    /**
     * Greedy word wrap. It splits on single spaces, measures each word with the font, and counts 7
     * px for each space. Example with maxWidth 106 and words 40, 40 and 30 px wide: 40 gives width
     * 47, 87 fits and gives 94, and 94 + 30 > 106 breaks, so the first two words form a line and
     * the third starts the next.
     */
    private static Vector wrapText(String string, int maxWidth)
    {
        Vector lines = new Vector();
        String space = " ";
        // The extra trailing space lets the indexOf loop find the last word as well.
        String s1 = string.concat(space);
        int plainIndex;
        int startIndex = 0; // where the whole line start
        int marker = 0; // marker present in the line
        int lineWidth = 0; // width of the present line
        int wordLength;
        while((plainIndex = s1.indexOf(space, marker)) != -1)
        {
            String foundString = s1.substring(marker, plainIndex); // get String without space
            wordLength = font.stringWidth(foundString); // get length of the space it's required on screen to print the String
            // A line breaks on overflow or on a lone "\n" token, which is only recognised when
            // spaces surround it.
            if(lineWidth + wordLength > maxWidth || s1.substring(marker, plainIndex).equals("\n"))
            {
                // The text from the start of the line up to the marker is added to the Vector
                if(!s1.substring(startIndex, marker).trim().equals(""))
                {
                    // The stored line keeps its trailing space; lines that are blank once trimmed
                    // are dropped.
                    lines.addElement(s1.substring(startIndex, marker));
                }
                // If the found string is a new line character, then new line is created
                // Else what is present in Begining and marker is taken
                if(s1.substring(marker, plainIndex).equals("\n"))
                {
                    // After a "\n" the new line starts at the space that follows it, so the marker
                    // itself is left out of the text.
                    startIndex = plainIndex;
                }
                else
                {
                    // On overflow the word that did not fit starts the next line, and its width is
                    // added below.
                    startIndex = marker;
                }
                lineWidth = 0;
            }
            marker = plainIndex + 1;
            // The 7 px added for each word stands in for the space that follows it.
            lineWidth += wordLength + 7;
        }
        // Flushes whatever is left after the last break as the final line.
        if(!s1.substring(startIndex, marker).trim().equals(""))
        {
            lines.addElement(s1.substring(startIndex, marker));
        }
        return lines;
    }

    private static void drawCenteredText(String string, int y, Graphics g) {
        // Centering is relative to the current clip, so callers set the clip to the area to center
        // in.
        g.drawString(string, g.getClipX() + (g.getClipWidth() - font.stringWidth(string)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left-aligns 3 px inside the current clip, so callers set the clip to the column first.
     */
    private static void drawLeftText(String string, int y, Graphics g) {
        g.drawString(string, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right-aligns so that the text ends 3 px before the right edge of the current clip.
     */
    private static void drawRightText(String string, int y, Graphics g) {
        g.drawString(string, g.getClipX() + (g.getClipWidth() - font.stringWidth(string) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws numbers from the glyph strip in images[0]. For each digit it clips to one glyph cell
     * and draws the whole strip shifted left by digitW * value. Example with digitW 6: '3' draws
     * the strip at x - 18, so only its fourth glyph shows. The clip is left on the last glyph, so
     * callers reset it.
     */
    private void drawDigits(String string, int x, int y, Graphics g) {
        Image digitSheet = this.images[0];
        int digitW = this.images[0].getWidth() / 10;
        int digitH = this.images[0].getHeight();
        int digitCount = string.length();
        for(int digitIndex = 0; digitIndex < digitCount; ++digitIndex) {
            // Any character that is not a digit, such as '-', gives -1 here and only advances the
            // pen by 3 px.
            int digitValue = "0123456789".indexOf(string.charAt(digitIndex));
            if(digitValue < 0) {
                x += 3;
                continue;
            }
            g.setClip(x, y, digitW, digitH);
            g.drawImage(digitSheet, x - digitW * digitValue, y, Graphics.TOP | Graphics.LEFT);
            // Digits are spaced one pixel apart.
            x += digitW + 1;
        }
    }

    // Décodage UTF-8 manuel (2 et 3 octets), en sautant le BOM.
    private static String decodeUtf8(byte[] bytes)
    {
        int length = bytes.length;
        // One char per byte is always enough, since each UTF-8 sequence decodes to a single char.
        char[] chars = new char[length];
        int count = 0;
        for(int index = 0; index < length; index++) {
            int value = bytes[index] & 0xFF;
            // Lead bytes 0x80..0xDF are read as two-byte sequences. Example: 0xC3 0xA9 gives (3 <<
            // 6) | 0x29 = 0xE9.
            if(value >= 0x80) {
                if(value < 0xE0) {
                    ++index;
                    value = (value & 31) << 6 | bytes[index] & 63;
                }
                else {
                    // Lead bytes from 0xE0 up take two continuation bytes: 4 bits from the lead,
                    // then 6 bits from each continuation byte.
                    ++index;
                    int high = (value & 15) << 12 | (bytes[index] & 63) << 6;
                    ++index;
                    value = high | bytes[index] & 63;
                    if(value == 65279) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) value;
        }
        return new String(chars, 0, count);
    }

    /**
     * One scheduling pass. States 5 and 13 re-queue it, so it keeps looping; the loading state
     * runs it once. Any other state ends the loop until a handler queues it again.
     */
    public final void run() {

        // Limits passes to one per 40 ms, about 25 per second. A pass that comes too early only
        // re-queues itself.
        if(System.currentTimeMillis() - lastFrameTime < 40L)
        {
            Display.getDisplay(GameMIDlet.midlet).callSerially(this);
            return;
        }

        // When another displayable is shown, the loop stops without re-queueing. hideNotify has
        // already paused a running game at that point.
        if (Display.getDisplay(GameMIDlet.midlet).getCurrent() != this)
        {
            return;
        }

        switch(screenState)
        {
            case 5:
                // Game tick: entities, then input, then the win or loss check, then a repaint.
                updateGame();
                repaintScreen();
                Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                break;
            case 13:
                repaintScreen();
                Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                break;

            case 16:
                // Menu music starts first, and playMenuMusic skips it if it is already playing, so
                // the music runs during the slow image loads.
                playMenuMusic();
                // Charge les 15 images du jeu
                loadImages(new byte[]{
                        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14
                });
                assetsLoaded = true;
                break;

            default:
                break;
        }

        // Recorded only after the work is done, so the 40 ms gap counts from the end of this pass.
        lastFrameTime = System.currentTimeMillis();

    }

    /**
     * Flags are true only while keyHeld. Soft keys are matched by raw code, the others by number
     * key or game action.
     */
    private void updateKeyFlags(int keyCode) {
        // Soft keys use raw codes; the other flags also accept the matching game action, so arrow
        // keys and number keys act the same.
        selectPressed = keyHeld && keyCode == -1;
        backPressed = keyHeld && keyCode == -4;
        centerPressed = keyHeld && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
        leftPressed = keyHeld && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
        rightPressed = keyHeld && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
        upPressed = keyHeld && (keyCode == KEY_NUM2 || lastGameAction == UP);
        downPressed = keyHeld && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
    }

    /**
     * keyCode 9999 and lastGameAction 9999 match no test in updateKeyFlags, so every flag becomes
     * false.
     */
    private void resetKeys() {
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clears the edge flags, repaints and queues run(). Handlers call it after changing the screen
     * so the same press is not handled twice.
     */
    private void requestRedraw() {
        resetKeys();
        repaintScreen();
        Display.getDisplay(GameMIDlet.midlet).callSerially(this);
    }

    /**
     * handleKeyInState runs first and may change screenState; onKeyAction then runs only when it
     * did not, so a press that left a screen is not handled again by the next one.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        keyHeld = true;
        // The two raw soft-key codes never go through getGameAction, so lastGameAction stays 9999
        // for them and they never count as a direction or fire.
        lastGameAction = 9999;

        switch(keyCode) {
            case -4:
            case -1:
                break;
            default:
                lastGameAction = this.getGameAction(keyCode);
        }

        // Menu screens are handled in handleKeyInState, and game screens in onKeyAction.
        int stateBefore = screenState;
        handleKeyInState(keyCode);
        if(screenState == stateBefore)
        {
            onKeyAction(keyCode);
        }

    }

    /**
     * Handles presses on game screens: the ready screen, play, level cleared, state 12, state 14
     * and game over.
     */
    private void onKeyAction(int keyCode)
    {
        updateKeyFlags(keyCode);
        switch(screenState)
        {
            // On the ready screen shown after startLevel, the center key starts play.
            case 13: {
                if(centerPressed)
                {
                    screenState = 5;
                    requestRedraw();
                }
                return;
            }
            case 5: {
                // handleInput moves the cursor by the bits set here. A diagonal key sets its two
                // directions and clears the two opposite ones.
                if(keyCode == KEY_NUM9)
                {
                    keyBits = keyBits | DOWN_PRESSED;
                    keyBits = keyBits | RIGHT_PRESSED;
                    keyBits = keyBits & ~(UP_PRESSED | LEFT_PRESSED);
                }
                else if(keyCode == KEY_NUM3)
                {
                    keyBits = keyBits | UP_PRESSED;
                    keyBits = keyBits | RIGHT_PRESSED;
                    keyBits = keyBits & ~(DOWN_PRESSED | LEFT_PRESSED);
                }
                else if(keyCode == KEY_NUM7)
                {
                    keyBits = keyBits | DOWN_PRESSED;
                    keyBits = keyBits | LEFT_PRESSED;
                    keyBits = keyBits & ~(UP_PRESSED | RIGHT_PRESSED);
                }
                else if(keyCode == KEY_NUM1)
                {
                    keyBits = keyBits | UP_PRESSED;
                    keyBits = keyBits | LEFT_PRESSED;
                    keyBits = keyBits & ~(RIGHT_PRESSED | DOWN_PRESSED);
                }
                else if(keyCode == KEY_NUM8 || lastGameAction == DOWN)
                {
                    keyBits = keyBits | DOWN_PRESSED;
                }
                else if(keyCode == KEY_NUM2 || lastGameAction == UP)
                {
                    keyBits = keyBits | UP_PRESSED;
                }
                else if(keyCode == KEY_NUM4 || lastGameAction == LEFT)
                {
                    keyBits = keyBits | LEFT_PRESSED;
                    keyBits = keyBits & ~RIGHT_PRESSED;
                }
                else if(keyCode == KEY_NUM6 || lastGameAction == RIGHT)
                {
                    keyBits = keyBits | RIGHT_PRESSED;
                    keyBits = keyBits & ~LEFT_PRESSED;
                }
                else if(keyCode == KEY_NUM5 || lastGameAction == FIRE)
                {
                    keyBits += FIRE_PRESSED;
                }
                // Either soft key pauses the game and opens the pause menu.
                if(selectPressed || backPressed)
                {
                    openPauseMenu();
                }
                return;
            }
            // On the level-cleared screen, the first confirm uncovers levelImage if one loaded,
            // and the next confirm moves on.
            case 6: {
                if(backPressed || centerPressed)
                {
                    if(!levelImageShown && levelImage != null)
                    {
                        levelImageShown = true;
                        repaintScreen();
                        Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                        return;
                    }
                    // When levelNumber reaches 8, the game goes to screen 14 with game music and
                    // the saved game is deleted, instead of starting another level.
                    if(levelNumber == 8)
                    {
                        screenState = 14;
                        deleteSaveRecord();
                        playGameMusic();
                    }
                    else
                    {
                        startLevel();
                    }
                    repaintScreen();
                    Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                }
                return;
            }
            // initLevel rebuilds the grid, sprites and entities before play resumes.
            case 12: {
                if(centerPressed)
                {
                    initLevel();
                    screenState = 5;
                    requestRedraw();
                }
                return;
            }
            // Screen 14 continues to a new level; levelNumber keeps counting up from its current
            // value.
            case 14: {
                if(backPressed || centerPressed)
                {
                    startLevel();
                    repaintScreen();
                    Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                }
                return;
            }
            // Game over: only the back soft key leaves it. Sprites are released first, because
            // menus do not use them.
            case 15:
            {
                if(backPressed)
                {
                    releaseSprites();
                    // A score equal to or above the lowest of the five stored scores opens name
                    // entry; otherwise the main menu opens.
                    if(qualifiesForHighScore(score))
                    {
                        screenState = 10;
                        repaintScreen();
                        Display.getDisplay(GameMIDlet.midlet).callSerially(this);
                        return;
                    }
                    openMenu();
                    // Puts the cursor on the first row the menu shows: 0 when a saved game exists,
                    // 1 when none does.
                    MainCanvas.menuSelection = MainCanvas.hasSave ? 0 : 1;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Handles release-driven screens: the first prompt, the loading screen and state 1.
     */
    private void onKeyReleaseState(int keyCode) {
        switch(screenState) {
            // On the first prompt, raw code -1 turns music and effects off and -4 turns them on.
            // Both choices are saved before moving to state 1.
            case 19: {
                if(keyCode == -1) {
                    MainCanvas.musicEnabled = false;
                    MainCanvas.sfxEnabled = false;
                    saveSettings();
                    screenState = 1;
                    requestRedraw();
                }
                else if(keyCode == -4) {
                    MainCanvas.musicEnabled = true;
                    MainCanvas.sfxEnabled = true;
                    saveSettings();
                    screenState = 1;
                    requestRedraw();
                }

                break;
            }
            // centerPressed still holds its value from the press, because keyReleased recomputes
            // the flags (all false once keyHeld is cleared) only after this call. The menu opens
            // only after run() has finished loading.
            case 16: {
                if(centerPressed && assetsLoaded)
                {
                    openMenu();
                    requestRedraw();
                }

                break;
            }
            // Any key release leaves state 1. It loads the picture for the loading screen, and
            // requestRedraw queues run(), which loads the game images in state 16.
            case 1: {
                backgroundImage = null;
                System.gc();
                backgroundImage = loadImageOrNull("/s.png");
                screenState = 16;
                requestRedraw();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Acts on the main-menu row; the indices follow the order of mainMenuItems built in the
     * constructor.
     */
    private void activateMenuItem()
    {
        // Row 0 loads the saved game. loadGame ends in startLevel, which sets the ready screen and
        // queues run().
        if (menuSelection == 0)
        {
            stopMusic();
            loadGame();
        }

        if (menuSelection == 1)
        {
            stopMusic();
            resetGame();
        }
        else if (menuSelection == 2)
        {
            selectedLevel = 0;
            levelImage = null;
            screenState = 20;
        }
        else if (menuSelection == 3)
        {
            // Row 3 opens the instructions. infoLines is dropped first and gc runs, so the old and
            // new text are not both held in memory.
            infoLines = null;
            System.gc();

            loadTextResource("/ins.d");
            int rowHeight = lineHeight + 1;
            // Screen height minus two rows (header and footer), divided by the row pitch, minus
            // one. Example with lineHeight 14 and rowHeight 15: (176 - 30) / 15 - 1 = 8 lines per
            // page.
            linesPerPage = (176 - 2 * rowHeight) / rowHeight - 1;
            infoLines = wrapText(textBuffer.toString(), 106);
            // Rounds the page count up: 17 lines at 8 per page gives 2 full pages plus 1 more, so
            // 3.
            pageCount = infoLines.size() / linesPerPage + (infoLines.size() % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            screenState = 11;
        }
        else if (menuSelection == 4)
        {
            screenState = 8;
        }
        else if (menuSelection == 5)
        {
            screenState = 9;
        }
        else if (menuSelection == 6)
        {
            // Sets state 0 before quitting, so handleKeyInState sees it and does not request a
            // redraw afterwards.
            screenState = 0;
            GameMIDlet.quit();
        }

    }

    /**
     * Acts on the pause-menu row; the rows follow pauseMenuItems.
     */
    private void activatePauseItem()
    {
        if(menuSelection == 0)
        {
            screenState = 5;
            repaintScreen();
            Display.getDisplay(GameMIDlet.midlet).callSerially(this);
        }
        // Row 1 restarts from the first level with fresh score and shots. initGameState ends in
        // startLevel, which sets the ready screen.
        if(menuSelection == 1)
        {
            releaseSprites();
            levelNumber = 0;
            initGameState();
            repaintScreen();
            Display.getDisplay(GameMIDlet.midlet).callSerially(this);
        }

        // Row 2 opens the options over the paused game, as screen 18.
        if(menuSelection == 2) {
            screenState = 18;
            repaintScreen();
            Display.getDisplay(GameMIDlet.midlet).callSerially(this);
        }

        // Row 3 saves before releasing sprites. The saved state is in the static arrays, so the
        // sprites are not needed for it.
        if(menuSelection == 3) {
            saveGame();
            releaseSprites();
            stopMusic();
            openMenu();
            MainCanvas.menuSelection = MainCanvas.hasSave ? 0 : 1;
        }

    }

    /**
     * Handles presses on menu-like screens. It may change screenState, and keyPressed then skips
     * onKeyAction.
     */
    private void handleKeyInState(int keyCode) {
        updateKeyFlags(keyCode);
        switch(screenState) {
            case 17: {
                if(upPressed)
                {
                    if(menuSelection > 0)
                    {
                        --menuSelection;
                    }
                    else
                    {
                        // Up from the first row wraps to the last pause-menu row.
                        menuSelection = pauseMenuItems.size() - 1;
                    }

                    requestRedraw();
                }

                if(downPressed)
                {
                    if(menuSelection < pauseMenuItems.size() - 1)
                    {
                        ++menuSelection;
                    }
                    else {
                        menuSelection = 0;
                    }

                    requestRedraw();
                }

                if(centerPressed)
                {
                    activatePauseItem();
                    requestRedraw();
                    return;
                }

                break;
            }
            case 3: {
                if(upPressed)
                {
                    // The lowest row depends on hasSave, because row 0 is hidden when no saved
                    // game exists.
                    if(menuSelection > (hasSave ? 0 : 1))
                    {
                        --menuSelection;
                    }
                    else {
                        menuSelection = mainMenuItems.size() - 1;
                    }
                    requestRedraw();
                    return;
                }

                if(downPressed)
                {
                    // Down from the last row wraps to row 0 with a saved game, or to row 1 without
                    // one.
                    menuSelection = menuSelection < mainMenuItems.size() - 1 ? menuSelection + 1 : (hasSave ? 0 : 1);
                    requestRedraw();
                    return;
                }

                if(centerPressed)
                {
                    activateMenuItem();
                    // Quitting leaves state 0, and no redraw is requested then.
                    if(screenState != 0)
                    {
                        requestRedraw();
                        return;
                    }
                }

                break;
            }
            // Options, from the main menu (8) or the pause menu (18). Up and down cycle rows 0..4;
            // left, right and center change the row's setting; select restores the stored
            // settings; back saves them.
            case 18:
            case 8: {
                if(upPressed)
                {
                    if(optionSelection > 0)
                    {
                        --optionSelection;
                    }
                    else
                    {
                        optionSelection = 4;
                    }
                    requestRedraw();
                }

                if(downPressed)
                {
                    if(optionSelection < 4)
                    {
                        ++optionSelection;
                    }
                    else
                    {
                        optionSelection = 0;
                    }
                    requestRedraw();
                }

                if(rightPressed)
                {
                    if(optionSelection == 1) {
                        MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                        if(!MainCanvas.musicEnabled) {
                            stopMusic();
                        }
                        else if(screenState == 8) {
                            playMenuMusic();
                        }
                    }

                    if(optionSelection == 2) {
                        // Volume goes up in steps of 5 and stops at 100. Example: 95 becomes 100,
                        // and 100 stays 100.
                        if(musicVolume < 100) {
                            musicVolume = (byte)(musicVolume + 5);
                        }
                        setMusicVolume(MainCanvas.musicVolume);
                    }

                    if(optionSelection == 3) {
                        MainCanvas.sfxEnabled = !MainCanvas.sfxEnabled;
                        // resetAudio stops the music and plays effect 0 at the current effect
                        // volume as a sample.
                        resetAudio();
                    }

                    if(optionSelection == 4) {
                        if(sfxVolume < 100) {
                            sfxVolume = (byte)(MainCanvas.sfxVolume + 5);
                        }
                        resetAudio();
                    }

                    if(optionSelection == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            MainCanvas.vibrate(200);
                        }
                    }

                    requestRedraw();
                }

                if(leftPressed) {
                    if(optionSelection == 1) {
                        MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                        if(!MainCanvas.musicEnabled) {
                            stopMusic();
                        }
                        else if(screenState == 8) {
                            playMenuMusic();
                        }
                    }

                    if(optionSelection == 2) {
                        if(musicVolume > 0) {
                            musicVolume = (byte)(musicVolume - 5);
                        }
                        setMusicVolume(musicVolume);
                    }

                    if(optionSelection == 3) {
                        MainCanvas.sfxEnabled = !MainCanvas.sfxEnabled;
                    }

                    if(optionSelection == 4) {
                        if(sfxVolume > 0) {
                            sfxVolume = (byte)(sfxVolume - 5);
                        }

                        resetAudio();
                    }

                    if(optionSelection == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }

                    requestRedraw();

                }

                if(centerPressed) {
                    if(optionSelection == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            MainCanvas.vibrate(200);
                        }
                    }

                    if(optionSelection == 1) {
                        MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                        if(!MainCanvas.musicEnabled) {
                            stopMusic();
                        }
                        else if(screenState == 8) {
                            playMenuMusic();
                        }
                    }

                    if(optionSelection == 3) {
                        MainCanvas.sfxEnabled = !MainCanvas.sfxEnabled;
                    }

                    requestRedraw();
                }

                // Select discards the changes: stopMusic runs before loadSettings rereads store
                // "A", and openMenu restarts menu music if the restored setting allows it.
                if(selectPressed) {
                    // Annule les changements en relisant les réglages enregistrés
                    stopMusic();
                    loadSettings();
                    if(screenState == 8)
                    {
                        MainCanvas.menuSelection = 4;
                        openMenu();
                    }

                    if(screenState == 18)
                    {
                        openPauseMenu();
                    }
                    requestRedraw();
                }
                // Back writes the current settings to store "A" and returns to the screen the
                // options came from.
                if(backPressed) {
                    saveSettings();
                    if(screenState == 8) {
                        MainCanvas.menuSelection = 4;
                        openMenu();
                    }
                    if(screenState == 18) {
                        openPauseMenu();
                    }
                    return;
                }

                break;
            }
            // Score table. Center or select returns to the menu with the scores row selected.
            case 9:
            {
                if(centerPressed || selectPressed)
                {
                    MainCanvas.menuSelection = 5;
                    openMenu();
                    requestRedraw();
                }
                if(backPressed)
                {
                    // Back on the score list sends every entry over HTTP, on a thread of its own,
                    // and reports the result in an Alert.
                    new Thread() {
                        public void run() {
                            showHighScoreAlert();
                        }
                    }.start();
                    requestRedraw();
                    return;
                }

                break;
            }
            // Name entry: left and right move between the six positions; up and down step the
            // character at the cursor.
            case 10:
            {
                if(leftPressed)
                {
                    if(nameCursor > 0)
                    {
                        --nameCursor;
                    }
                    else
                    {
                        nameCursor = 5;
                    }
                    requestRedraw();
                }

                if(rightPressed) {
                    if(nameCursor < 5)
                    {
                        ++nameCursor;
                    }
                    else
                    {
                        nameCursor = 0;
                    }
                    requestRedraw();
                }

                if(upPressed)
                {
                    // Up steps backwards: 'b' to 'a', 'a' to a space, space to '9', down through
                    // the digits, and '0' wraps to 'z'.
                    if(nameChars[nameCursor] >= 'a' && nameChars[nameCursor] <= 'z')
                    {
                        if(nameChars[nameCursor] > 'a')
                        {
                            nameChars[nameCursor] = (char)(nameChars[nameCursor] - 1);
                        }
                        else
                        {
                            nameChars[nameCursor] = ' ';
                        }
                    }
                    else if(nameChars[nameCursor] == ' ')
                    {
                        nameChars[nameCursor] = '9';
                    }
                    else if(nameChars[nameCursor] > '0')
                    {
                        nameChars[nameCursor] = (char)(nameChars[nameCursor] - 1);
                    }
                    else
                    {
                        nameChars[nameCursor] = 'z';
                    }
                    requestRedraw();
                }

                // Down steps forwards: 'z' to '0', '9' to a space, and a space to 'a', the reverse
                // of the up cycle.
                if(downPressed)
                {
                    if(nameChars[nameCursor] >= 'a' && nameChars[nameCursor] <= 'z')
                    {

                        if(nameChars[nameCursor] < 'z')
                        {
                            nameChars[nameCursor] = (char)(nameChars[nameCursor] + 1);
                        }
                        else
                        {
                            nameChars[nameCursor] = '0';
                        }

                    }
                    else if(nameChars[nameCursor] < '9' && nameChars[nameCursor] != ' ')
                    {
                        nameChars[nameCursor] = (char)(nameChars[nameCursor] + 1);
                    }
                    else if(nameChars[nameCursor] == ' ')
                    {
                        nameChars[nameCursor] = 'a';
                    }
                    else
                    {
                        nameChars[nameCursor] = ' ';
                    }
                    requestRedraw();
                }

                // Confirming joins the six characters into playerName, adds the lowercased name
                // with the score, sorts the table (which drops the sixth entry), stores it, and
                // shows the table.
                if(centerPressed || backPressed)
                {
                    playerName = "";
                    textBuffer.setLength(0);

                    for(int charIndex = 0; charIndex < 6; ++charIndex) {
                        textBuffer.append(nameChars[charIndex]);
                    }

                    playerName = textBuffer.toString();
                    addHighScore(playerName.toLowerCase(), score);
                    sortHighScores(highScoreValues, highScoreNames);
                    saveHighScores();
                    screenState = 9;
                    requestRedraw();
                }

                // Select shows the table without adding the score.
                if(selectPressed) {
                    screenState = 9;
                    requestRedraw();
                }

                break;
            }
            // Instruction pages: up and down stop at the first and last page; center or select
            // returns to the menu on the instructions row.
            case 11:
            {
                if(downPressed)
                {
                    if(pageIndex < pageCount - 1)
                    {
                        ++pageIndex;
                        requestRedraw();
                        return;
                    }
                }
                else if(upPressed)
                {
                    if(pageIndex > 0)
                    {
                        --pageIndex;
                        requestRedraw();
                        return;
                    }
                }
                else if(centerPressed || selectPressed)
                {
                    MainCanvas.menuSelection = 3;
                    openMenu();
                    requestRedraw();
                    return;
                }
                break;
            }
            // Level select walks 0..unlockedLevels-1. Clearing levelImage makes drawLevelSelect
            // load the picture for the new index.
            case 20:
            {
                if(leftPressed)
                {
                    if(selectedLevel > 0)
                    {
                        --selectedLevel;
                        levelImage = null;
                        requestRedraw();
                        return;
                    }
                }
                else if(rightPressed)
                {
                    if(selectedLevel < unlockedLevels - 1)
                    {
                        ++selectedLevel;
                        levelImage = null;
                        requestRedraw();
                        return;
                    }
                }
                else if(centerPressed || selectPressed) {
                    menuSelection = 2;
                    openMenu();
                    requestRedraw();
                    return;
                }
                break;
            }
            default:
                break;

        }

    }

    /**
     * Clears the keyBits of the released key, so a key held across ticks keeps setting no bit
     * after its release.
     */
    public final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        switch(keyCode) {
            case -1:
            case -4:
                break;
            default:
                lastGameAction = this.getGameAction(keyCode);
                break;
        }

        // A diagonal key clears both of the directions it set on press.
        if(keyCode == KEY_NUM9)
        {
            keyBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        }
        else if(keyCode == KEY_NUM3)
        {
            keyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
        }
        else if(keyCode == KEY_NUM7)
        {
            keyBits &= ~(DOWN_PRESSED | LEFT_PRESSED);
        }
        else if(keyCode == KEY_NUM1)
        {
            keyBits &= ~(UP_PRESSED | LEFT_PRESSED);
        }
        else if(keyCode == KEY_NUM8 || lastGameAction == DOWN)
        {
            keyBits &= ~DOWN_PRESSED;
        }
        else if(keyCode == KEY_NUM2 || lastGameAction == UP)
        {
            keyBits &= ~UP_PRESSED;
        }
        else if(keyCode == KEY_NUM4 || lastGameAction == LEFT)
        {
            keyBits &= ~LEFT_PRESSED;
        }
        else if(keyCode == KEY_NUM6 || lastGameAction == RIGHT)
        {
            keyBits &= ~RIGHT_PRESSED;
        }
        else if(keyCode == KEY_NUM5 || lastGameAction == FIRE)
        {
            keyBits &= ~FIRE_PRESSED;
        }

        // keyHeld is cleared before the release handlers run, but the flags are recomputed only
        // after them, so those handlers still see the flags from the press.
        keyHeld = false;
        onKeyReleaseState(keyCode);
        // With keyHeld now false, every edge flag becomes false.
        updateKeyState(keyCode);
    }

    private void updateKeyState(int keyCode)
    {
        updateKeyFlags(keyCode);
    }

    /**
     * Only asks for a paint; callers that need the paint at once also call serviceRepaints.
     */
    private void repaintScreen()
    {
        this.repaint();
    }

    /**
     * Start screens are painted last, over anything the other painters drew.
     */
    private void paintSplash(Graphics g) {
        switch(screenState) {
            case 1: {
                g.setColor(0x641965);
                // Every painter assumes this fixed 132x176 screen, not the canvas's reported size.
                g.fillRect(0, 0, 132, 176);
                if(backgroundImage != null)
                {
                    // The image is centred on the screen middle (66, 88).
                    g.drawImage(backgroundImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 16: {
                g.setColor(0x630031);
                g.fillRect(0, 0, 132, 176);
                if(backgroundImage != null)
                {
                    g.drawImage(backgroundImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            // First prompt: text "30" centred, with text "32" at the bottom left and "31" at the
            // bottom right.
            case 19:
            {
                g.setColor(0x641965);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0xFFFFFF);
                drawCenteredText(this.lookupText("30"), (176 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupText("32"));
                drawLeftText(textBuffer.toString(), 176 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupText("31"));
                drawRightText(textBuffer.toString(), 176 - lineHeight - 1, g);
                break;
            }
            default:
                break;
        }
    }

    // Cherche le texte localisé associé à une clé dans /s.b.
    private String lookupText(String id)
    {
        // Reads resource "/s.b" on each call: an int count, then that many UTF key and text pairs,
        // scanned in order. It returns the trimmed text for the first matching key. A missing key
        // or a read failure gives null.
        InputStream stream = null;
        try {
            stream = this.getClass().getResourceAsStream("/s.b");

            DataInputStream dstream = new DataInputStream(stream);
            for(int count = dstream.readInt(); count > 0; --count)
            {
                String key = dstream.readUTF();
                String text = dstream.readUTF();
                if(key.equals(id))
                {
                    // The stream is closed by the finally block on this early return too.
                    return text.trim();
                }
            }

            return null;

        }
        catch(Throwable e)
        {
            return null;
        }
        finally
        {
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(Throwable e)
                {
                }
        }

    }

    /**
     * Menu screens. States 17 and 18 draw no background, so the game field painted by paintScreen
     * stays visible around the box.
     */
    private void paintState(Graphics g)
    {

        switch(screenState) {
            case 3: {
                paintBackground(g);
                drawMainMenu(g);
                return;
            }

            case 17: {
                drawPauseMenu(g);
                return;
            }

            case 8: {
                paintBackground(g);
                drawOptionsMenu(g);
                return;
            }

            case 18: {
                drawOptionsMenu(g);
                return;
            }

            case 11: {
                paintBackground(g);
                drawInfoPage(g);
                return;
            }

            case 9: {
                paintBackground(g);
                drawScoreList(g);
                return;
            }

            case 10: {
                paintBackground(g);
                drawNameEntry(g);
                return;
            }

            case 20: {
                drawLevelSelect(g);
                return;
            }

            default:
                break;
        }

    }

    /**
     * Draws a 54 px soft-key label box at the left edge, or at x 78 so it ends at the right edge.
     * The clip is left on the box, so drawCenteredText centres within it.
     */
    private void drawBottomBar(Graphics g, String label, boolean isLeft)
    {
        int barHeight = lineHeight + 2;
        // 78 is 132 - 54, so the right box ends exactly at the screen edge.
        int barX = isLeft ? 0 : 78;
        g.setClip(0, 0, 132, 176);
        g.setColor(0xB21BB2);
        g.fillRect(barX, 176 - barHeight, 54, barHeight);
        g.setClip(barX, 176 - barHeight, 54, barHeight);
        g.setColor(0xFFFFFF);
        drawCenteredText(label.toLowerCase(), 176 - barHeight + 1, g);
        g.setColor(0);
        g.drawRect(barX, 176 - barHeight, 53, barHeight - 1);
    }

    /**
     * Left soft-key label, text "17", shared by most menu screens.
     */
    private void drawFooter(Graphics g)
    {
        drawBottomBar(g, lookupText("17"), true);
    }

    /**
     * Full-width band with a message centred on the screen's vertical middle, drawn over whatever
     * is already on screen.
     */
    private void drawMessageBar(Graphics g, String message)
    {
        g.setClip(0, 0, 132, 176);
        g.setColor(0xB21BB2);
        g.fillRect(0, (176 - lineHeight) / 2 - 1, 132, lineHeight + 2);
        g.setColor(0xFFFFFF);
        drawCenteredText(message.toLowerCase(), (176 - lineHeight) / 2, g);
        g.setColor(0);
        g.drawRect(0, (176 - lineHeight) / 2 - 1, 131, lineHeight + 2);
    }

    /**
     * Besides clearing the screen, sets the 16 px margins that the menu-drawing methods read.
     * States 17 and 18 keep whatever margin was set last.
     */
    private void paintBackground(Graphics g)
    {

        leftMargin = 16;
        marginTotal = leftMargin * 2;
        g.setClip(0, 0, 132, 176);
        g.setColor(0x641965);
        g.fillRect(0, 0, 132, 176);
        if(backgroundImage != null)
        {
            g.drawImage(backgroundImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Writes ":" + TITLE followed by 48 colons. The clip set to widthLimit cuts off the excess, so
     * the colons fill the header row for any title length.
     */
    private void drawHeader(Graphics g, String title, int y, int xPos, int widthLimit) {
        g.setClip(xPos, 0, widthLimit, 176);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(title.toUpperCase());
        for(int index = 0; index < 48; ++index) {
            textBuffer.append(":");
        }

        g.setColor(0xFA6EE5);
        drawLeftText(textBuffer.toString(), y + 1, g);
    }

    /**
     * Header across the margined menu width at height y.
     */
    private void drawSectionTitle(Graphics g, String title, int y)
    {
        drawHeader(g, title, y, leftMargin, 132 - marginTotal);
    }

    /**
     * Every row is filled; the selected row differs only in fill colour, and both get the same
     * outline.
     */
    private void drawMenuItem(Graphics g, String text, int y, boolean isSelected) {

        if(isSelected)
        {
            g.setColor(0xB21BB2);
            g.fillRect(leftMargin, y - 1, 132 - marginTotal, lineHeight + 1);
            g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(0xFA6EE5);
            g.fillRect(leftMargin, y - 1, 132 - marginTotal, lineHeight + 1);
            g.setColor(0xFFFFFF);
        }

        drawCenteredText(text.toLowerCase(), y, g);
        g.setColor(0x641965);
        g.drawRect(leftMargin, y - 1, 132 - marginTotal, lineHeight + 1);
    }

    /**
     * Label on the left and value on the right of one menu row, both lowercased. When highlighted,
     * the row is filled first.
     */
    private void drawPairRow(Graphics g, String label, String value, int y, boolean highlighted)
    {
        g.setClip(leftMargin, 0, 132 - marginTotal, 176);
        g.setColor(0xFFFFFF);
        if(highlighted)
        {
            g.setColor(0xB21BB2);
            g.fillRect(leftMargin, y - 1, 132 - marginTotal, lineHeight + 1);
            g.setColor(0xFFFFFF);
        }

        drawLeftText(label.toLowerCase(), y, g);
        g.setClip(leftMargin, 0, 132 - marginTotal, 176);
        drawRightText(value.toLowerCase(), y, g);

        g.setColor(0x641965);
        g.drawRect(leftMargin, y - 1, 132 - marginTotal, lineHeight + 1);
        g.setColor(0xFFFFFF);
    }

    /**
     * Centres the main menu vertically. Its height is one row per shown item plus the header row.
     */
    private void drawMainMenu(Graphics g)
    {
        int totalRows = mainMenuItems.size();
        int rowH = lineHeight + 1;
        // Adds the header row and takes one row off when no save exists. Example with 7 items,
        // rowH 15 and no save: 7*15 + 15 - 15 = 105, so menuY = (176 - 105) / 2 = 35.
        int menuHeight = totalRows * rowH + rowH - (hasSave ? 0 : rowH);
        int menuY = (176 - menuHeight) / 2;

        g.setColor(0);
        // The black rectangle is 4 px larger than the pink box drawn over it, which leaves a 4 px
        // shadow at the right and bottom.
        g.fillRect(leftMargin, menuY, 132 - marginTotal + 4, menuHeight + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(leftMargin, menuY, 132 - marginTotal, menuHeight);
        g.setColor(0x641965);
        g.fillRect(leftMargin, menuY, 132 - marginTotal, rowH);
        drawSectionTitle(g, lookupText("0"), menuY);
        int drawY = menuY + rowH;
        g.setClip(0, 0, 132, 176);
        for(int row = 0; row < totalRows; ++row)
        {
            // drawY advances only for rows that are drawn, so hiding row 0 leaves no gap.
            if(row >= (hasSave ? 0 : 1))
            {
                drawMenuItem(g, mainMenuItems.elementAt(row).toString(), drawY + 1, row == menuSelection);
                drawY += rowH;
            }
        }

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(leftMargin, menuY, 132 - marginTotal + 4, menuHeight + 4);
    }

    /**
     * Score table box: a header row plus one row per entry, with each name on the left and its
     * score on the right.
     */
    private void drawScoreList(Graphics g)
    {
        int totalRows = highScoreNames.size() + 1;
        int rowH = lineHeight + 1;
        // Centres the box together with one extra row's height.
        int innerY = (176 - rowH - totalRows * rowH) / 2;
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(leftMargin, innerY, 132 - marginTotal + 4, totalRows * rowH + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(leftMargin, innerY, 132 - marginTotal, totalRows * rowH);
        g.setColor(0x641965);
        g.fillRect(leftMargin, innerY, 132 - marginTotal, rowH);
        drawSectionTitle(g, lookupText("7"), innerY);
        int drawY = innerY + rowH;
        for(int row = 0; row < totalRows - 1; ++row) {
            drawPairRow(g, highScoreName(row), String.valueOf(highScoreValue(row)), drawY + 1, false);
            drawY += rowH;
        }

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(leftMargin, innerY, 132 - marginTotal + 4, totalRows * rowH + 4);
        // During submission the message band replaces the soft-key labels.
        if(submitting) {
            drawMessageBar(g, lookupText("22"));
            return;
        }
        drawFooter(g);
        drawBottomBar(g, lookupText("21"), false);
    }

    /**
     * Shows the picture of the selected unlocked level with a "n/m" counter. With nothing unlocked
     * it shows message "24" instead.
     */
    private void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0xFA6EE5);
        g.fillRect(0, 0, 132, 176);
        if(unlockedLevels > 0) {
            // Loads "/b<index>.png" only when levelImage was cleared, so moving left or right
            // reloads it and redraws do not.
            if(levelImage == null) {

                try {
                    levelImage = Image.createImage(new StringBuffer().append("/b").append(selectedLevel).append(".png").toString());
                }
                catch(Exception e) {
                }

            }

            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            // Shown one-based: index 0 of 3 unlocked reads "1/3".
            textBuffer.append(selectedLevel + 1);
            textBuffer.append("/");
            textBuffer.append(unlockedLevels);
            g.setColor(0x555555);
            g.fillRect(0, 176 - lineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, lineHeight + 2);
            g.setColor(0xFFFFFF);
            drawBottomBar(g, textBuffer.toString(), false);
        }
        else {
            drawMessageBar(g, lookupText("24"));
        }

        drawFooter(g);
    }

    /**
     * Draws one page of the instruction lines in a fixed 112 px box at (10, 5), sized for a full
     * page or shorter on the last page.
     */
    private void drawInfoPage(Graphics g)
    {
        // Display the Instructions Screen using a Vector of String
        int startIndex = pageIndex * linesPerPage;
        int totalLines = infoLines.size();
        int rowH = lineHeight + 1;
        int boxHeight = (linesPerPage + 1) * rowH + 2;
        // On a short last page the box fits the remaining lines plus the header. Example: 17
        // lines, 8 per page, page 2 starts at 16, so (1 + 1) * rowH.
        if(totalLines - startIndex < linesPerPage)
        {
            boxHeight = (totalLines - startIndex + 1) * rowH;
        }
        int boxX = 10;
        int boxY = 5;
        int boxWidth = 112;
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth + 4, boxHeight + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0x641965);
        g.fillRect(boxX, boxY, boxWidth, rowH);
        drawHeader(g, lookupText("5"), boxY, boxX, boxWidth);
        int lineY = rowH;
        g.setClip(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        // Stops at the page end or at the end of the text, whichever comes first.
        for(int lineIdx = startIndex; lineIdx < totalLines && lineIdx < startIndex + linesPerPage; ++lineIdx) {
            g.drawString((String)infoLines.elementAt(lineIdx), boxX + 3, boxY + lineY + (lineIdx - startIndex) * rowH, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth + 4, boxHeight + 4);
        drawFooter(g);
        // The page counter box shows only when there is more than one page.
        if(pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawBottomBar(g, textBuffer.toString(), false);
        }

    }

    /**
     * Options box: a header plus five setting rows, centred vertically, with the current row
     * highlighted.
     */
    private void drawOptionsMenu(Graphics g) {

        int entryHeight = lineHeight + 1;
        drawFooter(g);
        drawBottomBar(g, lookupText("16"), false);
        g.setClip(leftMargin, 0, 132 - leftMargin, 176);
        int boxWidth = 132 - marginTotal;
        // Six rows: one header and five settings.
        int boxHeight = 6 * entryHeight;
        int boxX = leftMargin;
        int boxY = (176 - boxHeight) / 2;

        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth + 4, boxHeight + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0x641965);
        g.fillRect(boxX, boxY, boxWidth, entryHeight);
        drawSectionTitle(g, lookupText("4"), boxY);
        int rowY = boxY + entryHeight;
        // Each row is highlighted when its y lies in cursorTop..cursorTop+entryHeight. Row k has y
        // = rowY0 + k*h, so only k == optionSelection falls in range: it sits 1 px below
        // cursorTop, while its neighbours are h off.
        int cursorTop = rowY + optionSelection * entryHeight - 1;
        g.setColor(0xFFFFFF);
        drawPairRow(g, lookupText("11"), vibrationEnabled ? lookupText("18") : lookupText("19"), rowY, rowY >= cursorTop && rowY <= cursorTop + entryHeight);
        rowY += entryHeight;
        drawPairRow(g, lookupText("12"), musicEnabled ? lookupText("18") : lookupText("19"), rowY, rowY >= cursorTop && rowY <= cursorTop + entryHeight);
        rowY += entryHeight;
        drawPairRow(g, lookupText("13"), musicVolume + "%", rowY, rowY >= cursorTop && rowY <= cursorTop + entryHeight);
        rowY += entryHeight;
        drawPairRow(g, lookupText("14"), sfxEnabled ? lookupText("18") : lookupText("19"), rowY, rowY >= cursorTop && rowY <= cursorTop + entryHeight);
        rowY += entryHeight;
        drawPairRow(g, lookupText("15"), sfxVolume + "%", rowY, rowY >= cursorTop && rowY <= cursorTop + entryHeight);
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth + 4, boxHeight + 4);
    }

    /**
     * Pause box with a header and one row per pauseMenuItems entry, centred vertically.
     */
    private void drawPauseMenu(Graphics g)
    {

        int totalRows = pauseMenuItems.size() + 1;
        int rowH = lineHeight + 1;
        int boxY = (176 - totalRows * rowH) / 2;
        int boxX = leftMargin;
        int boxWidth = 132 - marginTotal;
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth + 4, totalRows * rowH + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(boxX, boxY, boxWidth, totalRows * rowH);
        g.setColor(0x641965);
        g.fillRect(boxX, boxY, boxWidth, rowH);
        drawSectionTitle(g, lookupText("1"), boxY);
        int rowY = boxY + rowH;
        int row = 0;
        while(row < totalRows - 1) {
            drawMenuItem(g, pauseMenuItems.elementAt(row).toString(), rowY, row == menuSelection);
            rowY += rowH;
            ++row;
        }

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth + 4, totalRows * rowH + 4);
    }

    /**
     * Six large-font character cells centred in a box, with the cursor cell filled. Characters are
     * stored lowercase and shown uppercase.
     */
    private void drawNameEntry(Graphics g) {
        paintBackground(g);
        drawFooter(g);
        textBuffer.setLength(0);
        textBuffer.append(lookupText("16"));
        drawBottomBar(g, textBuffer.toString(), false);
        int textHeight = lineHeight;
        Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int charHeight = bigFont.getHeight();
        // Every cell gets the width of "A" plus 4 px, so the row stays the same width whatever the
        // letters are.
        int charWidth = bigFont.stringWidth("A") + 4;
        int rowWidth = 0;
        for(int index = 0; index < 6; ++index) {
            rowWidth += charWidth;
        }

        g.setClip(0, 0, 132, 176);
        int innerHeight = textHeight + charHeight + 4;
        int innerY = (176 - innerHeight) / 2;
        // Uses the full 132 px clip width set just above to centre the six cells.
        int drawStartX = (g.getClipWidth() - rowWidth) / 2;
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(leftMargin, innerY, 132 - marginTotal + 4, innerHeight + 4);
        g.setColor(0xFA6EE5);
        g.fillRect(leftMargin, innerY, 132 - marginTotal, innerHeight);
        g.setColor(0x641965);
        g.fillRect(leftMargin, innerY, 132 - marginTotal, textHeight + 1);
        drawSectionTitle(g, lookupText("20"), innerY);
        int charY = innerY + (textHeight + 2);
        g.setFont(bigFont);
        for(int charIndex = 0; charIndex < 6; ++charIndex) {
            g.setClip(0, 0, 132, 176);
            if(charIndex == nameCursor) {
                g.setColor(0xB21BB2);
                g.fillRect(drawStartX + charIndex * charWidth - 2, charY, charWidth + 1, charHeight);
            }

            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(nameChars[charIndex]).toUpperCase(), drawStartX + charIndex * charWidth, charY, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the small font that the other painters expect.
        g.setFont(font);
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.drawRect(leftMargin, innerY, 132 - marginTotal + 4, innerHeight + 4);
    }

    /**
     * Game screens. Playing, pause and in-game options all show the field; the others add a
     * message over it.
     */
    private void paintScreen(Graphics g) {
        switch(screenState) {
            case 5: case 17: case 18: {
                drawGameField(g);
                return;
            }
            case 13: {
                drawGameField(g);
                drawMessageBar(g, lookupText("25"));
                return;
            }
            case 6: {
                drawGameField(g);
                drawLevelCleared(g);
                return;
            }
            // Screen 14 shows only levelImage and a message, not the field.
            case 14: {
                drawStatusScreen(g);
                break;
            }
            case 15: {
                drawGameField(g);
                drawMessageScreen(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the HUD (shots, level and score), the grid with cell and cursor sprites, the moving
     * entities and the combo banner. It also advances the cursor animation and banner timer, so
     * these move once per paint.
     */
    private void drawGameField(Graphics g) {

        g.setClip(0, 0, 132, 176);
        int hudTextY = (hudHeight - digitHeight) / 2;
        // The HUD band is filled and drawn only when needsRedraw is set; otherwise this paint does
        // not touch it.
        if(needsRedraw) {
            g.setClip(0, 0, 132, hudHeight);
            g.setColor(0xFFACFF);
            g.fillRect(0, 0, 132, hudHeight);
            g.setColor(0x9F0E9F);
            g.fillRect(0, 0, 132, 1);
            g.fillRect(0, hudHeight - 1, 132, 1);
            g.setColor(0xFEE4FE);
            g.fillRect(0, 1, 132, 1);
            // Shot icon centred at x = iconWidth, with its count starting at 2 * iconWidth.
            g.drawImage(images[9], iconWidth, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            int shotsX = 2 * iconWidth;
            textBuffer.setLength(0);
            textBuffer.append(shotsLeft);
            drawDigits(textBuffer.toString(), shotsX, hudTextY, g);
            g.setClip(0, 0, 132, 176);
            // Level icon at 6 * iconWidth, with the one-based level number at 7 * iconWidth.
            int levelIconX = 6 * iconWidth;
            g.drawImage(images[10], levelIconX, hudHeight / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
            int levelX = 7 * iconWidth;
            textBuffer.setLength(0);
            textBuffer.append(levelNumber + 1);
            drawDigits(textBuffer.toString(), levelX, hudTextY, g);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Right-aligns the score and leaves one digit's width of margin. Example with score
            // 1230 and digitWidth 6: x = 132 - 5 * 6 = 102.
            int scoreX = 132 - (textBuffer.length() + 1) * digitWidth;
            drawDigits(textBuffer.toString(), scoreX, hudTextY, g);
            needsRedraw = false;
        }
        // The play area below the HUD is cleared on every paint.
        g.setClip(0, hudHeight, 132, 176);
        g.setColor(0xE063E0);
        g.fillRect(0, hudHeight, 132, 176);
        // Rendu de la grille 6x6 + contour blanc
        g.setColor(0xFFFFFF);
        // Seven lines make the six rows and six columns.
        for(int line = 0; line <= 6; ++line)
        {
            g.drawLine(gridX, gridY + line * cellSize, gridX + gridSize, gridY + line * cellSize);
        }

        for(int line = 0; line <= 6; ++line)
        {
            g.drawLine(gridX + line * cellSize, gridY, gridX + line * cellSize, gridY + gridSize);
        }

        for(int row = 0; row < 6; ++row)
        {
            for(int col = 0; col < 6; ++col)
            {
                int cellIndex = row * 6 + col;
                int cellX = gridX + col * cellSize;
                int cellY = gridY + row * cellSize;
                if(cellIndex == cursorCell)
                {
                    g.setColor(0xB21BB2);
                    g.fillRect(cellX + 1, cellY + 1, cellSize - 1, cellSize - 1);
                }
                // Cell values 1..4 pick sprites[1..4]. A cell never holds more than 4, because
                // every path that pushes it past 4 resets it to 0.
                if(gridCells[cellIndex] != 0)
                {
                    Sprite cellSprite = sprites[gridCells[cellIndex]];
                    cellSprite.setPosition(cellX + (cellSize - cellSprite.getWidth()) / 2, cellY + (cellSize - cellSprite.getHeight()) / 2);
                    cellSprite.paint(g);
                    if(cellIndex == cursorCell && gridCells[cellIndex] > 0)
                    {
                        Sprite cursorSprite = sprites[8];
                        cursorSprite.setPosition(cellX + (cellSize - cursorSprite.getWidth()) / 2, cellY + (cellSize - cursorSprite.getHeight()) / 2);
                        cursorSprite.paint(g);
                        // Frames follow animFrame / 2 for animFrame 0..5, so 0,0,1,1,2,2, then
                        // frame 0 until animDelay. The frame is set after painting, so it shows on
                        // the next paint.
                        cursorSprite.setFrame(animFrame <= 5 ? animFrame / 2 : 0);
                        if(animFrame < animDelay)
                        {
                            ++animFrame;
                        }
                        else {
                            animFrame = 0;
                            animDelay = 20 + randomInt(30);
                        }
                    }
                }
            }
        }
        // Rendu des spermatozoïdes
        for(int slot = 0; slot < 40; ++slot)
        {
            // Skips free slots.
            if(entityX[slot] == -1979)
            {
                continue;
            }

            Sprite sp = sprites[7];
            // Direction 4 marks an explosion: sprites[5] for its first tick, sprites[6] for its
            // second. Moving entities use a frame of sprites[7] per direction 0..3.
            if(entityDir[slot] == 4) {

                if(entityState[slot] == 0)
                {
                    sp = sprites[5];
                }
                else
                {
                    sp = sprites[6];
                }
            }
            else
            {
                sp.setFrame(entityDir[slot]);
            }

            int halfWidth = sp.getWidth() / 2;
            int halfHeight = sp.getHeight() / 2;
            // Entity coordinates are centres, so the sprite is shifted back by half its size.
            sp.setPosition(entityX[slot] - halfWidth, entityY[slot] - halfHeight);
            sp.paint(g);
        }

        if(bannerKind != 0) {

            // With bannerFrame 0 or 1 nothing is drawn and bannerTimer is not counted down this
            // paint.
            if(bannerFrame - 1 <= 0) {
                return;
            }

            // Slides in from the left by 15 px per paint and snaps to the centre at 66: 0, 15, 30,
            // 45, 60, 75, then 66. In the last 9 counts the banner moves right again by 15 px per
            // paint.
            if(bannerTimer < 10)
            {
                bannerX += 15;
            }
            else if(bannerX < 66)
            {
                bannerX += 15;
            }
            else
            {
                bannerX = 66;
            }
            Sprite sp = sprites[12];
            int bgWidth = sp.getWidth();
            // Centres the background and the digit together as one unit.
            int halfWidth = (bgWidth + comboDigitWidth) / 2;
            int halfHeight = sp.getHeight() / 2;
            sp.setPosition(bannerX - halfWidth, bannerY - halfHeight);
            sp.paint(g);
            Sprite digitSprite = sprites[11];
            // The count reads from frame bannerFrame - 1 of the nine-frame digit sprite.
            digitSprite.setFrame(bannerFrame - 1);
            digitSprite.setPosition(bannerX - halfWidth + bgWidth, bannerY - halfHeight);
            digitSprite.paint(g);

            if(bannerKind == 2)
            {
                Sprite labelSprite = sprites[14];
                // The label sits one banner height above the count.
                labelSprite.setPosition(bannerX - halfWidth, bannerY - 3 * halfHeight);
                labelSprite.paint(g);
            }

            if(bannerKind == 3)
            {
                Sprite labelSprite = sprites[13];
                labelSprite.setPosition(bannerX - halfWidth, bannerY - 3 * halfHeight);
                labelSprite.paint(g);
            }

            // Counted per paint, so its visible time depends on the paint rate, not on game ticks.
            --bannerTimer;
            if(bannerTimer == 0)
            {
                bannerKind = 0;
            }
        }

    }

    /**
     * Level cleared: shows levelImage on black if it loaded, or the field otherwise. Message "26"
     * and the "34" row stay until the first confirm sets levelImageShown.
     */
    private void drawLevelCleared(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        if(levelImage != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            drawGameField(g);
        }
        // Without a loaded image the message stays, because there is nothing to uncover.
        if(!levelImageShown || levelImage == null)
        {
            g.setColor(0x777777);
            g.fillRect(0, (176 - lineHeight) / 2 - 1, 132, lineHeight + 2);
            g.setColor(0xFFFFFF);
            drawMessageBar(g, lookupText("26"));
            // Places the row just below the centred message band.
            drawMenuItem(g, lookupText("34"), 88 + lineHeight + 5, false);
        }
        g.setColor(0xFFFFFF);
    }

    /**
     * Screen 14: shows levelImage, if any, under message "29", with text "3" as the right soft-key
     * label.
     */
    private void drawStatusScreen(Graphics g)
    {
        if(levelImage != null)
        {
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 132, 176);
        drawMessageBar(g, lookupText("29"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("3"));
        drawBottomBar(g, textBuffer.toString().toLowerCase(), false);

    }

    /**
     * Game over: message "27" over the frozen field, with text "3" as the right soft-key label.
     */
    private void drawMessageScreen(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        drawMessageBar(g, lookupText("27"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("3"));
        drawBottomBar(g, textBuffer.toString().toLowerCase(), false);

    }

    /**
     * The painters run in a fixed order; each one draws only the states it knows, so a state can
     * be drawn by more than one layer.
     */
    public final void paint(Graphics g) {

        g.setFont(font);
        paintScreen(g);
        paintState(g);
        paintSplash(g);

    }

    /**
     * Defaults used when store "A" is missing or unreadable; the constructor also applies them
     * before loadSettings.
     */
    private static void loadDefaultSettings() {
        MainCanvas.sfxEnabled = true;
        MainCanvas.sfxVolume = 25;
        MainCanvas.musicEnabled = true;
        MainCanvas.musicVolume = 50;
        MainCanvas.vibrationEnabled = true;
    }

    /**
     * Creates store "A" and, only if it is empty, writes one record with the current values: int
     * levels, boolean and byte for effects, boolean and byte for music, boolean for vibration. As
     * the first record of a new store it gets ID 1, which saveSettings overwrites.
     */
    private static void createSettingsRecord() {
        try {
            MainCanvas.settingsStore = RecordStore.openRecordStore("A", true);
            if(MainCanvas.settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(bytesStream);
                dataOutputStream.writeInt(MainCanvas.unlockedLevels);
                dataOutputStream.writeBoolean(MainCanvas.sfxEnabled);
                dataOutputStream.writeByte(MainCanvas.sfxVolume);
                dataOutputStream.writeBoolean(MainCanvas.musicEnabled);
                dataOutputStream.writeByte(MainCanvas.musicVolume);
                dataOutputStream.writeBoolean(MainCanvas.vibrationEnabled);
                // The record is 10 bytes: a 4-byte int, three 1-byte booleans and two single
                // bytes.
                MainCanvas.settingsStore.addRecord(bytesStream.toByteArray(), 0, bytesStream.toByteArray().length);
            }
            MainCanvas.settingsStore.closeRecordStore();
        }
        catch(Exception e) {
        }

    }

    /**
     * Reads the settings record in the layout that createSettingsRecord writes. Any failure, such
     * as a missing store, brings back the defaults and creates the record with them.
     */
    private void loadSettings() {
        int loaded = 1; // used to check if success
        try {
            MainCanvas.settingsStore = RecordStore.openRecordStore("A", false);
            // Takes the first record the enumeration returns; the store only ever gets one record.
            RecordEnumeration records = MainCanvas.settingsStore.enumerateRecords(null, null, false);
            int id = records.nextRecordId();
            byte[] data = MainCanvas.settingsStore.getRecord(id);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
            MainCanvas.unlockedLevels = dataInput.readInt();
            MainCanvas.sfxEnabled = dataInput.readBoolean();
            MainCanvas.sfxVolume = dataInput.readByte();
            MainCanvas.musicEnabled = dataInput.readBoolean();
            MainCanvas.musicVolume = dataInput.readByte();
            MainCanvas.vibrationEnabled = dataInput.readBoolean();
            MainCanvas.settingsStore.closeRecordStore();
        }
        catch(Exception exception) {
            loaded = 0;
        }

        if(loaded == 0) {
            MainCanvas.loadDefaultSettings();
            MainCanvas.createSettingsRecord();
        }

    }

    /**
     * Rewrites record 1 of store "A" in the same layout. If the store does not exist the exception
     * is ignored and nothing is saved.
     */
    private static void saveSettings() {
        try {
            MainCanvas.settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytesStream);
            dataOutputStream.writeInt(MainCanvas.unlockedLevels);
            dataOutputStream.writeBoolean(MainCanvas.sfxEnabled);
            dataOutputStream.writeByte(MainCanvas.sfxVolume);
            dataOutputStream.writeBoolean(MainCanvas.musicEnabled);
            dataOutputStream.writeByte(MainCanvas.musicVolume);
            dataOutputStream.writeBoolean(MainCanvas.vibrationEnabled);
            MainCanvas.settingsStore.setRecord(1, bytesStream.toByteArray(), 0, bytesStream.toByteArray().length);
            MainCanvas.settingsStore.closeRecordStore();
        }
        catch(Exception e) {
        }

    }

    /**
     * Serializes the game in a fixed order that readGameState reads back the same way. Counters
     * and cell values go out as single bytes, so they keep their values only within -128..127. The
     * record is 3 + 4 + 36 + 40 * 11 + 11 = 494 bytes.
     */
    private static void writeGameState(DataOutputStream output) throws IOException {
        output.writeByte(MainCanvas.levelNumber);
        output.writeByte(MainCanvas.shotsLeft);
        output.writeByte(MainCanvas.comboCount);
        output.writeInt(MainCanvas.score);

        int cellCount = gridCells.length;
        for(int index = 0; index < cellCount; ++index) {
            output.writeByte(gridCells[index]);
        }

        int slotCount = entityX.length;
        for(int index = 0; index < slotCount; ++index)
        {
            output.writeInt(MainCanvas.entityX[index]);
            output.writeInt(MainCanvas.entityY[index]);
            // Free slots hold -1979 in entityDir, which a single byte cannot keep. Slots are
            // marked free through entityX, written as an int, and entityDir is only read for slots
            // in use.
            output.writeByte(MainCanvas.entityDir[index]);
            output.writeByte(MainCanvas.entityType[index]);
            output.writeByte(MainCanvas.entityState[index]);
        }

        output.writeInt(MainCanvas.bannerX);
        output.writeInt(MainCanvas.bannerY);
        output.writeByte(MainCanvas.bannerFrame);
        output.writeByte(MainCanvas.bannerKind);
        output.writeByte(MainCanvas.bannerTimer);
    }

    /**
     * Replaces the saved game. Store "C" is deleted first so it holds only the new record, and it
     * is deleted again on failure so no partial save is left.
     */
    private void saveGame() {
        deleteSaveRecord();
        try
        {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytesStream);
            writeGameState(dataOutputStream);
            saveStore.addRecord(bytesStream.toByteArray(), 0, bytesStream.toByteArray().length);
            saveStore.closeRecordStore();
        }
        catch(Exception e) {
            deleteSaveRecord();
        }
        finally {
            if(saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                }
                catch(Exception e) {
                }
            }
        }

    }

    private static void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("C");
            return;
        }
        catch(Exception e) {
        }
    }

    /**
     * Reads back exactly the fields and order of writeGameState; a change to one method needs the
     * same change in the other.
     */
    private static void readGameState(DataInputStream input) throws IOException {
        MainCanvas.levelNumber = input.readByte();
        MainCanvas.shotsLeft = input.readByte();
        MainCanvas.comboCount = input.readByte();
        MainCanvas.score = input.readInt();
        int cellCount = gridCells.length;
        for(int index = 0; index < cellCount; ++index)
        {
            gridCells[index] = input.readByte();
        }

        int slotCount = entityX.length;
        for(int index = 0; index < slotCount; ++index)
        {
            entityX[index] = input.readInt();
            entityY[index] = input.readInt();
            entityDir[index] = input.readByte();
            entityType[index] = input.readByte();
            entityState[index] = input.readByte();
        }

        bannerX = input.readInt();
        bannerY = input.readInt();
        bannerFrame = input.readByte();
        bannerKind = input.readByte();
        bannerTimer = input.readByte();
    }

    /**
     * Builds a fresh level first (layout, sprites, new grid and the ready screen), then overwrites
     * its state with the saved record. If no save exists, the fresh game remains.
     */
    private void loadGame() {
        releaseSprites();
        initGameState();

        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration records = MainCanvas.saveStore.enumerateRecords(null, null, false);
            int id = records.nextRecordId();
            byte[] data = MainCanvas.saveStore.getRecord(id);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            MainCanvas.readGameState(input);
            MainCanvas.saveStore.closeRecordStore();
        }
        catch(Exception e) {
        }
        finally {
            if(saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                }
                catch(Exception e) {
                }
            }
        }
    }

    /**
     * True when store "C" exists and holds a record. Opening with create false throws when the
     * store is absent, and that counts as no save.
     */
    private static boolean hasSaveGame()
    {
        boolean found;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            found = records.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        }
        catch(Exception e) {
            found = false;
        }

        if(saveStore != null) {
            try {
                saveStore.closeRecordStore();
            }
            catch(Exception e) {
            }
        }

        saveStore = null;
        System.gc();
        return found;
    }

    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Five default entries, all named "player"; sorting puts 20000 first.
     */
    private void loadDefaultHighScores() {
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        sortHighScores(highScoreValues, highScoreNames);
    }

    private void addHighScore(String name, int score) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(score));
    }

    /**
     * Compares with the last entry, which is the lowest after sorting; a tie still qualifies.
     */
    private boolean qualifiesForHighScore(int score) {
        Integer val = (Integer)highScoreValues.elementAt(highScoreNames.size() - 1);
        return val.intValue() <= score;
    }

    private String highScoreName(int index) {
        return (String)highScoreNames.elementAt(index);
    }

    private int highScoreValue(int index) {
        Integer val = (Integer)highScoreValues.elementAt(index);
        return val.intValue();
    }

    /**
     * Swaps the same index in both vectors, so each name stays paired with its score.
     */
    private static void swapEntries(Vector values, Vector names, int first, int second)  {
        Object firstValue = values.elementAt(first);
        Object secondValue = values.elementAt(second);
        Object firstName = names.elementAt(first);
        Object secondName = names.elementAt(second);
        values.setElementAt(secondValue, first);
        names.setElementAt(secondName, first);
        values.setElementAt(firstValue, second);
        names.setElementAt(firstName, second);
        System.gc();
    }

    /**
     * Exchange sort in descending score order, then keeps the first five. Example: adding 12000 to
     * the defaults gives 20000, 15000, 12000, 10000, 5000, 1000, and 1000 is dropped.
     */
    private void sortHighScores(Vector values, Vector names) {
        int i = 0;
        while(i < values.size() - 1)
        {
            int j = i + 1;
            while(j < values.size())
            {
                Integer value = (Integer)values.elementAt(i);
                Integer laterValue = (Integer)values.elementAt(j);
                // Strictly greater, so equal scores are not swapped.
                if(laterValue.intValue() > value.intValue()) {
                    swapEntries(values, names, i, j);
                }
                ++j;
            }
            ++i;
        }

        // Ne garde que les 5 meilleurs scores
        while(values.size() > 5) {
            values.removeElementAt(5);
            names.removeElementAt(5);
        }

    }

    /**
     * Reads one record per entry (UTF name, int score) from store "B". The defaults are cleared
     * only when the store holds records; a missing store keeps the defaults.
     */
    private void loadHighScores() {
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            if(store.getNumRecords() > 0)
            {
                clearHighScores();
                try {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    do {
                        // Each record is a whole entry, so the loop reads exactly one name and
                        // score from each.
                        byte[] data = store.getRecord(records.nextRecordId());
                        bytes = new ByteArrayInputStream(data);
                        input = new DataInputStream(bytes);
                        input.reset();
                        addHighScore(input.readUTF(), input.readInt());
                        bytes = null;
                        input = null;
                    }
                    while(records.hasNextElement());

                    System.gc();
                    sortHighScores(highScoreValues, highScoreNames);
                }
                catch(RecordStoreNotOpenException e) {
                }
            }
        }
        catch(IOException e) {
            return;
        }
        catch(RecordStoreException e) {
            return;
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(IOException e) {
                }
            }

            if(bytes != null)
            {
                try {
                    bytes.close();
                }
                catch(IOException e) {
                }
            }

            if(store != null)
            {
                try {
                    store.closeRecordStore();
                }
                catch(RecordStoreException e) {
                }
            }
        }

    }

    /**
     * Rewrites store "B": it deletes every existing record one at a time, then adds one record per
     * entry in the current order.
     */
    private void saveHighScores() {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try {
            store = RecordStore.openRecordStore("B", true);
            if(store.getNumRecords() > 0)
            {
                do {
                    store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
                }
                while(store.getNumRecords() > 0);

            }

            // Entries are written sorted, so loadHighScores gets them back in the same order
            // before sorting again.
            int count = highScoreNames.size();
            for(int index = 0; index < count; ++index)
            {
                bytes = new ByteArrayOutputStream();
                output = new DataOutputStream(bytes);
                output.writeUTF(highScoreName(index));
                output.writeInt(highScoreValue(index));
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
                bytes = null;
                output = null;
            }

            System.gc();
        }
        catch(IOException e) {
            return;
        }
        catch(RecordStoreException e) {
            return;
        }
        finally {
            if(output != null) {
                try {
                    output.close();
                }
                catch(IOException e) {
                }
            }

            if(bytes != null) {
                try {
                    bytes.close();
                }
                catch(IOException e) {
                }
            }

            if(store != null) {
                try {
                    store.closeRecordStore();
                }
                catch(RecordStoreException e) {
                }
            }
        }

    }

    /**
     * Tracks only the effect player's start and end; this listener is registered on sfxPlayer
     * only.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event == PlayerListener.STARTED) {
            sfxPlaying = true;
        }
        if(event == PlayerListener.END_OF_MEDIA) {
            sfxPlaying = false;
        }
    }

    /**
     * Plays effect 0 ("/p.wav") or 1 ("/b.wav") if effects are on. The player for a sound is kept
     * after playing and reused while the same index is asked for.
     */
    private void playSound(int soundIndex, int priority)
    {
        // if sound on,
        if(!sfxEnabled) {
            return;
        }
        String sound = "";
        // Select the sound to be played from ones available
        switch (soundIndex) {
            case 0:
                sound = "/p.wav";
                break;
            case 1:
                sound = "/b.wav";
                break;
            default:
                break;
        }
        // check if sound should be played or not
        try {
            // While an effect plays, a request of the same or lower priority is dropped.
            if(sfxPlaying && priority <= lastSfxPriority) return;
            // Switching sounds first frees the old player, but only once it is back in PREFETCHED;
            // otherwise the request is dropped.
            if(sfxPlayer != null && lastSfxId != soundIndex)
            {
                if(sfxPlayer.getState() != Player.PREFETCHED) return;
                sfxPlayer.deallocate();
                sfxPlayer = null;
                System.gc();
            }
            if(sfxPlayer == null) {
                // get the file
                InputStream fileStream = this.getClass().getResourceAsStream(sound);
                // create the player
                try {
                    // The player is realized and prefetched at once, so start() below begins with
                    // little delay.
                    sfxPlayer = Manager.createPlayer(fileStream, "audio/x-wav");
                    sfxPlayer.addPlayerListener(this);
                    sfxPlayer.realize();
                    sfxPlayer.prefetch();
                }
                catch(Exception e) {
                    return;
                }
            }
            // Volume is applied on every play, so a changed sfxVolume takes effect on the next
            // sound.
            if(sfxPlayer.getState() != Player.PREFETCHED) return;
            ((VolumeControl)sfxPlayer.getControl("VolumeControl")).setLevel(sfxVolume);
            sfxPlayer.start();
            lastSfxPriority = priority;
            lastSfxId = soundIndex;
        } catch (Exception e) {}
    }

    /**
     * Replaces any music with a new MIDI player for musicFile, at musicVolume and with the given
     * loop count. Nothing happens when music is off; errors are printed and leave no music
     * playing.
     */
    private void playMusic(String musicFile, int loopCount)
    {
        if(!musicEnabled)
        {
            return;
        }

        // stopMusic first, so no more than one music player exists.
        stopMusic();

        try {
            // Waits while the effect player is STARTED, so no MIDI player is built while an
            // effect plays.
            if(sfxPlayer != null)
            {
                // Attend la fin du son en cours
                while(sfxPlayer.getState() == Player.STARTED)
                {
                    Thread.sleep(10);
                }
            }
            // Built only after any effect in progress has stopped, because of the wait loop above.
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(musicFile), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();

            setMusicVolume(musicVolume);
            // -1 makes the track loop until it is stopped.
            this.musicPlayer.setLoopCount(loopCount);
            this.musicPlayer.start();
        }

        catch(Exception exception) {
            System.out.println(exception);
        }

    }

    /**
     * No effect when no music player exists; the value is still used when the next player is
     * created.
     */
    private void setMusicVolume(int level) {
        if(musicPlayer != null)
        {
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * True only when a music player exists and reports STARTED.
     */
    private boolean isMusicPlaying() {
        if(this.musicPlayer == null) {
            return false;
        }

        int state = this.musicPlayer.getState();
        return (state & Player.STARTED) == Player.STARTED;
    }

    /**
     * Does nothing when vibration is off; any platform error is ignored.
     */
    private static void vibrate(int duration) {
        if(vibrationEnabled) {
            try {
                Display.getDisplay(GameMIDlet.midlet).vibrate(duration);
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Stops and frees the music player and sets it to null; errors are swallowed, which also
     * leaves the field as it was.
     */
    public final void stopMusic()
    {
        try {
            if(musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer = null;
            }
            return;
        }
        catch(Exception e) {
        }

    }

    /**
     * Called when the MIDlet is destroyed: stops the music and releases the effect player, so
     * nothing sounds once the MIDlet ends.
     */
    public final void cleanup()
    {
        stopMusic();
        if(sfxPlayer != null) {
            sfxPlayer.close();
            sfxPlayer = null;
        }
    }

    /**
     * Stops music and plays effect 0 with priority 0.
     */
    private void resetAudio()
    {
        stopMusic();
        playSound(0, 0);
    }

    /**
     * Game music, looping until stopped.
     */
    private void playGameMusic()
    {
        playMusic("/mgc.mid", -1);
    }

    /**
     * Skips the restart when music is already running, so moving between menus does not restart
     * the track.
     */
    private void playMenuMusic() {
        if(!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Sends every high-score entry in turn, and the Alert shows the reply to the last one.
     * submitting is set and painted first, so its message stays on screen during the blocking
     * requests. Runs on its own thread.
     */
    private void showHighScoreAlert()
    {
        // Painted at once, so the submitting message is shown before the first request blocks.
        submitting = true;
        repaintScreen();
        serviceRepaints();
        try {
            String response = "";
            int count = highScoreValues.size();
            for (int index = 0; index < count; index++)
            {
                // Sends each entry in table order; only the last reply is kept for the alert.
                response = submitScore((String)highScoreNames.elementAt(index), ((Integer)highScoreValues.elementAt(index)).intValue(), "");
            }
            // The alert returns to this canvas after 3 seconds; any exception from a request leads
            // to the failure alert.
            Alert alert = new Alert("SpermBomb", "SUCCESS " + response, null, AlertType.INFO);
            alert.setTimeout(3000);
            Display.getDisplay(GameMIDlet.midlet).setCurrent(alert, this);
        } catch (Exception e) {
            Alert alert = new Alert("SpermBomb", "FAILURE", null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(GameMIDlet.midlet).setCurrent(alert, this);
        } finally {
            submitting = false;
        }
    }

    /**
     * Builds a GET request: six fields joined by ';' are encoded with xorChars and then toHex, and
     * appended to the fixed base string. Returns the response body as text, or an empty string.
     */
    private String submitScore(String name, int points, String extra) throws IOException
    {
        char[] base_url = new char[]{
                'h','t','t','p',':','/','/','w','w','w','.',
                's','c','o','r','e','s','.','e','x','a','m','p','l','e',
                '/','s','c','o','r','e','.','p','h','p','?','a','=' };
        String url = new StringBuffer().append("SpermBomb").append(";").append(name).append(";")
        .append(points).append(";").append("siemens").append(";").append("en").append(";").append(extra).toString();

        // Example of the encoding for "ab": length 2, so 'a' (0x61) ^ 2 = 0x63 and 'b' (0x62) ^
        // 0x61 = 0x03, which toHex writes as "0x6303".
        url = toHex(xorChars(url.toCharArray()).toCharArray());
        String full_url = new StringBuffer().append(new String(base_url)).append(url).toString();
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        String response = null;
        try {
            httpConnection = (HttpConnection)Connector.open(full_url);
            httpConnection.setRequestMethod("GET");
            inputStream = httpConnection.openInputStream();
            repaintScreen();
            serviceRepaints();
            // A known length is read in one readFully call; otherwise bytes are read one at a time
            // until the stream ends.
            int length = (int) httpConnection.getLength();
            if (length > 0)
            {
                byte[] data = new byte[length];
                new DataInputStream(inputStream).readFully(data);
                response = new String(data);
            }
            else
            {
                // Each byte becomes one char, so multi-byte text in the reply is not decoded.
                StringBuffer buffer = new StringBuffer();
                int readInt = inputStream.read();
                while (readInt != -1)
                {
                    buffer.append((char) readInt);
                    readInt = inputStream.read();
                }
                response = buffer.toString();
            }
        } finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (httpConnection != null)
            {
                httpConnection.close();
            }
        }

        if (response == null)
        {
            response = "";
        }

        return response;
    }

    /**
     * Chain XOR: the first char is XORed with the text length, and each later char with the plain
     * char before it.
     */
    private static String xorChars(char[] charArray)
    {
        char xorChar = (char) charArray.length;
        String xorString = "";
        for (int count = 0; count < charArray.length; count++)
        {
            char charToXor = charArray[count];
            char currentXorChar = (char) (charArray[count] ^ xorChar);
            xorString = new StringBuffer().append(xorString).append(currentXorChar).toString();
            // The key is the original char, not its XORed result, so decoding a char needs only
            // the already decoded previous one.
            xorChar = charToXor;
        }
        return xorString;
    }

    /**
     * Prefixes "0x" and writes each char as two uppercase hex digits from its low 8 bits, so 0x63
     * becomes "63".
     */
    private static String toHex(char[] charArray)
    {
        String hexString = "0x";
        byte byteHigh;
        byte byteLow;
        for (int count = 0; count < charArray.length; count++)
        {
            byteHigh = (byte) ((charArray[count] >> 4) & 0x0F);
            if (byteHigh < 10)
            {
                hexString = new StringBuffer().append(hexString).append((char) ('0' + byteHigh)).toString();
            }
            else
            {
                hexString = new StringBuffer().append(hexString).append((char) ('A' + (byteHigh - 10))).toString();
            }
            byteLow = (byte) (charArray[count] & 0x0F);
            if (byteLow < 10)
            {
                hexString = new StringBuffer().append(hexString).append((char) ('0' + byteLow)).toString();
            }
            else
            {
                hexString = new StringBuffer().append(hexString).append((char) ('A' + (byteLow - 10))).toString();
            }
        }
        return hexString;
    }

    /**
     * Sets up a full-screen canvas, restores settings and high scores, builds the menu labels and
     * starts on the first prompt, screen 19.
     */
    public MainCanvas () {
        super(false);
        // Active le mode plein écran.
        this.setFullScreenMode(true);

        // Pointeur de curseur partage par les menus et les ecrans d'edition.
        MainCanvas.menuSelection = 1;
        optionSelection = 0;
        assetsLoaded = false;

        // Defaults are applied first, so any field that loadSettings cannot read still holds a
        // valid value.
        MainCanvas.loadDefaultSettings();
        loadSettings();

        // Entrées du menu principal, dans l'ordre de MainCanvas.menuSelection.
        mainMenuItems = new Vector();
        mainMenuItems.addElement(this.lookupText("3"));
        mainMenuItems.addElement(this.lookupText("2"));
        mainMenuItems.addElement(this.lookupText("6"));
        mainMenuItems.addElement(this.lookupText("5"));
        mainMenuItems.addElement(this.lookupText("4"));
        mainMenuItems.addElement(this.lookupText("7"));
        mainMenuItems.addElement(this.lookupText("8"));

        // Options du menu pause affichées par drawPauseMenu.
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(this.lookupText("3"));
        pauseMenuItems.addElement(this.lookupText("9"));
        pauseMenuItems.addElement(this.lookupText("4"));
        pauseMenuItems.addElement(this.lookupText("10"));

        // Remplit les tableaux de score en memoire avec les classements par défaut.
        loadDefaultHighScores();
        // Si des classements ont été enregistrés, ils remplacent les defaults.
        loadHighScores();

        // Name entry starts as "aaaaaa".
        for(int index = 0; index < 6; ++index) {
            nameChars[index] = 'a';
        }

        // Screen 19 waits for a soft-key release that picks the audio setting.
        screenState = 19;

    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    private static Image loadImageOrNull(String path) {
        Image localImage;
        try {
            localImage = Image.createImage(path);
        }
        catch(Throwable e) {
            localImage = null;
        }

        return localImage;
    }

    /**
     * Leaving the screen mid-game pauses on the pause menu and forces the HUD to redraw on return.
     */
    public final void hideNotify() {
        if(screenState == 5) {
            needsRedraw = true;
            openPauseMenu();
        }
    }

    /**
     * Tolerates null; clears each element so the array no longer holds the objects.
     */
    private static void clearArray(Object[] arr)
    {
        if(arr == null) {
            return;
        }

        for(int index = 0; index < arr.length; ++index)
        {
            arr[index] = null;
        }
    }

    /**
     * Drops the sprites; images stay loaded, and initLevel builds new sprites from them.
     */
    private void releaseSprites()
    {
        clearArray(sprites);
        sprites = null;
        System.gc();
    }

    /**
     * Same as initGameState: a new game from the first level.
     */
    private void resetGame()
    {
        initGameState();
    }

    /**
     * New game: music stopped, level 0, 10 shots, score 0, HUD flagged, then the first level is
     * built and the ready screen shown.
     */
    private void initGameState()
    {
        stopMusic();
        levelNumber = 0;
        shotsLeft = 10;
        score = 0;
        needsRedraw = true;
        startLevel();
    }

    /**
     * Reads a text resource into textBuffer, where the caller picks it up. The chars read are
     * turned back into bytes with getBytes() and decoded by decodeUtf8. A missing resource leaves
     * the buffer empty.
     */
    private void loadTextResource(String resourcePath)
    {
        textBuffer.setLength(0);
        try {
            InputStream stream = this.getClass().getResourceAsStream(resourcePath);
            InputStreamReader reader = new InputStreamReader(stream);
            for(int value = reader.read(); value != -1; value = reader.read())
            {
                textBuffer.append((char) value);
            }
            reader.close();
            System.gc();
        }
        catch(Exception e) {
        }
        String text = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(text);
        System.gc();
    }

    /**
     * Builds the level and shows the ready screen, 13. callSerially starts the run() loop, which
     * keeps repainting in state 13.
     */
    private void startLevel()
    {
        System.gc();
        initLevel();
        screenState = 13;
        repaintScreen();
        Display.getDisplay(GameMIDlet.midlet).callSerially(this);
    }

    /**
     * Returns 0..maxExclusive-1. abs corrects the negative remainders of nextInt: -7 % 6 = -1,
     * which becomes 1.
     */
    private static int randomInt(int maxExclusive)
    {
        return Math.abs(random.nextInt() % maxExclusive);
    }

    /**
     * Cuts the image into equal frames, frameCols across and frameRows down.
     */
    private static Sprite createSprite(Image image, int frameCols, int frameRows)
    {
        int frameW = image.getWidth() / frameCols;
        int frameH = image.getHeight() / frameRows;
        return new Sprite(image, frameW, frameH);
    }

    /**
     * Marks every slot free.
     */
    private static void clearCells(int[] ids)
    {
        for(int index = 0; index < ids.length; ++index)
        {
            ids[index] = -1979;
        }
    }

    /**
     * Writes value into the first free slot; a full array is left unchanged.
     */
    private static void fillFirstEmpty(int[] ids, int value)
    {
        int i = 0;
        while(i < ids.length) {
            if(ids[i] != -1979) {
                ++i;
                continue;
            }

            ids[i] = value;
            break;
        }
    }

    /**
     * Counts slots in use; with entityX it tells whether any entity is still on the field.
     */
    private static int countOccupied(int[] ids)
    {
        int count = 0;
        for(int index = 0; index < ids.length; ++index)
        {
            if(ids[index] != -1979)
            {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts slots equal to value; on the grid, 36 zeros means the level is cleared.
     */
    private static int countValue(int[] ids, int value)
    {
        int count = 0;
        for(int index = 0; index < ids.length; ++index)
        {
            if(ids[index] == value)
            {
                ++count;
            }
        }
        return count;
    }

    private static void swapInts(int[] ids, int first, int second)
    {
        int temp = ids[first];
        ids[first] = ids[second];
        ids[second] = temp;
    }

    /**
     * Builds new sprites for each level; the frame counts give 4 directions for entities, 3 cursor
     * frames and 9 combo digits.
     */
    private void loadSprites()
    {
        this.sprites = new Sprite[15];
        sprites[1] = createSprite(images[1], 1, 1);
        sprites[2] = createSprite(images[2], 1, 1);
        sprites[3] = createSprite(images[3], 1, 1);
        sprites[4] = createSprite(images[4], 1, 1);
        sprites[5] = createSprite(images[5], 1, 1);
        sprites[6] = createSprite(images[6], 1, 1);
        sprites[7] = createSprite(images[7], 4, 1); // 4 directions
        sprites[8] = createSprite(images[8], 3, 1); // curseur animé
        sprites[11] = createSprite(images[11], 9, 1); // chiffres du combo
        sprites[12] = createSprite(images[12], 1, 1);
        sprites[13] = createSprite(images[13], 1, 1);
        sprites[14] = createSprite(images[14], 1, 1);
        // The banner layout in drawGameField and initLevel depends on these frame sizes.
        comboDigitWidth = sprites[11].getWidth();
        comboDigitHeight = sprites[11].getHeight();

        // Images 9 and 10 are drawn straight from images[], so only their width is needed here.
        iconWidth = images[9].getWidth();
    }

    /**
     * Fills the 36 cells with a set mix of values for the level tier, then shuffles them.
     */
    private static void fillGrid()
    {
        // The cells are marked free first, because 0 is a real cell value and fillFirstEmpty fills
        // only -1979 slots.
        clearCells(gridCells);
        if(levelNumber < 5) {
            // Levels 0..4: 7 empty, 6 ones, 8 twos, 10 threes and 5 fours; 7 + 6 + 8 + 10 + 5 =
            // 36. The other tiers also add up to 36, so no cell stays -1979.
            for(int index = 0; index < 7; ++index)
            {
                fillFirstEmpty(gridCells, 0);
            }
            for(int index = 0; index < 6; ++index)
            {
                fillFirstEmpty(gridCells, 1);
            }
            for(int index = 0; index < 8; ++index)
            {
                fillFirstEmpty(gridCells, 2);
            }
            for(int index = 0; index < 10; ++index)
            {
                fillFirstEmpty(gridCells, 3);
            }
            for(int index = 0; index < 5; ++index)
            {
                fillFirstEmpty(gridCells, 4);
            }

        }
        else if(levelNumber < 10)
        {
            for(int index = 0; index < 7; ++index)
            {
                fillFirstEmpty(gridCells, 0);
            }
            for(int index = 0; index < 7; ++index)
            {
                fillFirstEmpty(gridCells, 1);
            }
            for(int index = 0; index < 10; ++index)
            {
                fillFirstEmpty(gridCells, 2);
            }
            for(int index = 0; index < 9; ++index)
            {
                fillFirstEmpty(gridCells, 3);
            }
            for(int index = 0; index < 3; ++index)
            {
                fillFirstEmpty(gridCells, 4);
            }
        }
        else
        {
            for(int index = 0; index < 10; ++index)
            {
                fillFirstEmpty(gridCells, 0);
            }
            for(int index = 0; index < 8; ++index)
            {
                fillFirstEmpty(gridCells, 1);
            }
            for(int index = 0; index < 8; ++index)
            {
                fillFirstEmpty(gridCells, 2);
            }
            for(int index = 0; index < 8; ++index)
            {
                fillFirstEmpty(gridCells, 3);
            }
            for(int index = 0; index < 2; ++index)
            {
                fillFirstEmpty(gridCells, 4);
            }
        }
        // Swaps each cell with a random one, which mixes the values over the grid.
        int cellCount = gridCells.length;
        for(int index = 0; index < cellCount; ++index)
        {
            swapInts(gridCells, index, randomInt(cellCount));
        }
    }

    /**
     * Lays out the grid from the digit strip size, then rebuilds sprites, grid, cursor, entities
     * and banner. The images must be loaded before this runs.
     */
    private void initLevel()
    {

        // Example: an 8 px high digit strip gives hudHeight 14 and leaves 162 px for the field.
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();
        hudHeight = digitHeight + 6;
        int fieldSize = 122;
        int available = 176 - hudHeight;
        // The field is 122 px unless less room is left below the HUD.
        if(122 > available)
        {
            fieldSize = available;
        }
        // 122 / 6 gives 20 px cells and a 120 px grid; the 2 px left over go into the centring
        // below.
        cellSize = fieldSize / 6;
        gridX = (132 - 6 * cellSize) / 2;
        // With hudHeight 14: gridX = (132 - 120) / 2 = 6 and gridY = 14 + (162 - 120) / 2 = 35.
        gridY = hudHeight + (176 - hudHeight - 6 * cellSize) / 2;
        gridSize = 6 * cellSize;

        loadSprites();
        fillGrid();
        cursorCell = 0;
        // entityType and entityState are not cleared; spawnEntity sets both for each slot it fills.
        clearCells(entityX);
        clearCells(entityY);
        clearCells(entityDir);
        bannerX = 0;
        // The banner starts one digit height above the bottom edge, where drawGameField draws it.
        bannerY = 176 - comboDigitHeight;
        bannerFrame = 0;
        bannerKind = 0;
        needsRedraw = true;

    }

    /**
     * Shows the main menu: refreshes hasSave, moves the cursor off the hidden row, starts menu
     * music if needed, and paints at once.
     */
    private void openMenu()
    {
        // Checked on each opening, because saving, dying and finishing all change store "C".
        MainCanvas.hasSave = MainCanvas.hasSaveGame();
        if(MainCanvas.menuSelection == 0 && !MainCanvas.hasSave)
        {
            MainCanvas.menuSelection = 1;
        }

        playMenuMusic();
        screenState = 3;
        repaintScreen();
        serviceRepaints();
        // run() has no case for state 3, so this pass runs only once and does not start a loop.
        Display.getDisplay(GameMIDlet.midlet).callSerially(this);

    }

    /**
     * Pauses play. run() has no case for state 17, so the tick loop stops and nothing moves until
     * the resume row sets state 5 and queues run().
     */
    private void openPauseMenu()
    {
        MainCanvas.menuSelection = 0;
        screenState = 17;
        repaintScreen();
        Display.getDisplay(GameMIDlet.midlet).callSerially(this);
    }

    /**
     * Every score change flags the HUD for redrawing.
     */
    private static void addScore(int amount) {
        score += amount;
        needsRedraw = true;
    }

    /**
     * Fills the first free slot of 40 and returns its index, or returns -1 and drops the entity
     * when all are taken. The stored type is parentType + 1, so each generation counts one
     * higher. A slot after the caller's in updateEntities is moved in the same tick.
     */
    private static int spawnEntity(int originX, int originY, int parentType, int direction)
    {
        int i = 0;
        while(i < 40)
        {
            if(entityX[i] != -1979)
            {
                ++i;
                continue;
            }
            entityX[i] = originX;
            entityY[i] = originY;
            entityDir[i] = direction;
            entityType[i] = parentType + 1;
            entityState[i] = 0;
            return i;
        }

        return -1;
    }

    /**
     * Resolves an exploded entity: scores the combo, may award a bonus, and sends four children
     * out in directions 0..3 from its position.
     */
    private void explodeEntity(int index)
    {
        // comboCount rises with each explosion in the chain, so a three-explosion chain scores 10
        // + 20 + 30 = 60.
        ++comboCount;
        addScore(10 * comboCount);
        playSound(0, 0);
        // The bonus applies to generations 3, 6, 9 and so on; each bonus also gives one extra
        // shot.
        if(entityType[index] > 0 && (entityType[index] % 3) == 0)
        {
            // Restarts the slide from the left edge only when the previous banner was close to
            // expiring; otherwise the banner stays where it is.
            if(bannerTimer < 10)
            {
                bannerX = 0;
            }
            bannerTimer = 40;
            bannerKind = 1;
            // The chain count wraps from 9 back to 1.
            if(bannerFrame == 9)
            {
                bannerFrame = 0;
            }
            ++bannerFrame;
            // The 4th bonus adds 500 and shows label 2; the 9th adds 1500, one more shot and label
            // 3.
            if(bannerFrame == 4)
            {
                bannerKind = 2;
                addScore(500);
                playSound(1, 1);
                vibrate(100);
            }
            else if(bannerFrame == 9)
            {
                bannerKind = 3;
                addScore(1500);
                ++shotsLeft;
                playSound(1, 1);
                vibrate(200);

            }
            else
            {
                vibrate(50);
            }
            // Each bonus adds one shot, so the 9th bonus gives two in total.
            ++shotsLeft;
            needsRedraw = true;
        }

        // The children are spawned while this slot is still in use, so spawnEntity cannot reuse it
        // for them.
        int baseX = entityX[index];
        int baseY = entityY[index];
        spawnEntity(baseX, baseY, entityType[index], 0);
        spawnEntity(baseX, baseY, entityType[index], 1);
        spawnEntity(baseX, baseY, entityType[index], 2);
        spawnEntity(baseX, baseY, entityType[index], 3);
        // Freed only after spawning; if all 40 slots are taken, some children are dropped.
        entityX[index] = -1979;
    }

    /**
     * Moves each entity by entitySpeed and resolves hits. An explosion lasts two ticks. A
     * projectile that reaches an occupied cell grows it by one; the projectile is removed on a hit
     * or when it leaves the grid.
     */
    private void updateEntities()
    {
        // A child spawned into a later slot is moved in this same loop.
        for(int slotIndex = 0; slotIndex < 40; ++slotIndex)
        {
            if(entityX[slotIndex] == -1979)
            {
                continue;
            }

            // Directions: 0 left, 1 right, 2 up, 3 down, each by entitySpeed pixels.
            switch(entityDir[slotIndex]) {
                case 0: {
                    entityX[slotIndex] -= entitySpeed;
                    break;
                }
                case 1: {
                    entityX[slotIndex] += entitySpeed;
                    break;
                }
                case 2:
                {
                    entityY[slotIndex] -= entitySpeed;
                    break;
                }
                case 3:
                {
                    entityY[slotIndex] += entitySpeed;
                    break;
                }
                case 4:
                {
                    // An explosion waits one tick at state 0, moves to 1, and explodes on the next
                    // tick; it never moves or tests cells.
                    if(entityState[slotIndex] < 1)
                    {
                        ++entityState[slotIndex];
                        continue;
                    }
                    explodeEntity(slotIndex);
                    continue;
                }
                default:
                    break;
            }

            // Inside the grid, bounds included; an entity outside it falls through to removal
            // below.
            if(entityX[slotIndex] >= gridX && entityX[slotIndex] <= gridX + gridSize
                    && entityY[slotIndex] >= gridY && entityY[slotIndex] <= gridY + gridSize)
            {
                // Pixel offset inside the current cell on each axis; the hit tests below compare
                // it with the window near the cell edge.
                int offsetX = (entityX[slotIndex] - gridX) % cellSize;
                int offsetY = (entityY[slotIndex] - gridY) % cellSize;
                int cellColumn = (entityX[slotIndex] - gridX) / cellSize;
                int cellRow = (entityY[slotIndex] - gridY) / cellSize;

                // Clamps the index into 0..5. A point on the far edge, such as gridX + gridSize,
                // would otherwise give column 6.
                if(cellColumn < 0)
                {
                    cellColumn = 0;
                }

                if(cellRow < 0)
                {
                    cellRow = 0;
                }

                if(cellColumn >= 6)
                {
                    cellColumn = 5;
                }

                if(cellRow >= 6)
                {
                    cellRow = 5;
                }

                int cellIndex = cellRow * 6 + cellColumn;
                // Hit window: offset within entitySpeed of 3 px, which is 0..7 with speed 4, so one
                // 4 px step always lands in it. The other axis stays at the cell centre (offset 10
                // with 20 px cells), outside the window, so only the moving axis can trigger a
                // hit.
                if(Math.abs(offsetX - 3) <= entitySpeed && gridCells[cellIndex] > 0)
                {
                    // The hit cell grows by one. Going past 4 empties it and puts an explosion at
                    // its centre, carrying the projectile's generation.
                    ++gridCells[cellIndex];
                    if(gridCells[cellIndex] > 4)
                    {
                        spawnEntity(gridX + cellIndex % 6 * cellSize + cellSize / 2, gridY + cellIndex / 6 * cellSize + cellSize / 2, entityType[slotIndex], 4);
                        gridCells[cellIndex] = 0;
                    }

                    entityX[slotIndex] = -1979;
                    continue;
                }
                // Pas encore au bord d'une cellule occupée : continue d'avancer
                if(Math.abs(offsetY - 3) > entitySpeed || gridCells[cellIndex] <= 0)
                {
                    continue;
                }
                // Vertical hit, handled the same as the horizontal one; the projectile is then
                // removed by the line below.
                ++gridCells[cellIndex];
                if(gridCells[cellIndex] > 4)
                {
                    spawnEntity(gridX + cellIndex % 6 * cellSize + cellSize / 2, gridY + cellIndex / 6 * cellSize + cellSize / 2, entityType[slotIndex], 4);
                    gridCells[cellIndex] = 0;
                }
            }

            // Reached after a vertical hit or when outside the grid, so the projectile is removed
            // in both cases.
            entityX[slotIndex] = -1979;
        }
    }

    /**
     * Applies one tick of input during play: moves the cursor with wrap-around and, when the field
     * is quiet, fires at the cursor cell.
     */
    private void handleInput()
    {
        if(screenState != 5)
        {
            return;
        }

        moveLeftHeld = (keyBits & LEFT_PRESSED) != 0;
        moveRightHeld = (keyBits & RIGHT_PRESSED) != 0;
        moveUpHeld = (keyBits & UP_PRESSED) != 0;
        moveDownHeld = (keyBits & DOWN_PRESSED) != 0;
        fireHeld = (keyBits & FIRE_PRESSED) != 0;
        // keyBits is cleared after reading, so each press moves the cursor once however long the
        // key is held.
        keyBits = 0;
        // Left wraps within the row. Example: cell 6 becomes 5, and 5 % 6 == 5 gives 11; cell 0
        // becomes -1, then 5.
        if(moveLeftHeld)
        {
            --cursorCell;
            if(cursorCell < 0)
            {
                cursorCell += 6;
            }
            else if(cursorCell % 6 == 5)
            {
                cursorCell += 6;
            }
        }
        // Right wraps within the row: cell 5 becomes 6, then 0.
        if(moveRightHeld)
        {
            ++cursorCell;
            if(cursorCell % 6 == 0)
            {
                cursorCell -= 6;
            }
        }
        // Up wraps to the bottom row: cell 2 becomes -4, then 32.
        if(moveUpHeld)
        {
            cursorCell -= 6;
            if(cursorCell < 0)
            {
                cursorCell += gridCells.length;
            }
        }

        // Down wraps to the top row: cell 33 becomes 39, then 3.
        if(moveDownHeld)
        {
            cursorCell += 6;
            if(cursorCell >= gridCells.length)
            {
                cursorCell -= gridCells.length;
            }
        }
        // A shot is allowed only when no entity is on the field; it resets the combo and costs one
        // shot.
        if(fireHeld && countOccupied(entityX) == 0)
        {
            comboCount = 0;
            --shotsLeft;
            needsRedraw = true;
            // Firing at an empty cell makes it 1; firing at a 4 makes it 5, which explodes below.
            gridCells[cursorCell] = gridCells[cursorCell] + 1;
            playSound(0, 0);
            // The explosion gets generation 0, so its children are generation 1.
            if(gridCells[cursorCell] > 4)
            {
                spawnEntity(gridX + cursorCell % 6 * cellSize + cellSize / 2, gridY + cursorCell / 6 * cellSize + cellSize / 2, 0, 4);
                gridCells[cursorCell] = 0;
            }
        }
    }

    /**
     * Runs only when no entity is left, that is, when a chain has ended.
     */
    private void checkLevelState()
    {
        // While any entity remains, neither a loss nor a clear is decided.
        if(countOccupied(entityX) != 0)
        {
            return;
        }

        bannerFrame = 0;
        // The shots check comes first, so with no shots left the game ends even if the grid is
        // also empty. The saved game is deleted on a loss.
        if(shotsLeft == 0)
        {
            screenState = 15;
            deleteSaveRecord();
            repaintScreen();
            Display.getDisplay(GameMIDlet.midlet).callSerially(this);
            return;
        }

        // The level is cleared only when all 36 cells are empty.
        if(countValue(gridCells, 0) != 36) return;

        levelImageShown = false;
        ++levelNumber;
        try
        {
            // Loads the picture of the level just finished. Example: clearing level 0 loads
            // "/b0.png" and sets unlockedLevels to 1. The unlock is saved only when the image
            // loads.
            levelImage = Image.createImage(new StringBuffer().append("/b").append(levelNumber - 1).append(".png").toString());
            System.gc();
            if(unlockedLevels < levelNumber)
            {
                unlockedLevels = levelNumber;
                saveSettings();
            }
        }
        catch(Exception e)
        {
            levelImage = null;
        }
        // Clearing a level gives one extra shot.
        ++shotsLeft;
        screenState = 6;
        repaintScreen();
        Display.getDisplay(GameMIDlet.midlet).callSerially(this);

    }

    /**
     * Entities move first, then input; fire is blocked while entities exist, and the level check
     * last sees the results of both.
     */
    private void updateGame()
    {
        updateEntities();
        handleInput();
        checkLevelState();
    }
}
