/*
 * Syncs SharedPreferences-backed progress with Google Play Games saved-game snapshots. Each
 * magazine's preferences file, or the main preferences, is flattened into a typed text dump,
 * zip-compressed and written to a snapshot named after the magazine id or "main". Loading reverses
 * this on a worker thread: it compares the "ver" counters of the local data, the server snapshot
 * and any conflicting snapshot, then writes the winning entries back into the given preferences
 * and reloads the page view. Per-page state goes into a magazine's preferences under keys prefixed
 * by the page's settings id. The static flags loadInProgress and concurent_saves are shared
 * between callers and background threads, and createReport writes the same dump format into a
 * zipped log file.
 */
package com.obnevo.puzzlemagazine.googleplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.obnevo.puzzlemagazine.DBUtil;
import com.obnevo.puzzlemagazine.Game;
import com.obnevo.puzzlemagazine.MagazineUI;
import com.obnevo.puzzlemagazine.PageObject;
import com.obnevo.puzzlemagazine.SettingsActivity;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudSaver
{
    public static boolean LOAD_COMPLETE = false;
    /**
     * Set by loadMagazine before it starts and cleared on each of its exit paths, including the
     * early returns inside the worker thread; isSnapshotLoadInProgress exposes it.
     */
    private static boolean loadInProgress = false;
    /**
     * Number of upload threads started by saveMagazine that have not yet reached their finally
     * block; it is only changed while holding the CloudSaver class lock.
     */
    private static int concurent_saves = 0;
    static CloudSaver Instance;
    /**
     * Records the most recently constructed instance in the static Instance field.
     */
    public CloudSaver()
    {
        Instance = this;
    }
    public static void save(ArrayList<PageObject> current_full)
    {

    }



    public static boolean isSnapshotLoadInProgress()
    {
        return loadInProgress;
    }

    public static void saveMagazine(Magazine magazine)
    {
        saveMagazine(magazine, false);
    }


    /**
     * Uploads one magazine's preferences, or the main preferences when m is null, to a snapshot on
     * a new thread. With a null m, it only proceeds when main preferences were flagged as changed
     * or forceSave is set. It always returns at once if the player is not signed in.
     */
    public static void saveMagazine(final Magazine m, boolean forceSave)
    {
        if(m != null || Game.prefferenceChanged || forceSave)
        {
            if(Game.Instance == null || !Game.Instance.isSignedIn()) return;
            // For the main data, "ver" and "tme" are bumped before the dump is built. Because
            // apply updates the in-memory preferences immediately, the uploaded text already
            // carries the new version, which loadMagazine compares against on other devices.
            if(m == null)
            {
                SharedPreferences.Editor editor = Game.pref.edit();
                editor.putInt("ver", Game.pref.getInt("ver", 0) + 1);
                editor.putLong("tme", System.currentTimeMillis() / 1000);
                editor.apply();
                Game.prefferenceChanged = false;
            }
            // The counter is raised on the caller's thread before the worker starts, so the
            // finally block's decrement always has a matching increment.
            synchronized (CloudSaver.class) { concurent_saves++; }
            final Game game = Game.Instance;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Snapshot names follow the data source: a magazine's id, or the fixed
                        // name "main" for global preferences.
                        String id = m != null ? m.id : "main";
                        // The dump is built before the connection check, so it reflects the
                        // preferences as they were when the thread ran.
                        byte[] data_for_save = m != null ? getMagazineData(m) : getMainData();


                        // Returning here still runs the finally block, so the counter and the busy
                        // flag stay balanced.
                        if (!game.getApiClient().isConnected()) return;
                        // The true argument asks the service to create the snapshot when none
                        // exists under this name.
                        Snapshots.OpenSnapshotResult open = Games.Snapshots.open(game.getApiClient(),
                        id, true).await();
                        int result = open.getStatus().getStatusCode();
                        Snapshot snapshot = null;
                        // For status 4002, and for status 4004 in the next branch, the returned
                        // snapshot is deleted and reopened, and the fresh snapshot is then
                        // overwritten. No data from the old one is merged here.
                        if(result == 4002)
                        {
                            Games.Snapshots.delete(Game.Instance.getApiClient(), open.getSnapshot().getMetadata()).await();
                            open = Games.Snapshots.open(Game.Instance.getApiClient(), id, true).await();
                            snapshot = open.getSnapshot();
                        }
                        else if(result == 4004)
                        {
                            Games.Snapshots.delete(Game.Instance.getApiClient(), open.getSnapshot().getMetadata()).await();
                            open = Games.Snapshots.open(Game.Instance.getApiClient(), id, true).await();
                            snapshot = open.getSnapshot();
                        }
                        else
                        {
                            snapshot = open.getSnapshot();
                        }


                        // writeBytes replaces the snapshot contents with the whole compressed
                        // dump; commitAndClose then stores it with the id as its description.
                        snapshot.getSnapshotContents().writeBytes(data_for_save);
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setDescription(id).build();
                        Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(game.getApiClient(), snapshot, metadataChange).await();


                        if(!commitResult.getStatus().isSuccess())
                        {
                            Log.d(Game.TAG, "Save cloud failed: " + commitResult.getStatus().toString());
                        }

                    }
                    catch (Exception e)
                    {
                        Log.e(Game.TAG, e.getMessage(), e);
                    }
                    finally
                    {
                        synchronized (CloudSaver.class)
                        {
                            concurent_saves--;
                            // The busy flag becomes false only when the last outstanding upload
                            // finishes; for example, two overlapping saves leave it true until the
                            // second one ends.
                            GameHelper._service_busy = concurent_saves > 0;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns null for the key "at_key" unless Game.ALPHA_RELEASE is set, and returns every other
     * value unchanged. Exceptions are logged and the value is still returned.
     */
    private static String postProcessValue(String key, String value)
    {
        try
        {
            if("at_key".equals(key)  && !Game.ALPHA_RELEASE) return null;
        }
        catch (Exception ex)
        {
            Log.e(Game.TAG, ex.getMessage(), ex);
        }
        return value;
    }

    /**
     * Dumps the preferences file named by the magazine id and zip-compresses the text via DBUtil;
     * decompressZip in loadMagazine reverses it.
     */
    private static byte[] getMagazineData(Magazine m)  throws Exception
    {
        String sdata = ""+getAllKeysInOne(""+m.id);
        return DBUtil.compressZip(sdata);
    }
    private static byte[] getMainData()  throws Exception
    {

        String sdata = ""+getAllKeysInOneMain();

        return DBUtil.compressZip(sdata);
    }

    /**
     * Builds the dump "id<id>" followed by one "type<~>key<~>value<key>" record per entry. For
     * example, an Integer ver=3 in file "p5" gives "p5<id>0<~>ver<~>3<key>". Entry order follows
     * the map returned by getAll.
     */
    private static String getAllKeysInOne(String id)
    {
        SharedPreferences pref = Game.Instance.getSharedPreferences(id, Context.MODE_PRIVATE);

        Map<String,?> keys = pref.getAll();

        String res = id + "<id>";
        for(Map.Entry<String,?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            // Keys holding a NUL character are cleaned by turning NULs into backticks and then
            // dropping all backticks, so "a\0b" becomes "ab". Any backtick already in such a key
            // is removed as well.
            if(key.contains(""+(char)0)) key = key.replace((char)0, '`').replace("`","");
            res = res + getType(entry.getValue()) + "<~>"+ key +"<~>" + entry.getValue().toString() + "<key>";
        }
        return res;
    }
    /**
     * Same format as getAllKeysInOne, but it reads Game.pref and names the dump "main".
     */
    private static String getAllKeysInOneMain()
    {
        SharedPreferences pref = Game.pref;

        Map<String,?> keys = pref.getAll();

        String res = "main<id>";
        for(Map.Entry<String,?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            if(key.contains(""+(char)0)) key = key.replace((char)0, '`').replace("`","");
            // Per-puzzle keys are left out of the main dump: any key containing "_score",
            // "_isDone" or "_save", or ending in "_s". For example, "p5_score" is skipped while
            // "ver" is kept.
            if(!key.contains("_score") && !key.contains("_isDone") && !key.contains("_save") && !key.endsWith("_s"))
                res = res + getType(entry.getValue()) + "<~>"+ key +"<~>" + entry.getValue().toString() + "<key>";
        }
        return res;
    }
    /**
     * Type codes written into each record and read back by the switch in loadMagazine: 0 Integer,
     * 1 String, 2 Float, 3 Double, 4 Long, 5 Boolean. Any other type falls back to "1", so its
     * toString text is restored as a string.
     */
    private static String getType(Object object)
    {
        if(object instanceof Integer)
            return "0";
        if(object instanceof String)
            return "1";
        if(object instanceof Float)
            return "2";
        if(object instanceof Double)
            return "3";
        if(object instanceof Long)
            return "4";
        if(object instanceof Boolean)
            return "5";
        return "1";
    }

    /**
     * Stores each value under "<Settings.id>_<name>", so id "p5" and name "cell" give "p5_cell".
     * A null value removes the key. Every call with data also bumps "ver" and "tme".
     */
    public static void save(final Magazine magazine, PageObject obj)
    {
        // A null list means the page has nothing to store; preferences and the changed flag are
        // then left untouched.
        ArrayList<String[]> forSave = obj.GetSaveData();
        if (forSave != null)
        {
            SharedPreferences.Editor editor = magazine.pref.edit();
            for (String[] keyValue : forSave)
            {
                String key = obj.Settings.id + "_" + keyValue[0];
                if (keyValue[1] == null)
                    editor.remove(key);
                else
                    editor.putString(key, keyValue[1]);
            }

            editor.putInt("ver", magazine.pref.getInt("ver", 0) + 1);
            editor.putLong("tme", System.currentTimeMillis() / 1000);

            editor.apply();
            // The page is marked unchanged only after the editor has been applied.
            obj.setChanged(false);
        }


    }

    /**
     * Returns the values saved by save() for this object, with the "<Settings.id>_" prefix
     * removed from each key and every value converted to a string.
     */
    public static HashMap<String, String> load(Magazine magazine, PageObject obj)
    {
        HashMap<String, String> forLoad = new HashMap<String, String>();
        Map<String, ?> saved = magazine.pref.getAll();

        // The keys are copied to an array first, so the loop walks a fixed snapshot of the map.
        String[] keys2 = saved.keySet().toArray(new String[0]);
        // The trailing underscore keeps ids apart: for id "p5", "p5_cell" matches but "p50_cell"
        // does not. A matching "p5_a_b" yields the key "a_b".
        String shift = obj.Settings.id + "_";
        for(String key : keys2)
        {
            if(key.startsWith(shift))
            {
                forLoad.put(key.substring(shift.length(), key.length()), saved.get(key).toString());
            }
        }
        return forLoad;
    }

    /**
     * Writes a diagnostic dump of the main preferences plus every known magazine, in the cloud
     * text format, to a zip file in the app's log folder. It then shows a confirmation dialog, and
     * any exception is passed to DBUtil.postError.
     */
    public static void createReport()
    {
        try
        {
            String val = getAllKeysInOneMain()+"\r\n\r\n";

            // The catalog lock is held while iterating _allMagazines, so the list is read under
            // the same monitor as other catalog users.
            synchronized (MagazineUI.mSyncCatalog)
            {
                for(MagazineInfo m : Game.mMagazineUI._allMagazines)
                {
                    val += getAllKeysInOne(""+m.id) + "<pref>";
                }
            }

            // Line breaks after each marker only make the report readable; the parsing in
            // loadMagazine never sees this text.
            val = val.replace("<id>", "<id>\r\n\r\n").replace("<key>", "<key>\r\n");


            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH_mm");
            File folder = new File(DBUtil.appFolder(Game.Instance) + File.separator + "log/");
            if(!folder.exists())
                folder.mkdirs();

            // The file name comes from the current minute in ddMMyyyy_HH_mm form, so a report
            // written in the same minute uses the same path. The file is a zip archive despite its
            // ".log" extension.
            String path = DBUtil.appFolder(Game.Instance) + File.separator + "log/" + dateFormat.format(new GregorianCalendar().getTime()) + ".log";

            zip(val, dateFormat.format(new GregorianCalendar().getTime()) + ".log", path);

            SettingsActivity.Instance.showOkDialog(Game.r.getString(R.string.report_done));

        }
        catch (Exception ex)
        {
            DBUtil.postError(ex);
        }

    }


    /**
     * Writes val as the single entry named filename into a new zip archive at path; closing the
     * outer stream in finally also closes the buffered and file streams under it.
     */
    public static void zip(String val, String filename, String path) throws IOException
    {
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(path)));
        try
        {

            out.putNextEntry(new java.util.zip.ZipEntry(filename));

            // getBytes uses the platform default charset.
            out.write(val.getBytes());
        }
        finally
        {
            out.close();
        }
    }


    static byte[][] lparts = new byte[4][];
    public static final int MAX_KEY_BYTES = 256000;
    public static final int STATE_KEY = 1;
    private static ConcurrentHashMap<String,Snapshot> mSnapshotPool = new ConcurrentHashMap<String,Snapshot>();
    /**
     * Downloads the snapshot for magazine m, or "main" when m is null, and merges it into p on a
     * worker thread. A load already in progress makes the caller pause about 2 seconds (100 sleeps
     * of 20 ms) before taking the flag. When not signed in, it only binds m.pref to the local
     * file.
     */
    public static void loadMagazine(final Magazine m, final SharedPreferences p)
    {
        if(loadInProgress)
        {
            int wait = 100;
            while(wait > 0)
            {
                try
                {
                    Thread.sleep(20);
                    wait--;
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        loadInProgress = true;
        if(Game.Instance != null && Game.Instance.isSignedIn())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Before any download, local keys containing NUL are rewritten to their
                    // cleaned form, keeping the value type. This makes them match the cleaned keys
                    // used in uploaded dumps, so the merge writes to the same keys.
                    if (m != null) try
                    {
                        Map<String, ?> pmap = p.getAll();
                        Iterator it = pmap.entrySet().iterator();
                        SharedPreferences.Editor editor = p.edit();
                        while (it.hasNext())
                        {
                            Map.Entry<String, ?> pair = (Map.Entry<String, ?>) it.next();
                            String key = pair.getKey();
                            Object value = pair.getValue();
                            if(key.contains(""+(char)0))
                            {
                                String newkey = key.replace((char)0, '`');
                                newkey = newkey.replace("`","");

                                editor.remove(key);
                                if(value instanceof Integer)
                                    editor.putInt(newkey, (Integer) value);
                                else
                                if(value instanceof String)
                                    editor.putString(newkey, (String)value);
                                else
                                if(value instanceof Float)
                                    editor.putFloat(newkey, (Float)value);
                                else
                                if(value instanceof Boolean)
                                    editor.putBoolean(newkey, (Boolean)value);
                                else
                                if(value instanceof Long)
                                    editor.putLong(newkey, (Long )value);
                            }
                        }
                        editor.apply();
                    }
                    catch (Exception e)
                    {
                        Log.e(Game.TAG, e.getMessage(), e);
                    }
                    // Cleared when local data is judged at least as new as the cloud data. It
                    // stays true after an exception, so the page still reloads in that case.
                    boolean bb = true;

                    try
                    {
                        long time = System.currentTimeMillis();
                        String id = m != null ? m.id : "main";
                        Snapshots.OpenSnapshotResult open = Games.Snapshots.open(Game.Instance.getApiClient(), id, true).await();
                        int result = open.getStatus().getStatusCode();
                        Snapshot snapshot = null;
                        // On status 4002 the snapshot is deleted and opened again, and result is
                        // recomputed so the branches below see the second attempt's status.
                        if (result == 4002)
                        {
                            snapshot = open.getSnapshot();


                            Games.Snapshots.delete(Game.Instance.getApiClient(), snapshot.getMetadata()).await();
                            open = Games.Snapshots.open(Game.Instance.getApiClient(), id, true).await();
                            result = open.getStatus().getStatusCode();

                        }
                        // Conflicting snapshot, if any
                        Snapshot oldSnapshotState = null;
                        if (result == 0)
                        {
                            snapshot = open.getSnapshot();
                        }
                        else if (result == 4002)
                        {
                            snapshot = open.getSnapshot();
                        }
                        else if (result == 4004) {
                            // We have a conflict; keep the more recently modified snapshot.
                            Snapshot snapshot_srvr = open.getSnapshot();
                            Snapshot snapshot_clnt = open.getConflictingSnapshot();
                            snapshot = snapshot_srvr;
                            oldSnapshotState = snapshot_clnt;
                            long modified_srvr = snapshot_srvr.getMetadata().getLastModifiedTimestamp();
                            long modified_clnt = snapshot_clnt.getMetadata().getLastModifiedTimestamp();
                            if(modified_srvr < modified_clnt)
                            {
                                Games.Snapshots.resolveConflict(Game.Instance.getApiClient(), open.getConflictId(), snapshot_clnt).await();
                            }
                            else
                            {
                                Games.Snapshots.resolveConflict(Game.Instance.getApiClient(), open.getConflictId(), snapshot_srvr).await();
                            }
                        }


                        Log.d(Game.TAG, "Snapshoot work took: " +(System.currentTimeMillis()-time));
                        long time2 = System.currentTimeMillis();
                        // Any other status leaves snapshot null; the load then ends without
                        // touching p.
                        if (snapshot == null)
                        {
                            // We can't load a previous state.
                            Log.d(Game.TAG, "Can`t load snapshot: " + (result));
                            loadInProgress = false;
                            return;
                        }
                        // Contents are read fully before commitAndClose releases the snapshot;
                        // parsing then works only on the byte array.
                        byte[] data_for_load = snapshot.getSnapshotContents().readFully();
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setDescription(id).build();
                        Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(Game.Instance.getApiClient(), snapshot, metadataChange).await();

                        // An empty snapshot means nothing was uploaded yet. For the main data, a
                        // forced upload of the local preferences is posted to the UI thread to
                        // seed the cloud copy.
                        if(data_for_load == null || data_for_load.length == 0)
                        {
                            Log.d(Game.TAG, "No saved snapshot: " + id);
                            if(m == null)
                            {
                                Game.Instance.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        saveMagazine(null, true);
                                    }
                                });
                            }
                            loadInProgress = false;
                            return;
                        }

                        // Parse the current state and the conflicting one, if any.
                        String data_decompressed = DBUtil.decompressZip(data_for_load);
                        String conflict_data_decompressed = "";
                        int conflict_last_version = 0;
                        if(oldSnapshotState != null)
                        {
                            conflict_data_decompressed = DBUtil.decompressZip(oldSnapshotState.getSnapshotContents().readFully());
                            // The part after "<id>" is split into records, and only the
                            // conflicting copy's "ver" is extracted; the loop stops at the first
                            // "ver" record.
                            String id2_tmp = conflict_data_decompressed.split("<id>")[1];
                            String[] fields2 = id2_tmp.split("<key>");
                            if (fields2.length > 0) {
                                for (String field : fields2) {
                                    String[] vals = field.split("<~>", 3);
                                    int type = Integer.parseInt(vals[0]);
                                    String key = vals[1];
                                    String value = vals[2];
                                    if ("ver".equalsIgnoreCase(key)) {
                                        conflict_last_version = Integer.parseInt(value);
                                        break;
                                    }
                                }
                            }
                        }


                        long res_time = System.currentTimeMillis()-time2;
                        Log.d(Game.TAG, "Decompress save took: " + res_time);
                        // Records are split on "<key>" and then into at most 3 parts on "<~>", so
                        // a value containing "<~>" stays whole. String.split drops the trailing
                        // empty piece after the last "<key>".
                        String id_tmp = data_decompressed.split("<id>")[1];
                        String[] fields = id_tmp.split("<key>");
                        if (fields.length > 0)
                        {
                            SharedPreferences.Editor editor = p.edit();
                            int last_version = p.getInt("ver", 0);
                            int ver = 0;
                            for (String field : fields)
                            {
                                String[] vals = field.split("<~>", 3);
                                String key = vals[1];
                                String value = vals[2];
                                if ("ver".equalsIgnoreCase(key))
                                {
                                    ver = Integer.parseInt(value);
                                    break;
                                }
                            }
                            // Local data wins when there is no conflict version and local ver is
                            // at least the server ver. It also wins when the conflict ver exceeds
                            // the server ver and local ver is at least the conflict ver. Example:
                            // local 5, server 3, no conflict keeps local; local 2, server 3
                            // applies the server records.
                            if ((conflict_last_version == 0 && last_version >= ver) || (conflict_last_version > ver && last_version >= conflict_last_version))
                            { // Local data >= Server data
                                bb = false;
                            }
                            else
                            { // server version > local_version
                                // When the conflicting copy has the higher version, its records
                                // replace the server's. For example, conflict 7, server 3, local 5
                                // applies the conflict data.
                                fields = conflict_last_version > ver ? conflict_data_decompressed.split("<id>")[1].split("<key>") : fields;
                            }

                            if (bb)
                            {
                                for (String field : fields)
                                {
                                    String[] vals = field.split("<~>", 3);
                                    int type = Integer.parseInt(vals[0]);
                                    String key = vals[1];
                                    String value = vals[2];
                                    if(key.contains(""+(char)0)) key = key.replace((char)0, '`').replace("`","");
                                    // A cloud value "0" for a key ending in "isDone" is skipped
                                    // when the local string is "1". A remote not-done state
                                    // therefore never clears a locally finished puzzle.
                                    boolean completed = key.endsWith("isDone") && "0".equals(value);
                                    boolean ignore = false;
                                    if (completed)
                                    {
                                        String prevState = p.getString(key, null);
                                        if (prevState == null || !"1".equals(prevState))
                                        {
                                        }
                                        else
                                        {
                                            ignore = true;
                                        }
                                    }
                                    else if((m == null && key.contains("synch_version_")) || (m == null && key.contains("chmp_synch_version_")))
                                    {
                                        ignore = true;
                                    }
                                    if (!ignore)
                                    {
                                        try
                                        {
                                            // Each record is restored with the type code from
                                            // getType. Doubles are stored as floats because
                                            // SharedPreferences has no double type. Unknown codes
                                            // are skipped, and a value that fails to parse only
                                            // skips that record.
                                            switch(type)
                                            {
                                                case 0:
                                                    editor.putInt(key, Integer.parseInt(value));
                                                    break;
                                                case 1:
                                                    editor.putString(key, value);
                                                    break;
                                                case 2:
                                                    editor.putFloat(key, Float.parseFloat(value));
                                                    break;
                                                case 3:
                                                    editor.putFloat(key, (float)Double.parseDouble(value));
                                                    break;
                                                case 4:
                                                    editor.putLong(key, Long.parseLong(value));
                                                    break;
                                                case 5:
                                                    editor.putBoolean(key, Boolean.parseBoolean(value));
                                                    break;
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // commit writes synchronously on this worker thread, so the
                            // preferences are stored before the flag is cleared and the page is
                            // reloaded.
                            editor.commit();
                        }


                        res_time = System.currentTimeMillis()-time;
                        Log.d(Game.TAG, "Cloud load took: " +(res_time));
                    }
                    catch (Exception ex)
                    {
                        Log.e(Game.TAG, ex.getMessage(), ex);
                    }
                    loadInProgress = false;
                    // Only magazine loads reload the open page. The early returns above skip this
                    // reload and clear the flag themselves.
                    if(bb && m != null)
                    {
                        if(Game.mMagazineUI.mPageView != null)
                            Game.mMagazineUI.mPageView.reload();
                    }
                }
            }).start();
        }
        else
        {
            // Without a signed-in player, nothing is downloaded; the magazine is simply bound to
            // its local preferences file named by its id.
            if(m != null && m.id != null)
                m.pref = Game.Instance.getSharedPreferences(m.id, Context.MODE_PRIVATE);
            loadInProgress = false;
        }
    }
}
