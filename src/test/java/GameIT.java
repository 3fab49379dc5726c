/*
 * Runs the built game on an emulated phone and checks what a player sees and what the game stores.
 * Before each test a fresh Phone launches the MIDlet and waits at screen 0, and after it the phone
 * is stopped. Tests move through screens with key presses. Some write pieces, scores or flags
 * straight into the game's static fields. Then they read MainCanvas, BlockStack, SoundManager and
 * GMidlet fields back by reflection. The game runs on its own thread, so changes are polled with
 * Phone.waitFor rather than read right after a key.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, each run on the phone the way a player runs it. */
public class GameIT {
    private Phone phone;

    @Before
    public void start() throws Exception {
        // The constructor starts the suite with an in-memory record store and returns only once
        // screen 0 is set up.
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        // Stop sets screenState to -1 only if the MIDlet still runs, then waits for its threads to
        // end so the next launch does not overlap them.
        phone.stop();
    }

    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
    private static final int SOFT_RIGHT = Phone.SOFT_RIGHT;

    /**
     * The game's text objects are compared through their toString, which gives the drawn string.
     */
    private static String text(Object bitmapFont) {
        return bitmapFont.toString();
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<String>();
        // listItems holds the current list screen's lines as game text objects, one per drawn
        // line.
        for (Object line : (Object[]) phone.get("MainCanvas", "listItems")) {
            lines.add(text(line));
        }
        return lines;
    }

    private int selected() {
        return (Integer) phone.get("MainCanvas", "selectedIndex");
    }

    private boolean soundPlaying() {
        // Only the first player in SoundManager's array is checked; STARTED means it is playing
        // now, not just loaded.
        Object[] players = (Object[]) Phone.get(phone.get("SoundManager", "instance"), "players");
        return ((Player) players[0]).getState() == Player.STARTED;
    }

    private static int y(Object piece) {
        // Piece fields are bytes, so the boxed Byte is unboxed and widened to int.
        return (Byte) Phone.get(piece, "y");
    }

    private static int x(Object piece) {
        return (Byte) Phone.get(piece, "x");
    }

    private static int direction(Object piece) {
        return (Byte) Phone.get(piece, "direction");
    }

    private Vector<?> blocks() {
        // The stacked pieces only; the falling one is held apart in newBlock.
        return (Vector<?>) phone.get("BlockStack", "blocks");
    }

    /** The pause menu's last item: to the main menu, saving the game. */
    private void saveToMainMenu() throws Exception {
        phone.press(SOFT_RIGHT);
        // Screen 4 must be up before the next keys, or they would reach the playing board instead
        // of the menu.
        phone.waitScreen(4);
        phone.press(DOWN, DOWN, FIRE);
        phone.waitScreen(2);
    }

    /** A piece of the same kind right under the new one: it cannot enter. */
    private void gameOverWithScore(int score) throws Exception {
        phone.toLevel();
        // A falling piece at row -1 above an identical one at row 0 in the same column overlaps it
        // as soon as play starts.
        phone.board(phone.piece(5, -1, 0, 0, 0, 0), phone.piece(5, 0, 0, 0, 0, 0));
        // The score is set before play, so the recorded high score is exactly this value.
        phone.set("BlockStack", "score", score);
        phone.play();
        // Block state 3 is game over; FIRE then leaves it for the main menu, screen 2.
        Phone.waitFor("game over", () -> phone.blockState() == 3);
        phone.press(FIRE);
        phone.waitScreen(2);
    }

    @Test
    public void startAsksForSoundThenLoadsTheTitleAndTheMenu() throws Exception {
        // The game opens on the sound question, whose only line is string 38.
        phone.waitScreen(0);
        assertEquals(Arrays.asList(phone.text(38)), lines());
        assertEquals(phone.text(21), phone.get("MainCanvas", "leftSoftKey"));
        phone.press(FIRE);
        // Step 2 of screen 1 has loaded the splash image; step 3 adds the prompt, whose wrapped
        // lines join back into string 0.
        Phone.waitFor("the title", () -> phone.screen() == 1 && phone.step() == 2);
        assertNotNull(phone.get("MainCanvas", "splashImage"));
        Phone.waitFor("the title's prompt", () -> phone.step() == 3);
        assertEquals(phone.text(0), String.join(" ", lines()));
        assertEquals(true, phone.get("MainCanvas", "soundOn"));
        assertEquals(true, phone.call("SoundManager", "isEnabled"));
        // Key 5 at the title prompt goes on to the main menu.
        phone.press(Phone.KEY_NUM5);
        phone.waitScreen(2);

        // Relaunching keeps the memory record store but asks again; answering with SOFT_RIGHT
        // through toMenu(false) must turn sound off in both places.
        phone.stop();
        phone.launch();
        phone.toMenu(false);
        assertEquals(false, phone.get("MainCanvas", "soundOn"));
        assertEquals(false, phone.call("SoundManager", "isEnabled"));
    }

