/*
 * An opened magazine, with its id, info, pages and preferences, plus archiving and locked-page
 * counting. Archiving marks the preferences done, sets the magazine's state to 2 through
 * MagazineInfo, deletes its data-folder files except magazine.* names and the cover, renames
 * magazine.xml to magazine.info and sends a tracking event. updateLockedPages counts the pages the
 * info reports unavailable when neither the subscription flag nor a purchase applies.
 */
package com.obnevo.puzzlemagazine.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.obnevo.puzzlemagazine.DBUtil;
import com.obnevo.puzzlemagazine.Game;

import java.io.File;
import java.util.Vector;

public class Magazine {
	public String id;
	public MagazineInfo _mi;
	public boolean shouldArchive;
	public Vector<Page> pages = new Vector<Page>();
	private int _lockedPages;
	public SharedPreferences pref;
	public boolean customArrows;

	public void archiveMagazine() {
		// With no MagazineInfo attached, the literal "cover" is the name fragment kept.
		doArchiveMagazine(id, pref, _mi!=null?_mi.cover:"cover");
	}
	public static void doArchiveMagazine(String _id, SharedPreferences _pref, String cover){
		// Steps run in order, so an exception after apply, including parseInt on a non-numeric id,
		// is logged and leaves isDone set while the later steps are skipped.
		if(_id==null) return;
		try {
			SharedPreferences.Editor edit = _pref.edit();
			edit.putString("isDone", "1");
			edit.apply();
			MagazineInfo.changeMagazineState(_id, 2);
			File newArch = new File(DBUtil.DataPath + _id + "/");
			if (newArch.exists()) {
				deleteRecursive(newArch, cover);
			}
			// Runs after deletion; deleteRecursive spares names containing "magazine.", so
			// magazine.xml is still there to rename.
			new File(DBUtil.DataPath+ _id + "/magazine.xml").renameTo(new File(DBUtil.DataPath + _id + "/magazine.info"));
			Game.sendTrackEvent("Отправлен в архив: " + _id, _id, Integer.parseInt(_id), "magazine");
		}
		catch (Exception e){
			Log.e(Game.TAG, e.getMessage(), e);
		}
	}


	// Deletes everything except magazine.* files and files whose name contains preserve
	public static void deleteRecursive(File fileOrDirectory, String preserve) {
		// Children go first so a directory is empty before its own delete; if a preserved child
		// remains, File.delete on the directory just returns false. Matching is by substring, so
		// preserve "cover" also keeps "cover_big.png".
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
				for (File child : children)
					deleteRecursive(child, preserve);
		}
		if(!(fileOrDirectory.getName().contains("magazine.")||fileOrDirectory.getName().contains(preserve)) )
			fileOrDirectory.delete();
	}

	/**
	 * Adds to _lockedPages without resetting it, so a second call counts again unless
	 * setLockedCount(0) comes first; pages are checked by 1-based number, e.g. 10 pages ask for 1
	 * to 10, and _mi is read only when the subscription flag is false.
	 */
	public void updateLockedPages() {
		if (!Game.HAS_SUBSCRIBE_80 && !_mi.purchased) {
			int sz = pages.size();
			for (int i = 1; i <= sz; i++) {
				if (!_mi.isPageAvailable(i)) {
					_lockedPages++;
				}
			}
		}
	}
	public int getLockedCount(){
		return _lockedPages;
	}

	public void setLockedCount(int locked){
		_lockedPages = locked;
	}
}
