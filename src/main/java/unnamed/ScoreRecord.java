/*
 * Holds one stored score entry: a text of name, email and country, each ending in "::", plus the
 * level and the score. toBytes and fromBytes convert it to and from record-store bytes as three
 * writeUTF strings. fromBytes also splits the text and keeps the parts in static fields, so
 * getName, getEmail and getCountry report the most recently decoded record with non-empty text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreRecord {

    private String data;
    private int level;
    private String score;
    public String[] fields;
    private static String remainder;
    private static String name;
    private static String email;
    private static String country;

    public ScoreRecord(String data, int level, String score) {
        this.fields = new String[3];
        this.data = data;
        this.level = level;
        this.score = score;
    }

    public ScoreRecord() {
        this.data = "";
        this.fields = new String[3];
    }

    public final int getLevel() {
        return level;
    }

    public static String getName() {
        return name;
    }

    public static String getEmail() {
        return email;
    }

    public static String getCountry() {
        return country;
    }

    public final String getScore() {
        return score;
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        // The write order must match the read order in fromBytes; the level travels as text.
        dataOut.writeUTF(data);
        dataOut.writeUTF(Integer.toString(level));
        dataOut.writeUTF(score);
        bytesOut.close();
        dataOut.close();
        return bytesOut.toByteArray();
    }

    public static ScoreRecord fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
        DataInputStream dataIn = new DataInputStream(bytesIn);
        ScoreRecord record = new ScoreRecord();
        record.data = dataIn.readUTF();
        // A level that is not a number throws NumberFormatException to the caller.
        record.level = Integer.parseInt(dataIn.readUTF());
        record.score = dataIn.readUTF();
        if (record.data != null && !record.data.equals("")) {
            remainder = record.data;
            int index = 0;
            // Example: "A::B::C::" fills fields with A, B and C and leaves remainder empty. Fewer
            // separators leave nulls in the later fields, and more than three overflow the array.
            while (remainder.indexOf("::") != -1) {
                record.fields[index] = remainder.substring(0, remainder.indexOf("::"));
                remainder = remainder.substring(remainder.indexOf("::") + 2);
                index++;
            }
            ScoreRecord.name = record.fields[0];
            ScoreRecord.email = record.fields[1];
            ScoreRecord.country = record.fields[2];
        }
        bytesIn.close();
        dataIn.close();
        return record;
    }
}
