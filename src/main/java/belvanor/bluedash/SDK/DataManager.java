package belvanor.bluedash.SDK;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Loads the raw resources (the OBD table and the DBCs) and keeps the selection of what the
 * dongle is asked to send: DBC and CAN signals, OBD pids, K-line RLIs.
 */
public class DataManager {

	private static final String OBD_TABLE = "obdiitable";
	private static DataManager instance = null;

	/**
	 * The first call loads the resources: <code>obdiitable</code> as the OBD table, every other
	 * one as a DBC named after its field (those holding no CAN message are left out)
	 * @param context Context whose resources hold the ids
	 * @param ids Static int fields, e.g. R.raw.class.getFields()
	 */
	public static synchronized DataManager getInstance(Context context, Field[] ids) throws Exception
	{
		if (instance == null) {
			DataManager dm = new DataManager();
			dm.load(context, ids);
			instance = dm;
		}
		return instance;
	}

	private void load(Context context, Field[] ids) throws Exception
	{
		for (Field f : ids) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || f.getName().equals(OBD_TABLE))
				continue;
			InputStream in = context.getResources().openRawResource(f.getInt(null));
			try {
				if (CANEntities.canDbReader.read(f.getName(), in) == null && BluetoothManager.debug)
					Log.d("DATAMANAGER -> LOAD()", "not a DBC: " + f.getName());
			} finally {
				in.close();
			}
		}
		OBDEntities.OBDdb.get().registerMainContext(context);
		OBDEntities.OBDdb.get().loadDatabase(ids);
	}

	/**
	 * @return The names of the DBCs loaded
	 */
	public String[] getDbcNames()
	{
		return CANEntities.canDbReader.getDatabase().getDbcNames();
	}

	/**
	 * Clears the selected CAN signals, OBD pids and K-line RLIs; the selected DBC stays
	 */
	public void resetSelection()
	{
		CANEntities.canDbReader.getDatabase().clearSignalSelection();
		OBDEntities.OBDdb.get().clearPidSelection();
		KLineEntities.clearRliSelection();
	}

	/**
	 * Selects a DBC by name; an unknown name leaves none selected
	 */
	public void selectDbc(String dbcName)
	{
		CANEntities.canDbReader.getDatabase().selectDbc(dbcName);
	}

	/**
	 * Selects a signal of the selected DBC
	 * @return False if there is no selected DBC or it has no such signal
	 */
	public boolean selectCANMessage(String signalName)
	{
		CANEntities.CANdb db = CANEntities.canDbReader.getDatabase().getSelectedDbc();
		return db != null && db.selectSignal(signalName);
	}

	/**
	 * Selects an OBD pid
	 * @param pid Hex text, e.g. "0x0c"
	 * @param lengthExpected Number of bytes expected back
	 */
	public void selectOBDPid(int mode, String pid, int lengthExpected)
	{
		OBDEntities.OBDdb.get().selectPid(mode, pid, lengthExpected);
	}

	public void selectKRLI(byte diagSrvc, byte rli, int prty)
	{
		KLineEntities.selectRLI(diagSrvc, rli, prty);
	}
}
