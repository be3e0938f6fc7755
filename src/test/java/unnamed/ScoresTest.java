/*
 * Covers storing scores in the local record store, submitting them to the score board, and listing
 * the local and global tables. Before each test a ScoreBoard is started on a free port and set as
 * the JVM's HTTP proxy, so requests to the board's host, both from the game and from ask, reach it
 * by path. After each test the board is stopped. Most tests play one game to the upload prompt,
 * fill in the form, and pass a command found by its label to hero.commandAction, then check the
 * store and the board.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scoreboard.ScoreBoard;

public class ScoresTest {

    private ScoreBoard board;

    /** The score board stand-in as the game's HTTP proxy, as the start command sets it. */
    @Before
    public void board() throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back.
        board = ScoreBoard.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(board.port()));
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    private static String ask(String page) throws Exception {
        // Through the proxy the board's host name is never looked up. The \\A delimiter reads the
        // whole body as one token, and a reply with no content gives an empty result.
        try (InputStream in = new URL("http://www.scoreboard.example/backend/" + page).openStream()) {
            Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return text.hasNext() ? text.next() : "";
        }
    }

    /** After a game, the upload prompt's soft key opens the save form; the player fills it in. */
    private static Form saveForm(Hero_N60 hero, int softKey, String name) throws Exception {
        Phone.gameOver(hero.canvas);
        Phone.press(hero.canvas, softKey);
        Phone.waitFor(() -> Phone.current(hero) instanceof Form);
        Form form = (Form) Phone.current(hero);
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(name + "@mail.example");
        ((TextField) form.get(2)).setString("NZ");
        // Form items 0, 1 and 2 are the name, email and country fields, in the order in which the
        // stored record's fields come back.
        return form;
    }

    private static void backAtTheMenu(Hero_N60 hero) throws Exception {
        Phone.waitFor(() -> Phone.current(hero) == hero.canvas);
        assertTrue(hero.canvas.menuActive);
        assertFalse(hero.canvas.showUpload);
    }

    @Test
    public void noStoresTheRecordOnlyAndTheNextFormIsPrefilled() throws Exception {
        Hero_N60 hero = Phone.start();
        Form form = saveForm(hero, Phone.RIGHT_SOFT, "Ann");
        hero.commandAction(Phone.command(form, "\u4fdd\u5b58"), form);
        backAtTheMenu(hero);
        RecordEnumeration stored = hero.enumerateRecords();
        assertEquals(1, stored.numRecords());
        ScoreRecord record = ScoreRecord.fromBytes(stored.nextRecord());
        assertArrayEquals(new String[] {"Ann", "Ann@mail.example", "NZ"}, record.fields);
        // The right soft key stores the record with score 1 and submits nothing, so the board's
        // top list is empty.
        assertEquals("1", record.getScore());
        assertEquals("", ask("globalhighscore.asp?game=HERO&top=10"));

        Phone.gameOver(hero.canvas);
        Phone.press(hero.canvas, Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.current(hero) instanceof Form);
        // A second game's form comes filled with the stored name, email and country.
        form = (Form) Phone.current(hero);
        assertEquals("Ann", ((TextField) form.get(0)).getString());
        assertEquals("Ann@mail.example", ((TextField) form.get(1)).getString());
        assertEquals("NZ", ((TextField) form.get(2)).getString());
    }

    @Test
    public void yesStoresTheRecordAndSubmitsItToTheBoard() throws Exception {
        Hero_N60 hero = Phone.start();
        Form form = saveForm(hero, Phone.LEFT_SOFT, "Bo Lee&Co");
        hero.commandAction(Phone.command(form, "\u4fdd\u5b58"), form);
        backAtTheMenu(hero);
        assertEquals(1, hero.enumerateRecords().numRecords());
        // The left soft key also submits. The name reaches the board as Bo_Lee&Co: the space has
        // become an underscore, and since the board splits the query on '&', the '&' must have
        // arrived encoded to survive.
        assertEquals("Bo_Lee&Co~~0", ask("globalhighscore.asp?game=HERO&top=10"));
    }

    @Test
    public void aFailedSubmitOffersCancelAndRetry() throws Exception {
        Hero_N60 hero = Phone.start();
        // With the board stopped the submit fails: the form stays, its command with the escaped
        // label is gone, and its last item holds the escaped text. The cancel command then returns
        // to the menu.
        board.stop();
        Form form = saveForm(hero, Phone.LEFT_SOFT, "Cy");
        hero.commandAction(Phone.command(form, "\u4fdd\u5b58"), form);
        assertSame(form, Phone.current(hero));
        assertNull(Phone.command(form, "\u4fdd\u5b58"));
        assertEquals("\u8fde\u63a5\u5931\u8d25", ((StringItem) form.get(form.size() - 1)).getText());
        hero.commandAction(Phone.command(form, "\u53d6\u6d88"), form);
        backAtTheMenu(hero);

        Form again = saveForm(hero, Phone.LEFT_SOFT, "Di");
        hero.commandAction(Phone.command(again, "\u4fdd\u5b58"), again);
        // Restarted on the same port so the proxy setting still reaches it before the retry.
        board = ScoreBoard.start(board.port());
        hero.commandAction(Phone.command(again, "\u91cd\u8bd5"), again);
        backAtTheMenu(hero);
        assertEquals("Di~~0", ask("globalhighscore.asp?game=HERO&top=10"));
        // Two records, one per game: Cy's record was kept though its submit failed, and the retry
        // added none.
        assertEquals(2, hero.enumerateRecords().numRecords());
    }

    @Test
    public void theLocalTableListsStoredRecordsBestFirst() throws Exception {
        Hero_N60 hero = Phone.start(new ScoreRecord("a::::::", 1, "1"), new ScoreRecord("c::::::", 1, "3"),
                new ScoreRecord("b::::::", 1, "2"));
        // The records were stored with scores 1, 3, 2, and the enumeration yields 3, 2, 1, so it
        // comes sorted best first.
        RecordEnumeration table = hero.enumerateRecords();
        for (String score : new String[] {"3", "2", "1"}) {
            assertEquals(score, ScoreRecord.fromBytes(table.nextRecord()).getScore());
        }
        Phone.select(hero.canvas, 3);
        Phone.press(hero.canvas, Canvas.FIRE);
        assertTrue(hero.canvas.paused);
        Phone.press(hero.canvas, Canvas.FIRE);
        assertFalse(hero.canvas.paused);
    }

    private static Form fetchTheBoard(Hero_N60 hero) throws Exception {
        Phone.press(hero.canvas, Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current(hero) instanceof Form);
        return (Form) Phone.current(hero);
    }

    @Test
    public void theGlobalBoardListsTheTopTenWithABackCommand() throws Exception {
        Hero_N60 hero = Phone.start();
        // Item 4 opens the global board page, where the left soft key fetches the board into a
        // Form.
        Phone.select(hero.canvas, 4);
        Phone.press(hero.canvas, Canvas.FIRE);
        assertTrue(hero.canvas.paused);

        Form empty = fetchTheBoard(hero);
        assertEquals("only the heading for an empty board", 1, empty.size());
        hero.commandAction(Phone.command(empty, "\u8fd4\u56de"), empty);
        Phone.waitFor(() -> Phone.current(hero) == hero.canvas);

        // Twelve players with scores 10 to 120 are submitted straight to the board. The top ten
        // run from p12 at 120 down to p3 at 30, so the form holds the heading plus ten numbered
        // lines, each ending in a newline, 11 items in all.
        for (int i = 1; i <= 12; i++) {
            ask("scoresubmission.asp?game=HERO&name=p" + i + "&score=" + i * 10 + "&series=N60&email=&country=");
        }
        Form list = fetchTheBoard(hero);
        assertEquals(11, list.size());
        assertEquals("1. p12 - 120\n", ((StringItem) list.get(1)).getText());
        assertEquals("10. p3 - 30\n", ((StringItem) list.get(10)).getText());
        assertNotNull(Phone.command(list, "\u8fd4\u56de"));
    }

    @Test
    public void aBoardReplyThatArrivesInTwoPartsIsListedWhole() throws Exception {
        // This server sends the first 5 bytes, Ann~~, then the rest 300 ms later. Both entries
        // being listed shows the game reads to the end of the reply, not just what arrives first.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] reply = "Ann~~20~~Bo~~10".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply, 0, 5);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            out.write(reply, 5, reply.length - 5);
            out.close();
        });
        slow.start();
        // Only the port changes, since the proxy host is still 127.0.0.1. The next test's @Before
        // sets the port back.
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            Hero_N60 hero = Phone.start();
            Phone.select(hero.canvas, 4);
            Phone.press(hero.canvas, Canvas.FIRE);
            Form list = fetchTheBoard(hero);
            assertEquals(3, list.size());
            assertEquals("2. Bo - 10\n", ((StringItem) list.get(2)).getText());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void aFailedFetchShowsTheErrorAlertThenTheCanvas() throws Exception {
        Hero_N60 hero = Phone.start();
        // With nothing listening, the fetch shows an ERROR alert, which then gives way to the
        // canvas.
        board.stop();
        Phone.select(hero.canvas, 4);
        Phone.press(hero.canvas, Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current(hero) instanceof Alert);
        assertEquals(javax.microedition.lcdui.AlertType.ERROR, ((Alert) Phone.current(hero)).getType());
        Phone.waitFor(() -> Phone.current(hero) == hero.canvas);
    }

    @Test
    public void aRecordKeepsItsLevelScoreAndFieldsThroughItsBytes() throws Exception {
        // The fields go in joined by ::, with level 3 and score 250, and come back from the bytes
        // unchanged. The name, email and country getters are static, so they read state held by
        // the class, not by this record.
        ScoreRecord record = ScoreRecord.fromBytes(new ScoreRecord("Ann::a@mail.example::NZ::", 3, "250").toBytes());
        assertEquals(3, record.getLevel());
        assertEquals("250", record.getScore());
        assertArrayEquals(new String[] {"Ann", "a@mail.example", "NZ"}, record.fields);
        assertEquals("Ann", ScoreRecord.getName());
        assertEquals("a@mail.example", ScoreRecord.getEmail());
        assertEquals("NZ", ScoreRecord.getCountry());
    }

    @Test
    public void theComparatorPutsHigherScoresFirst() throws Exception {
        byte[] ten = new ScoreRecord("a::::::", 1, "10").toBytes();
        byte[] twenty = new ScoreRecord("b::::::", 1, "20").toBytes();
        ScoreComparator comparator = new ScoreComparator();
        // compare returns 1 when the first score is lower, so sorting with it puts higher scores
        // first. Equal scores give 0.
        assertEquals(1, comparator.compare(ten, twenty));
        assertEquals(-1, comparator.compare(twenty, ten));
        assertEquals(0, comparator.compare(ten, ten));
    }

    @Test
    public void aStoredScoreThatIsNoNumberCountsAsNoBest() throws Exception {
        // The score many cannot be read as a number, so maxScore stays 0, while lastLevel still
        // takes the record's 2 and the canvas starts at currentLevel 0.
        Hero_N60 hero = Phone.start(new ScoreRecord("a::::::", 2, "many"));
        assertEquals(0, hero.maxScore);
        assertEquals(2, hero.lastLevel);
        assertEquals(0, hero.canvas.currentLevel);
    }
}
