/*
 * MIDlet that starts the game canvas on its own thread, keeps scores in the "Street" record store
 * and exchanges scores with an HTTP scoreboard. showSaveForm collects name, email and country,
 * prefilled from the last stored record. Its save command writes a ScoreRecord, then either
 * submits it online or resumes the game, as the auto flag chose. initScreens shows the rank form
 * and fills it with the top ten, parsed from a reply separated by "~~". resumeGame rebuilds
 * maxScore from the stored records before returning to the canvas.
 */
package unnamed;

import app.Navigator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Hero_N60 extends MIDlet implements CommandListener {

    public MainCanvas canvas;
    private Form scoreForm;
    private Form rankForm;
    private Command saveCommand;
    private Command okCommand;
    private Command retryCommand;
    private Command cancelCommand;
    private TextField nameField;
    private TextField emailField;
    private TextField countryField;
    /**
     * The saved values prefill the save form; loadRecords copies them from the ScoreRecord
     * statics.
     */
    private String savedEmail = "";
    private String savedCountry = "";

    private String savedName = "";

    /**
     * Set by showSaveForm; it decides whether saving also submits the score online.
     */
    private boolean autoSubmit;

    private RecordStore recordStore;
    private RecordEnumeration recordEnum;
    /**
     * The level passed to showSaveForm, stored in the record and sent with the submission.
     */
    private int gameLevel;
    /**
     * Level of the last record loadRecords read; it is reset to 0 only on the first startGame.
     */
    public int lastLevel;
    /**
     * Highest numeric score among the stored records; resumeGame zeroes it and recomputes it.
     */
    public int maxScore;
    /**
     * Rows of name and score parsed from the server reply.
     */
    private String[][] highScores;
    private String responseText;
    private Command backCommand;
    private Alert errorAlert;
    private boolean initialized;

    public void resetRank() {
        lastLevel = 0;
    }

    public void pauseApp() {
    }

    /**
     * Each call creates a new canvas and thread; resetRank runs only on the first call, guarded by
     * initialized.
     */
    public void startGame() {
        if (!initialized) {
            initialized = true;
            resetRank();
        }
        canvas = new MainCanvas(this);
        Navigator.show(canvas);
        try {
            new Thread(canvas).start();
        } catch (Exception e) {
        }
        // loadRecords runs after the canvas exists because it pushes the best score into
        // canvas.setLevel.
        try {
            recordStore = RecordStore.openRecordStore("Street", true);
            loadRecords();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the canvas before dropping the reference, then hands control to Navigator.
     */
    public void destroyApp(boolean unconditional) {
        canvas.stop();
        canvas = null;
        System.out.println("Destro Game");
        Navigator.exit(4);
    }

    /**
     * Builds a fresh form and fresh commands on each call, so the identity checks in commandAction
     * refer to this latest set. Only save is added here; retry and cancel appear only after a
     * failed submission.
     */
    public final void showSaveForm(int level, boolean auto) {
        try {
            gameLevel = level;
            saveCommand = new Command("\u4fdd\u5b58", Command.ITEM, 2);
            okCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
            
            retryCommand = new Command("\u91cd\u8bd5", Command.SCREEN, 1);
            cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
            nameField = new TextField("\u4f60\u7684\u540d\u5b57", "", 15, TextField.ANY);
            emailField = new TextField("\u4f60\u7684Email", "", 40, TextField.ANY);
            countryField = new TextField("\u4f60\u7684\u56fd\u7c4d", "", 15, TextField.ANY);
            scoreForm = new Form("\u5f97\u5206\u8bb0\u5f55");
            nameField.setString(savedName);
            emailField.setString(savedEmail);
            countryField.setString(savedCountry);
            scoreForm.append(nameField);
            scoreForm.append(emailField);
            scoreForm.append(countryField);
            scoreForm.addCommand(saveCommand);
            scoreForm.setCommandListener(this);
            this.autoSubmit = auto;
            Navigator.show(scoreForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rank form is shown first, and the fetch then runs on the calling thread, so the form
     * stays empty until the reply is parsed.
     */
    public final void initScreens(MainCanvas canvas) {
        this.canvas = canvas;
        backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 1);
        errorAlert = new Alert("\u8fde\u63a5\u9519\u8bef");
        errorAlert.setString("\u4e0d\u80fd\u4ece\u670d\u52a1\u5668\u68c0\u7d22\u5230\u6570\u636e.");
        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(3000);
        rankForm = new Form("\u5f97\u5206\u5217\u8868");
        rankForm.setCommandListener(this);
        Navigator.show(rankForm);
        fetchHighScores();
    }

    public final void fetchHighScores() {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            highScores = new String[11][2];
            responseText = "";

            connection = (HttpConnection) Connector.open(
                    "http://www.scoreboard.example/backend/globalhighscore.asp?game=HERO&series=N60&top=10");
            stream = connection.openInputStream();

            // The results of getType and getResponseCode are discarded; only the length is used.
            connection.getType();
            int len = (int) connection.getLength();

            connection.getResponseCode();
            // With a known length the body is read in full. With length -1 it is read byte by
            // byte until end of stream. Each byte becomes one char, so only single-byte text
            // arrives intact.
            if (len > 0) {
                byte[] data = new byte[len];
                new DataInputStream(stream).readFully(data);
                for (int i = 0; i < data.length; i++) {
                    responseText = responseText + (char) data[i];
                }
            } else {
                int ch;
                while ((ch = stream.read()) != -1) {
                    responseText = responseText + (char) ch;
                }
            }

            parseHighScores();
        } catch (Exception e) {
            // On any failure, the alert and the canvas go to Navigator and the rank form is
            // emptied.
            Navigator.show(errorAlert, canvas);
            while (rankForm.size() > 0) {
                rankForm.delete(rankForm.size() - 1);
            }
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, closing whichever of the two was opened.
            close(stream, connection);
        }
    }

    /** Releases the stream and the connection of a request, whichever were opened. */
    private static void close(InputStream stream, HttpConnection connection) {
        try {
            if (stream != null) stream.close();
            if (connection != null) connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Percent-encodes text from its UTF-8 bytes, as a value in the query of a URL. */
    private static String encode(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and the characters - _ . ~ pass through unchanged; every other byte
            // becomes %XX in upper-case hex. Example: a space gives %20, and é (UTF-8 C3 A9) gives
            // %C3%A9.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    private void parseHighScores() {
        try {
            int row = 0;
            int col = 0;

            // Only this cell starts non-null; the separator that opens each other cell sets it to
            // an empty string, so += never appends to null.
            highScores[0][0] = "";

            // "~~" separates the fields; every two fields form one row
            for (int i = 0; i < responseText.length(); i++) {
                // Example: "Ann~~120~~Bob~~90" gives the rows [Ann, 120] and [Bob, 90]. A '~' as
                // the final character makes charAt(i + 1) throw, and more than eleven rows
                // overflow the array; both land in the outer catch, which only adds the back
                // command.
                if (responseText.charAt(i) == '~' && responseText.charAt(i + 1) == '~') {
                    if (col == 1) {
                        row++;
                        col = 0;
                    } else {
                        col++;
                    }
                    highScores[row][col] = "";
                    i++;
                } else {
                    highScores[row][col] += responseText.charAt(i);
                }
            }
            
            try
            {
            while(rankForm.size() > 0)
                 {
                    rankForm.delete(rankForm.size() - 1);
                }
            rankForm.append("前10强得分");
            for(int i = 0; i < 10; i++) {
            	// Skips unfilled rows, those with a null name or with an empty name and no score.
            	if(highScores[i][0] == null || highScores[i][0].length()==0 && highScores[i][1]==null) {
            		continue;
            	}
            // Rows are numbered from 1 in the order of the reply.
            rankForm.append((new StringBuffer(""+(i+1)+". ")).append(highScores[i][0]).append(" - ") .append(highScores[i][1]).append("\n").toString()); 
            }
            }
           catch(Exception ex){
	 ex.printStackTrace();
           rankForm.addCommand(backCommand);
            }
            rankForm.addCommand(backCommand);
        } catch (Exception e) {
            rankForm.addCommand(backCommand);
        }
    }

    public final void resumeGame() {
        // maxScore is zeroed first so that loadRecords rebuilds it from the store alone; the
        // method then sets menuActive, clears showUpload and shows the canvas.
        maxScore = 0;
        loadRecords();
        canvas.menuActive = true;
        canvas.showUpload = false;
        Navigator.show(canvas);
    }

    /**
     * Sends the entry as query parameters, with the level argument as the score value.
     */
    public final void submitScore(String name, String email, String country, int level) {
        HttpConnection connection = null;
        try {

            // Only the name has its spaces changed, to underscores; then each text is percent-encoded
            // into the query.
            connection = (HttpConnection) Connector.open("http://www.scoreboard.example/backend/scoresubmission.asp?game=HERO&name=" + encode(name.replace(' ', '_')) + "&score=" + level + "&series=N60" + "&email=" + encode(email) + "&country=" + encode(country));
            // Any response code counts as success; only an exception takes the failure path.
            connection.getResponseCode();

            scoreForm.removeCommand(saveCommand);
            scoreForm.removeCommand(okCommand);
            scoreForm.removeCommand(retryCommand);

            resumeGame();
        } catch (Exception e) {
            // On failure the form keeps its fields and gains retry and cancel, which commandAction
            // maps to another submission or to resumeGame.
            e.printStackTrace();
            scoreForm.removeCommand(saveCommand);
            scoreForm.removeCommand(okCommand);
            scoreForm.addCommand(retryCommand);
            scoreForm.addCommand(cancelCommand);
            scoreForm.append("连接失败");
        } finally {
            close(null, connection);
        }
    }

    public final void saveScore(boolean submit) {
        // Stores the larger of maxScore and MainCanvas.bestScore and raises maxScore to match.
        // Example: maxScore 300 and bestScore 450 store "450" and set maxScore to 450.
        int best;
        if (maxScore > MainCanvas.bestScore) {
            best = maxScore;
        } else {
            maxScore = MainCanvas.bestScore;
            best = MainCanvas.bestScore;
        }
        String score = Integer.toString(best);
        // Name, email and country each end with "::", the form that ScoreRecord.fromBytes splits
        // back into fields.
        ScoreRecord record = new ScoreRecord(new StringBuffer().append(nameField.getString()).append("::").append(emailField.getString()).append("::").append(countryField.getString()).append("::").toString(), gameLevel, score);
        try {
            byte[] data = record.toBytes();
            recordStore = openStore();
            recordStore.addRecord(data, 0, data.length);
            recordStore = null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When submit is true the score is submitted online after the local save; when false the
        // game simply resumes.
        if (submit) {
            submitScore(nameField.getString(), emailField.getString(), countryField.getString(), gameLevel);
        } else {
            resumeGame();
        }
    }

    public final int loadRecords() {
        // Walks every record; the sort order comes from ScoreComparator.
        recordEnum = enumerateRecords();
        while (recordEnum.hasNextElement()) {
            try {
                ScoreRecord record = ScoreRecord.fromBytes(recordEnum.nextRecord());
                // Overwritten for each record, so the returned value is the level of the last
                // record enumerated.
                lastLevel = record.getLevel();
                try {
                    // A score that is not a number resets maxScore to 0 and skips the canvas
                    // update for that record.
                    if (maxScore < Integer.parseInt(record.getScore())) {
                        maxScore = Integer.parseInt(record.getScore());
                    }
                    canvas.setLevel(maxScore);
                } catch (Exception e) {
                    maxScore = 0;
                }
                // Read from the statics set by fromBytes, which hold the latest record with
                // non-empty text.
                savedName = ScoreRecord.getName();
                savedEmail = ScoreRecord.getEmail();
                savedCountry = ScoreRecord.getCountry();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        recordEnum.destroy();
        recordEnum = null;
        return lastLevel;
    }

    /**
     * Enumerates all records, sorted by ScoreComparator and kept updated; on any failure it
     * returns whatever recordEnum held before.
     */
    public final RecordEnumeration enumerateRecords() {
        try {
            recordStore = openStore();
            recordEnum = recordStore.enumerateRecords(null, new ScoreComparator(), true);
            recordStore = null;
        } catch (Exception e) {
        }
        return recordEnum;
    }

    /**
     * Opens the store, creating it if it is absent; on failure it returns the previous recordStore
     * value.
     */
    public final RecordStore openStore() {
        try {
            recordStore = RecordStore.openRecordStore("Street", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return recordStore;
    }

    /**
     * Matches by identity against the commands from the latest showSaveForm or initScreens call; a
     * command matches at most one branch.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            saveScore(autoSubmit);
        }
        if (command == retryCommand) {
            submitScore(nameField.getString(), emailField.getString(), countryField.getString(), gameLevel);
        }
        if (command == cancelCommand) {
            resumeGame();
        }
        if (command == backCommand) {
            System.out.println("cmback");

            Navigator.show(canvas);
        }
    }

    public void startApp() {
        Navigator.intro.resume();
    }

    /**
     * Registers this MIDlet with Navigator as soon as it is constructed.
     */
    public Hero_N60() {
        Navigator.midlet=this;
    }
}
