/*
 * Keeps up to six local high-score entries in one record store. Each record holds the score text
 * and then the name, both written as UTF. saveScore adds records until six exist, then overwrites
 * an existing one. loadScores reads every record into rows of name and score, then sortScores
 * orders the rows by numeric score from lowest to highest. An empty store makes loadScores return
 * null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore
{
    private static String recordStoreName = "savehiAdrenalineRacing";
 
    public final void saveScore(String score, String replacedScore, String name)
    {
        //Stack object
        int recordId = 0;
        ByteArrayOutputStream baos=null;
        DataInputStream din = null;
        DataOutputStream dos = null;
        try
        {
            //Load records
            
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // The enumeration has no filter and no comparator, so records come in no particular
            // score order.
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			
			//Build score data array
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            //Write score
            dos.writeUTF(score);

            //Write name
            dos.writeUTF(name);

            //Get array
            byte[] scoreData = baos.toByteArray();

            // Six is the cap: below it a new record is added, and at or above it an existing
            // record is replaced.
            if (recordStore.getNumRecords() < 6)
            {
                //Add if below 6 records
                recordStore.addRecord(scoreData, 0, scoreData.length);
            }
            else
            {
                //Overwrite the record holding the given score, else the last one enumerated
                recordId = -1;
                    // Stops at the first record whose stored score equals replacedScore as text,
                    // so "0100" does not match "100"; if nothing matches, recordId keeps the last
                    // enumerated id.
                    while (re.hasNextElement())
                    {
                        //Load data from record
                        recordId = re.nextRecordId();
                        byte[] data = recordStore.getRecord(recordId);
                        din = new DataInputStream(new ByteArrayInputStream(data));

                        String storedScore = din.readUTF();
                        if (storedScore.equals(replacedScore))
                        {
                            break;
                        }
                    }

                //Check record id
                if (recordId != -1)
                {
                        // setRecord overwrites in place, so the replaced entry keeps its record
                        // id.
                        recordStore.setRecord(recordId, scoreData, 0, scoreData.length);
                }
            }

			//Clean up record streams
			dos.close();

            //Close record store
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
		{
			System.out.println("Exception save..store 2"+ex);
		}
    }

    /**
     * Loads the saved scores, sorted by score
     */
    public final String[][] loadScores()
    {
        // Remains null when the store has no records, which makes this method return null rather
        // than an empty array.
        String[][] top6 = null;
        //Stack objects
        DataInputStream din = null;
        RecordStore recordStore=null;
        RecordEnumeration re=null;
        int i;

        try
        {
            //Load records
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
			re = recordStore.enumerateRecords(null, null, false);

            //Store number of records
            if ((i = recordStore.getNumRecords()) != 0)
                top6=new String[i][2];

            //Load some scores
            while (re.hasNextElement())
            {
                //Load data from record
                int recordId = re.nextRecordId();
                byte[] data = recordStore.getRecord(recordId);
                din = new DataInputStream(new ByteArrayInputStream(data));
        
                String score = din.readUTF();     //score         
                String name = din.readUTF();       //name          

                // Rows are filled from the end backwards: with three records, the first one
                // enumerated lands in row 2.
                i--;
                // Column 0 holds the name and column 1 the score, the reverse of the order in the
                // record.
                top6[i][0] = name;                           
                top6[i][1] = score;
            }

            //Close record store
            recordStore.closeRecordStore();
        } 
        catch (Exception ex)
        {   
        }
        if(top6!=null)return sortScores(top6);
        else return null;

    }
    /**
     * Each row i is compared with every later row j, and they swap when row i has the larger
     * score, so the smallest score ends up first. For example, scores 30, 10, 20 become 10, 30, 20
     * on the first pass and 10, 20, 30 on the second.
     */
    private static String[][] sortScores(String top6[][]){
    	 
        int i;
        if(top6!=null){
        // A score that is not an integer makes parseInt throw, which ends the sort early and
        // returns the rows only partly ordered.
        try{
                for (i = 0; i < top6.length; i++)
                {
                    for (int j = i; j < top6.length; j++)
                    {
                        //Order by score
                        if (Integer.parseInt(top6[i][1]) > Integer.parseInt(top6[j][1]))
                        {   String temp = top6[i][1];
                            String tempName = top6[i][0];
                            
                            top6[i][1]= top6[j][1];
                            top6[i][0]= top6[j][0];
                            
                            top6[j][1] = temp;
                            top6[j][0] = tempName;
                        }
                    }
                }
        }
         catch (Exception ex)
        {
        }
        }

        return top6;
    }

}
