/*
 * Reads and writes record stores that each hold a single record, the first; ScoreCanvas uses the
 * same two helpers. saveGame writes MAX_LEVELS level values then recordScore into the named store,
 * and loadGame reads them back in that order into MainCanvas.canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class State {

	// the progress: levelScore[] (INT_NULL locked, else stars) and recordScore, one record in the store
	public static boolean canLoadGame(String name)
	{
		return readRecord(name) != null;
	}

	public void loadGame(String name)
	{
		MainCanvas canvas = MainCanvas.canvas;
		try {
			// With no record, in is null, so the first read throws, the error is traced and the
			// values stay as they were.
			DataInputStream in = readRecord(name);
			for(int i = 0; i < canvas.MAX_LEVELS; i++)
			{
				canvas.levelScore[i] = in.readInt();
			}
			canvas.recordScore = in.readInt();
		} catch (Exception e) {
			MainCanvas.trace("Error loadGame " + e);
		}
	}

	public void saveGame(String name)
	{
		MainCanvas canvas = MainCanvas.canvas;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int i = 0; i < canvas.MAX_LEVELS; i++)
			{
				out.writeInt(canvas.levelScore[i]);
			}
			out.writeInt(canvas.recordScore);
			writeRecord(name, bytes.toByteArray());
		} catch (Exception e) {
			MainCanvas.trace("Error saveGame " + e);
		}
	}

	// the first record of a store, or null when there is none
	public static DataInputStream readRecord(String name)
	{
		try {
			// With false, a missing store throws rather than being created, and the catch returns
			// null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			MainCanvas.trace("no record in " + name + " :" + e);
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// The first record added to a new store gets id 1, which setRecord then overwrites on
			// every later save.
			if(rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			MainCanvas.trace("Error writeRecord " + name + " :" + e);
		} finally {
			try {
				if(rs != null)
				{
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				MainCanvas.trace("Error closeRecordStore " + name + " :" + e);
			}
		}
	}
}