    @Test
    public void mainMenuMovesWithinItsItemsAndOpensEachScreen() throws Exception {
        phone.toMenu(false);
        // Seven items with the default descriptor, which includes the more-games entry.
        assertEquals(7, ((String[]) phone.get("MainCanvas", "mainMenuItems")).length);
        // UP on the first item keeps index 0 rather than wrapping to the last.
        phone.press(UP);
        assertEquals(0, selected());
        // play, high scores, settings, help, about, more games (no screen of its own), exit
        int[] screens = {12, 9, 10, 6, 7, 2, 8};
        // Each pass opens the selected item, backs out with SOFT_RIGHT, checks the menu kept its
        // index, then moves down one.
        for (int item = 0; item < screens.length; item++) {
            phone.press(FIRE);
            // More games, marked 2, opens no screen of its own, so the loop waits for the main
            // menu straight away.
            if (screens[item] != 2) {
                phone.waitScreen(screens[item]);
                phone.press(SOFT_RIGHT);
            }
            phone.waitScreen(2);
            assertEquals(item, selected());
            phone.press(DOWN);
        }
        // The DOWN after exit leaves the index at 6: the menu does not wrap.
        assertEquals(6, selected());
    }

    @Test
    public void newGameOffersTheUnlockedLevels() throws Exception {
        phone.toMenu(false);
        // Three unlocked levels let the selector cover indexes 0 to 2.
        phone.set("MainCanvas", "levelCount", (byte) 3);
        phone.press(FIRE);
        phone.waitScreen(12);
        phone.press(LEFT);
        assertEquals(0, phone.get("MainCanvas", "selectedLevel"));
        // Three RIGHTs from 0 stop at 2, the last unlocked index.
        phone.press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, phone.get("MainCanvas", "selectedLevel"));
        phone.press(LEFT);
        // The label is one-based: selectedLevel 1 is shown as <2>, and FIRE starts BlockStack
        // level 2.
        assertEquals(phone.text(15) + "<2>", text(((Object[]) phone.get("MainCanvas", "menuEntries"))[0]));
        phone.press(FIRE);
        Phone.waitFor("the level's intro", () -> phone.screen() == 3 && phone.blockState() == 9);
        assertEquals(2, phone.get("BlockStack", "level"));
        assertEquals(phone.text(15) + 2, text(phone.get("BlockStack", "titleStr")));
        phone.play();
    }

    @Test
    public void playFallsMovesTurnsAndDrops() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        Object piece = phone.piece(5, -1, 0, 0, 0, 0);
        phone.board(piece);
        phone.play();
        // speed is read before the fall; the gap between two row steps must match it within 200
        // ms.
        int speed = (Integer) phone.get("BlockStack", "speed");
        int first = y(piece);
        // Timing starts at the first row step, so the measured gap runs from one step to the next.
        Phone.waitFor("a row down", () -> y(piece) == first + 1);
        long start = System.currentTimeMillis();
        Phone.waitFor("another row down", () -> y(piece) == first + 2);
        assertEquals(speed, System.currentTimeMillis() - start, 200);

        phone.press(LEFT);
        assertEquals(4, x(piece));
        phone.press(RIGHT);
        assertEquals(5, x(piece));
        // FIRE turns the piece: direction goes from 0 to 1.
        phone.press(FIRE);
        assertEquals(1, direction(piece));
        phone.press(DOWN);
        // lying on the floor, then left on the stack when the next piece comes
        Phone.waitFor("the next piece", () -> blocks().contains(piece));
        // Turned to direction 1, the bar's cells all lie in pattern row 2, so y + 2 is the row it
        // rests on, 17.
        assertEquals(17, y(piece) + 2);
        // Once it is stacked, newBlock holds a different piece.
        assertNotSame(piece, phone.falling());
    }

    @Test
    public void movesStopAtTheWallsAndAtPiecesOfTheSameKind() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        Object piece = phone.piece(5, -1, 0, 0, 0, 0);
        // The second piece has the same type at x 3, so a second LEFT from x 4 would overlap it
        // and is refused.
        phone.board(piece, phone.piece(3, 0, 0, 0, 0, 0));
        phone.play();
        phone.press(LEFT, LEFT);
        assertEquals(4, x(piece));
        // Nine RIGHTs stop at 12, where the wall blocks this pattern.
        phone.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(12, x(piece));
    }

    @Test
    public void joinsScoreAndClearTheirPiecesThenWhatLayOnThemFalls() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        Object base = phone.piece(5, 13, 0, 0, 0, 0);
        Object upper = phone.piece(5, 8, 0, 0, 0, 0);
        Object man = phone.piece(4, -1, 1, 0, 0, 0);
        // The man, type 1, falls in column 4 onto the base; upper sits five rows above the base.
        phone.board(man, base, upper);
        phone.play();
        phone.press(DOWN);
        // Block state 2 is the join, state 1 play with the next piece.
        Phone.waitFor("the join", () -> phone.blockState() == 2);
        Phone.waitFor("the next piece", () -> phone.blockState() == 1);
        assertEquals(10, phone.score());
        // Base and man are cleared; upper then falls from row 8 into the base's old row, 13.
        assertEquals(Arrays.asList(upper), blocks());
        assertEquals(13, y(upper));

        // a bonus block joins whatever it lands on, for half the points
        phone.set("BlockStack", "newBlock", phone.piece(5, -1, -1, 1, 10, 0));
        phone.press(DOWN);
        Phone.waitFor("the bonus block's join", () -> phone.score() == 15);
        assertTrue(blocks().isEmpty());
    }

    @Test
    public void aNewPieceThatCannotEnterEndsTheGameAndRecordsItsScore() throws Exception {
        phone.toMenu(false);
        gameOverWithScore(40);
        // Slot 0 holds the best score and its name.
        int[] scores = (int[]) phone.get("MainCanvas", "slotScores");
        String[] names = (String[]) phone.get("MainCanvas", "slotNames");
        assertEquals(40, scores[0]);
        String today = new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date());
        // A recorded score is named by the date and time it was set, as dd.MM.yy HH:mm.
        assertTrue(names[0], names[0].matches(today + " \\d\\d:\\d\\d"));
        assertEquals(0, scores[1]);
        // An empty slot holds score 0 and string 51 as its name.
        assertEquals(phone.text(51), names[1]);
    }

    @Test
    public void reachingTheTargetGoesToTheNextFasterLevelOnlyInTheFullVersion() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        // A bonus block falls onto a type-0 piece at x 5; a type-7 piece at x 7 waits for the
        // second bonus.
        phone.board(phone.piece(5, -1, -1, 1, 10, 0), phone.piece(5, 13, 0, 0, 0, 0), phone.piece(7, 13, 0, 0, 0, 0));
        // levelScore starts close enough to the target that one 5-point join reaches it.
        phone.set("BlockStack", "levelScore", 75);
        phone.play();
        phone.press(DOWN);
        Phone.waitFor("the join", () -> phone.score() == 5);
        // the trial stays on its level
        Phone.waitFor("the next piece", () -> phone.blockState() == 1);
        assertEquals(1, phone.get("BlockStack", "level"));

        // runningFromSite marks the full version; with it the next join reaching the target moves
        // on to level 2.
        phone.set("GMidlet", "runningFromSite", true);
        phone.set("BlockStack", "newBlock", phone.piece(7, -1, -1, 1, 10, 0));
        phone.press(DOWN);
        Phone.waitFor("the next level", () -> phone.blockState() == 8);
        assertEquals(2, phone.get("BlockStack", "level"));
        // Reaching level 2 also unlocks it, stored as levelCount.
        assertEquals((byte) 2, phone.get("MainCanvas", "levelCount"));
        phone.press(FIRE);
        Phone.waitFor("the level's intro", () -> phone.blockState() == 9);
        // Level 2 falls faster: 800 - 65 ms per row.
        assertEquals(800 - 65, phone.get("BlockStack", "speed"));
        phone.play();

        saveToMainMenu();
        phone.press(FIRE);
        phone.waitScreen(12);
        // With a saved game, the first entry continues it, so DOWN reaches the level selector and
        // RIGHT picks index 1, the level just unlocked.
        phone.press(DOWN, RIGHT);
        assertEquals(1, phone.get("MainCanvas", "selectedLevel"));
    }

    @Test
    public void pauseMenuContinuesTogglesSoundAndSavesTheGame() throws Exception {
        phone.toMenu(true);
        phone.toLevel();
        phone.play();
        Object piece = phone.falling();
        phone.press(SOFT_RIGHT);
        phone.waitScreen(4);
        String[] items = (String[]) phone.get("MainCanvas", "menuItems");
        // Item 1 is the sound label followed by string 10 while sound is on.
        assertEquals(phone.text(9) + phone.text(10), items[1]);
        int row = y(piece);
        // With the pause menu open the piece must not fall, even over a second.
        Thread.sleep(1200);
        assertEquals(row, y(piece));

        // The game rewrites items in place, so the same array now shows string 11.
        phone.press(DOWN, FIRE);
        assertEquals(false, phone.get("MainCanvas", "soundOn"));
        assertEquals(phone.text(9) + phone.text(11), items[1]);
        // UP, FIRE is continue: play resumes with the same falling object, not a copy.
        phone.press(UP, FIRE);
        phone.waitScreen(3);
        assertSame(piece, phone.falling());
        Phone.waitFor("play again", () -> y(piece) > row);

        saveToMainMenu();
        phone.press(FIRE);
        phone.waitScreen(12);
        assertEquals(true, phone.get("MainCanvas", "hasSavedGame"));
        // After a save, the first level-select entry becomes string 17 in place of the level
        // selector.
        assertEquals(phone.text(17), text(((Object[]) phone.get("MainCanvas", "menuEntries"))[0]));
    }

    @Test
    public void savedGameContinuesWithItsPiecesTurnedThenANewGameRecordsItsScore() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        // The stacked piece is reversed, with variant 2 and direction 3, so every field it saves
        // differs from the defaults.
        Object stacked = phone.piece(3, 10, 0, 1, 2, 3);
        phone.board(phone.piece(5, -1, 1, 0, 1, 0), stacked);
        phone.set("BlockStack", "score", 30);
        phone.play();
        // FIRE turns the falling piece to direction 1 before saving.
        phone.press(FIRE);
        Object falling = phone.falling();
        assertEquals(1, direction(falling));
        saveToMainMenu();
        // The game is paused while saving, so this is still the row at which it was saved.
        int row = y(falling);

        phone.press(FIRE);
        phone.waitScreen(12);
        // FIRE on the first entry continues the saved game.
        phone.press(FIRE);
        Phone.waitFor("the level's intro", () -> phone.screen() == 3 && phone.blockState() == 9);
        assertEquals(1, phone.get("BlockStack", "level"));
        assertEquals(30, phone.score());
        Object restored = phone.falling();
        assertNotSame(falling, restored);
        // The restored piece is a new object in the same place, and its turn survives as
        // direction, offset and planned direction, all 1.
        assertEquals(Arrays.asList(5, row, 1, 1, 1), Arrays.asList(x(restored), y(restored), direction(restored),
                (int) (Byte) Phone.get(restored, "offset"), phone.call(restored, "getDirection", false)));
        assertEquals(1, blocks().size());
        Object piece = blocks().get(0);
        // Each saved field of the stacked piece must come back unchanged.
        for (String field : new String[] {"x", "y", "direction", "offset", "type", "reversed", "variant", "count"}) {
            assertEquals(field, Phone.get(stacked, field), Phone.get(piece, field));
        }
        assertEquals(3, phone.call(piece, "getDirection", false));
        phone.play();
        Phone.waitFor("a row down", () -> y(restored) == row + 1);
        // Falling after the restore keeps the saved turn.
        assertEquals(1, direction(restored));

        saveToMainMenu();
        phone.press(FIRE);
        phone.waitScreen(12);
        // DOWN, FIRE starts a new game from the selector instead of continuing; the saved game's
        // score 30 is then recorded and the new game starts at 0.
        phone.press(DOWN, FIRE);
        Phone.waitFor("the level's intro", () -> phone.screen() == 3 && phone.blockState() == 9);
        assertEquals(30, ((int[]) phone.get("MainCanvas", "slotScores"))[0]);
        assertEquals(0, phone.score());
    }

    @Test
    public void hidingOrPausingTheMidletStopsPlay() throws Exception {
        phone.toMenu(false);
        phone.toLevel();
        phone.play();
        Object piece = phone.falling();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the game canvas, and the game answers by opening the
        // pause menu, screen 4.
        display.setCurrent(new Form(""));
        Phone.waitFor("the pause menu", () -> phone.screen() == 4);
        int row = y(piece);
        Thread.sleep(1200);
        assertEquals(row, y(piece));
        // Back on the game screen, isHidden stays true until a key arrives.
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.get("GMidlet", "gameScreen"));
        Thread.sleep(300);
        assertEquals(true, phone.get("MainCanvas", "isHidden"));
        // Key 5 clears isHidden and leaves the pause menu open.
        phone.press(Phone.KEY_NUM5);
        assertEquals(false, phone.get("MainCanvas", "isHidden"));
        assertEquals(4, phone.screen());
        phone.press(FIRE);
        phone.waitScreen(3);
        Phone.waitFor("play again", () -> y(piece) > row);

        // A pause from the application manager stops the fall and opens the pause menu too.
        phone.pauseApp();
        int paused = y(piece);
        Thread.sleep(1200);
        assertEquals(paused, y(piece));
        assertEquals(4, phone.screen());
    }

    @Test
    public void highScoresListTenBestFirstDatedAndScroll() throws Exception {
        phone.toMenu(false);
        // Twelve scores in no order; only the ten best should stay.
        int[] games = {30, 120, 10, 50, 90, 70, 20, 110, 60, 40, 100, 80};
        for (int score : games) {
            phone.set("BlockStack", "score", score);
            // Scores are recorded directly, without playing a game for each.
            phone.call("BlockStack", "recordScore");
        }
        phone.press(DOWN, FIRE);
        phone.waitScreen(9);
        Object[][] table = (Object[][]) phone.get("MainCanvas", "tableColumns");
        for (int i = 0; i < 10; i++) {
            assertEquals(String.valueOf(i + 1), text(table[0][i]));
            assertTrue(text(table[1][i]), text(table[1][i]).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
            // Ranks 1 to 10 hold 120 down to 30 in tens, so 10 and 20 were dropped.
            assertEquals(String.valueOf(120 - 10 * i), text(table[2][i]));
        }
        int visible = (Integer) phone.get("MainCanvas", "visibleCount");
        // The ten rows are more than fit on screen, so the table scrolls by visibleCount.
        assertTrue(visible < 10);
        phone.press(DOWN);
        assertEquals(visible, phone.get("MainCanvas", "firstVisibleIndex"));
        phone.press(DOWN);
        // A second DOWN leaves the first visible row where it is.
        assertEquals(visible, phone.get("MainCanvas", "firstVisibleIndex"));
        phone.press(UP);
        assertEquals(0, phone.get("MainCanvas", "firstVisibleIndex"));
    }

    @Test
    public void settingsTurnSoundOffAndOn() throws Exception {
        phone.toMenu(true);
        phone.press(DOWN, DOWN, FIRE);
        phone.waitScreen(10);
        // The game updates this array in place, so the later checks read it without fetching it
        // again.
        String[] label = (String[]) phone.get("MainCanvas", "optionLabels");
        assertEquals(phone.text(9) + phone.text(10), label[0]);
        // FIRE toggles sound off: the label gets string 11 and SoundManager is disabled; FIRE
        // again enables it.
        phone.press(FIRE);
        assertEquals(phone.text(9) + phone.text(11), label[0]);
        assertEquals(false, phone.call("SoundManager", "isEnabled"));
        phone.press(FIRE);
        assertEquals(true, phone.call("SoundManager", "isEnabled"));
        phone.press(SOFT_RIGHT);
        phone.waitScreen(2);
    }

    @Test
    public void helpAndAboutWrapTheirTextsToTheScreenAndScroll() throws Exception {
        phone.toMenu(false);
        phone.press(DOWN, DOWN, DOWN, FIRE);
        phone.waitScreen(6);
        List<String> help = lines();
        // The wrapped lines, joined with single spaces, give back string 41.
        assertEquals(phone.text(41), String.join(" ", help));
        for (Object line : (Object[]) phone.get("MainCanvas", "listItems")) {
            // Each line's width is at most 240 - 8, or 232.
            assertTrue(line.toString(), (Integer) Phone.get(line, "width") <= 240 - 8);
        }
        int visible = (Integer) phone.get("MainCanvas", "visibleCount");
        assertTrue(visible < help.size());
        phone.press(DOWN);
        assertEquals(visible, phone.get("MainCanvas", "firstVisibleIndex"));
        phone.press(UP);
        assertEquals(0, phone.get("MainCanvas", "firstVisibleIndex"));
        phone.press(SOFT_RIGHT);
        phone.waitScreen(2);

        phone.press(DOWN, FIRE);
        phone.waitScreen(7);
        // About has three lines; the second is string 43 with the version 1.0.0 appended.
        assertEquals(Arrays.asList(phone.text(42), phone.text(43) + "1.0.0", phone.text(45)), lines());
    }

    @Test
    public void moreGamesShowsOnlyWithASiteAndAsksTheDeviceToOpenIt() throws Exception {
        phone.toMenu(false);
        // With a site in the descriptor, item 5 is the more-games entry, string 14.
        assertEquals(phone.text(14), ((String[]) phone.get("MainCanvas", "mainMenuItems"))[5]);
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // The emulator reports the game's request to open a URL as a message, which Phone collects
        // in requests.
        Phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        assertEquals(Arrays.asList("http://localhost/pairs/"), Phone.requests);
        phone.waitScreen(2);
        phone.stop();

        File jad = new File("target/nosite.jad");
        // A copy of the built descriptor without its SiteURL lines; a phone started on it must
        // drop the more-games item.
        List<String> lines = new ArrayList<String>(Files.readAllLines(new File("target/pairs.jad").toPath()));
        lines.removeIf(line -> line.startsWith("SiteURL"));
        Files.write(jad.toPath(), lines);
        phone = new Phone(jad.getPath());
        phone.toMenu(false);
        assertFalse(Arrays.asList((String[]) phone.get("MainCanvas", "mainMenuItems")).contains(phone.text(14)));
    }

    @Test
    public void trialEndsInTheBuyScreen() throws Exception {
        phone.toMenu(false);
        // The default descriptor runs the trial.
        assertEquals(false, phone.get("GMidlet", "runningFromSite"));
        phone.toLevel();
        phone.play();
        // Cutting timeRemaining ends the trial soon, on buy screen 32.
        phone.set("MainCanvas", "timeRemaining", 500);
        phone.waitScreen(32);
        assertEquals(phone.text(56), phone.get("MainCanvas", "leftSoftKey"));
        assertEquals(phone.text(55), String.join(" ", lines()));
        phone.press(FIRE);
        Phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        // FIRE on the buy screen asks the device to open string 53.
        assertEquals(Arrays.asList(phone.text(53)), Phone.requests);
        phone.waitScreen(2);

        phone.press(FIRE);
        phone.waitScreen(12);
        phone.press(FIRE);
        // After the trial has ended, choosing play leads straight back to the buy screen, where
        // SOFT_RIGHT ends the MIDlet.
        phone.waitScreen(32);
        phone.press(SOFT_RIGHT);
        Phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        phone.toMenu(false);
        // Six DOWNs reach exit, whose screen 8 asks with string 39.
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        phone.waitScreen(8);
        assertEquals(Arrays.asList(phone.text(39)), lines());
        // SOFT_RIGHT declines and returns to the menu; the second time FIRE confirms and the
        // MIDlet ends.
        phone.press(SOFT_RIGHT);
        phone.waitScreen(2);
        phone.press(FIRE);
        phone.waitScreen(8);
        phone.press(FIRE);
        Phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void highScoresLevelsAndTheSavedGameOutlastARestart() throws Exception {
        phone.toMenu(false);
        // Levels are unlocked directly so that their count can be checked after a restart.
        phone.set("MainCanvas", "levelCount", (byte) 4);
        gameOverWithScore(40);
        phone.toLevel();
        phone.play();
        saveToMainMenu();
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        phone.waitScreen(8);
        phone.press(FIRE);
        Phone.waitFor("the MIDlet to end", () -> !phone.running());

        // launch keeps the memory record store, so the score, levels and saved game come back.
        phone.launch();
        assertEquals(40, ((int[]) phone.get("MainCanvas", "slotScores"))[0]);
        assertEquals((byte) 4, phone.get("MainCanvas", "levelCount"));
        assertEquals(true, phone.get("MainCanvas", "hasSavedGame"));
    }

    @Test
    public void musicPlaysInTheMenusStopsInPlayAndFollowsMute() throws Exception {
        phone.toMenu(true);
        assertTrue(soundPlaying());
        phone.toLevel();
        // Entering the level's intro stops the menu music.
        assertFalse(soundPlaying());
        phone.play();
        saveToMainMenu();
        // Polled, because the music may start again only after the menu is shown.
        Phone.waitFor("the music", this::soundPlaying);
        phone.press(DOWN, DOWN, FIRE);
        phone.waitScreen(10);
        // Muting in settings stops the music, and unmuting starts it again.
        phone.press(FIRE);
        assertFalse(soundPlaying());
        phone.press(FIRE);
        assertTrue(soundPlaying());
    }
}
