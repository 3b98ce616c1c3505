/*
 * Stores a grid of text and integer cells in a single record store record. The constructor opens
 * the store. If the store has no records, it fills every cell with the default text and value and
 * writes the grid through serialize. If a record exists, it reads the header and loads the cells
 * only when the row count, column count and flag all match the requested ones; otherwise it
 * deletes the store and recreates it empty. The record holds a row byte, a column byte and a flag
 * boolean, then each cell's UTF text and int in row-major order. Any exception after the store is
 * open is swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class PersistentTable
{
    private String[][] cells;
    private int[][] values;
    private int rowCount;
    private int columnCount;
    private boolean flagged;

    public PersistentTable(String recordName, String cellText, int cellValue, int rows, int columns, boolean flag) throws Exception
    {
        boolean recordCreated = false;
        RecordStore store;

                //Open record
                try
                {
                    // If the store cannot be opened, it is deleted and reopened empty, and
                    // recordCreated marks that fresh start.
                    store = RecordStore.openRecordStore(recordName, true);
                }
                catch(Exception e)
                {
                    RecordStore.deleteRecordStore(recordName);
                    store = RecordStore.openRecordStore(recordName, true);
                    recordCreated = true;
                }
        try
        {
            //Check if record exists
            if (store.getNumRecords() == 0)
            {
                //Create default cells
                if (store.getNumRecords() == 0 || recordCreated == true)
                {
                    //Create cells and cell value arrays
                    cells = new String[rows][];	
                    // Each row gets its own array, filled with the same default text and value in
                    // every cell.
                    values = new int[rows][];

                    //Fill cells array with text and values
                    for (int y = 0; y < rows; ++y)
                    {
                        cells[y] = new String[columns];
                        values[y] = new int[columns];
                        for (int x = 0; x < columns; ++x)
                        {
                            cells[y][x] = cellText;
                            values[y][x] = cellValue;
                        }
                    }

                    //Save grid
                    rowCount = rows;
                    columnCount = columns;
                    flagged = flag;                
                    // serialize reads rowCount, columnCount and flagged, so those fields must be
                    // set before this call.
                    byte[] buffer = serialize();
                    store.addRecord(buffer, 0, buffer.length);
                }
                
                store.closeRecordStore();
                			

            }
            else
            {
                //Load header
                byte[] buffer = store.getRecord(1);

                //Read header
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(buffer));

                // writeByte keeps only the low 8 bits and readByte sign-extends them, so a stored
                // count of 200 reads back as -56 and can never equal the requested count.
                byte storedRows = din.readByte();				
                byte storedColumns = din.readByte();
                boolean storedFlag = din.readBoolean();

                //Check if the stored layout matches
                if (storedRows == rows && storedColumns == columns && flag == storedFlag)
                {
                    //Create cells and cell value arrays
                    cells = new String[rows][];                    
                    values = new int[rows][];

                    //Fill cells array with text and values
                    for (int y = 0; y < rows; ++y)
                    {
                        cells[y] = new String[columns];
                        values[y] = new int[columns];
                        for (int x = 0; x < columns; ++x)
                        {
                            // Cells are read in the same row-major text-then-int order that
                            // serialize writes them.
                            cells[y][x] = din.readUTF();
                            values[y][x] = din.readInt();
                        }
                    }

                    //Close stream
                    din.close();
                    store.closeRecordStore();
                }
                else
                {
                // On a layout mismatch, the streams are closed, the store is deleted and reopened
                // empty, and cells and values are left unset.
                din.close();
                din=null;
                 store.closeRecordStore();

                 store = null;

                //Delete record
                RecordStore.deleteRecordStore(recordName);
                // Reopening with create set to true leaves an empty store, so the next
                // construction with this name takes the default-filling branch.
                store = RecordStore.openRecordStore(recordName, true);
                store.closeRecordStore();
                }
            }

            

        }
        catch (Exception ex)
        {
            //Ignore
        }
        }

    /**
     * Serializes the table into a byte array
     */
    private byte[] serialize() throws Exception
    {
        ByteArrayOutputStream data = null;
        DataOutputStream dos = null;
        try
        {            
        	data = new ByteArrayOutputStream();

            //Create object
            dos = new DataOutputStream(data);

            //Write dimensions
            dos.writeByte(rowCount);
            dos.writeByte(columnCount);
       
            // For a 2 by 3 grid, serialize writes a 3-byte header and then six pairs, each pair
            // being UTF text (a 2-byte length plus its bytes) followed by a 4-byte int.
            dos.writeBoolean(flagged);

            //Loop through cells and values
            for (int y = 0; y < rowCount; ++y)
            {
                for (int x = 0; x < columnCount; ++x)
                {
                    //Write cell text
                    dos.writeUTF(cells[y][x]);

                    //Write cell value
                    dos.writeInt(values[y][x]);
                }
            }

            //Return byte array
            return data.toByteArray();
        }
        catch (Exception ex)
        {
            //Throw any error
            throw ex;
        }
        finally{
        	// Only the byte stream is closed here, and closing a ByteArrayOutputStream does not
        	// discard its contents, so the returned array is unaffected.
        	try{
        	if(data!=null)
    		{	data.close();
    			data = null;
    		}
        	}
        	catch(Exception ex)
    		{
    		}
        }
        
    }

}
