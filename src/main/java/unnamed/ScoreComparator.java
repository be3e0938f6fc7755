/*
 * Orders stored score records by numeric score, highest first, for a record enumeration; each byte
 * array is decoded to a ScoreRecord and its score text is parsed as an int.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public final class ScoreComparator
    implements RecordComparator
{

    public ScoreComparator()
    {
    }

    public final int compare(byte[] bData1, byte[] bData2)
    {      
       ScoreRecord record1 = null;
        ScoreRecord record2 = null;

        try
        {
            record1 = ScoreRecord.fromBytes(bData1);
        score1 = Integer.parseInt(record1.getScore());
        record2 = ScoreRecord.fromBytes(bData2);
        score2 = Integer.parseInt(record2.getScore());
        }

        catch(Exception e)
        {
            System.out.println("deserialize error");
        }
        if(score1 == score2)
            return 0;        
        // Example: 50 against 30 returns -1, so the 50 record precedes.
        return score1 <= score2 ? 1 : -1;
    }

    private int score1;
    private int score2;
}
