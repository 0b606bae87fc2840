/*
 * Keeps punches and punch histories as one file each in the app's private directory. Each file is
 * named with a category prefix plus a timestamp: "tmp" for unprocessed punches and "h" for
 * history. Content is JSON encrypted with the NullPointerException class name as key. getTmpStored
 * returns the pending punches. removeOldAndGetLocalHistory deletes history older than eight days
 * and returns what remains. A shared lock serializes deleting and listing of pending files.
 */
package net.lanmenex.common;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lanmenex.common.bean.Punch;
import net.lanmenex.common.bean.PunchHistory;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.StringEncrypter;

public class PunchStorage {

	private final String LOG_TAG = getClass().getName();

	/**
	 * Prefix filters use startsWith, so any file whose name begins with "tmp" is treated as a
	 * pending punch.
	 */
	private final String NOT_PROCCESSED = "tmp";
	/**
	 * Any file beginning with "h" matches the history filter. Names whose remainder is not a
	 * number fail parsing and are skipped.
	 */
	private final String PUNCH_HISTORY = "h";

	/**
	 * For Punch and PunchHistory the name is the category plus the timestamp, e.g. "tmp" and
	 * 1700000000000 give "tmp1700000000000". Two elements with the same timestamp share one file,
	 * so the later store overwrites the earlier one. Other types use their simple class name.
	 */
	private String elementName(Object element, String category) {
		String elementName = null;
		if (element instanceof Punch)
			elementName = category + Long.toString(((Punch) element).getTimestamp());
		else if (element instanceof PunchHistory)
			elementName = category + Long.toString(((PunchHistory) element).getTimestamp());
		else
			elementName = category + element.getClass().getSimpleName();

		Log.d(LOG_TAG, "filename :" + elementName);

		return elementName;
	}

	/**
	 * returns a filefilter for filesnames beginning with 'startWith'
	 */
	private FileFilter fileFilter(final String startWith) {

		return new FileFilter() {

			public boolean accept(File file) {
				if (file.getName().startsWith(startWith))
					return true;
				else
					return false;
			}
		};

	}

	/**
	 * returns a filenamefilter for filesnames beginning with 'startWith'
	 */
	private FilenameFilter filenameFilter(final String startWith) {

		return new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				if (filename.startsWith(startWith))
					return true;
				else
					return false;
			}
		};

	}

	/**
	 * Deletes every file carrying either prefix, removing both pending punches and history.
	 */
	public void TMP(Context context) {
		File[] tmpFiles = context.getFilesDir().listFiles();
		Log.d(LOG_TAG, "# of tmp files = " + tmpFiles.length);
		for (File f : tmpFiles) {
			if (f.getName().startsWith(NOT_PROCCESSED) || f.getName().startsWith(PUNCH_HISTORY))
				f.delete();
		}
	}

	/**
	 * Taken by deleteElement and getTmpStored so a listing and a delete don't interleave.
	 * storeElement does not take it.
	 */
	private Object lock = new Object();

	public void addPunchToHistory(Punch p, Context context) {
		PunchHistory h = new PunchHistory.Builder().punch(p).build();
		// The key class must match the one used in removeOldAndGetLocalHistory, or loading fails.
		storeElement(h, PUNCH_HISTORY, context, NullPointerException.class);
	}

	/**
	 * elementName is the category prefix and is combined with the object's timestamp to rebuild
	 * the file name. The loop only logs the current pending files.
	 */
	public void deleteElement(Object object, String elementName, Context context) {
		synchronized (lock) {

			if (object != null) {
				File element = new File(context.getFilesDir(), elementName(object, elementName));
				for (File tmpFile : context.getFilesDir().listFiles(fileFilter(NOT_PROCCESSED))) {
					Log.d(LOG_TAG, tmpFile.getName());
				}
				if (element.exists()) {
					Log.d(LOG_TAG, "deleting file " + element.getAbsolutePath());
					element.delete();
				}
			}
		}

	}

	public void deteteTmpPunch(Punch p, Context context) {
		deleteElement(p, NOT_PROCCESSED, context);
	}

	/**
	 * Files that fail to load give null and are left out of the list.
	 */
	public List<Punch> getTmpStored(Context context) {
		synchronized (lock) {
			List<Punch> list = new ArrayList<Punch>();

			String[] files = context.getFilesDir().list(filenameFilter(NOT_PROCCESSED));
			Log.d(LOG_TAG, "# of stored tmp files = " + files.length);

			for (String filename : files) {
				Punch p = loadObjectStored(Punch.class, filename, context, NullPointerException.class);
				if (p != null)
					list.add(p);
			}
			return list;
		}
	}

	/**
	 * Reads with the platform default charset, matching the default-charset getBytes in
	 * storeElement. Returns null on any failure.
	 */
	public <T> T loadObjectStored(Class<T> c, String filename, Context context, Class saltEntity) {
		FileInputStream input = null;
		try {
			T t = null;
			try {
				input = context.openFileInput(filename);
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				if (saltEntity == null)
					t = JsonManager.getGson().fromJson(reader, c);
				else {
					String line = reader.readLine();
					StringBuffer sb = new StringBuffer();

					while (line != null) {
						sb.append(line);
						line = reader.readLine();
					}
					StringEncrypter encrypter = new StringEncrypter("DESede", saltEntity.getName());
					String decryptedText = encrypter.decrypt(sb.toString());

					t = JsonManager.getGson().fromJson(decryptedText, c);
				}

			} catch (StringEncrypter.EncryptionException ex) {
				Log.e(LOG_TAG, "encrypting ", ex);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "no file ", e);
			} catch (IOException e) {
				Log.d(LOG_TAG, "File : errors while reading");
			} catch (Exception e2) {
				Log.e(LOG_TAG, "on generic  exception ", e2);
			}

			return t;
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception exclose) {}
		}
	}

	/**
	 * Takes the name after the one-character prefix as the timestamp. For example,
	 * "h1700000000000" gives 1700000000000, and the file is deleted when that is earlier than now
	 * minus 691,200,000 ms (eight days). Files that throw are reported to Crashlytics and kept.
	 */
	public List<PunchHistory> removeOldAndGetLocalHistory(Context context) {
		List<PunchHistory> historyPunches = new LinkedList<PunchHistory>();

		File contextFile = context.getFilesDir();
		long currentTime = System.currentTimeMillis();

		File[] files = contextFile.listFiles(fileFilter(PUNCH_HISTORY));
		Log.d(LOG_TAG, "# of history files = " + files.length);

		for (File file : files) {
			try {
				long timestamp = Long.parseLong(file.getName().substring(1));

				if (timestamp < (currentTime - lifetimeMS)) {
					file.delete();
				} else {
					PunchHistory h = loadObjectStored(PunchHistory.class, file.getName(), context,
							NullPointerException.class);
					if (h != null)
						historyPunches.add(h);
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(new RuntimeException("filtered history file : " + file.getName()));
			}
		}
		return historyPunches;
	}

	public void saveTmpPunch(Punch p, Context context) {
		storeElement(p, NOT_PROCCESSED, context, NullPointerException.class);
	}

	// 8 days
	private long lifetimeMS = 8 * 24 * 3600 * 1000;

	/**
	 * Returns false for a null object or any exception. An existing file with the same name is
	 * replaced.
	 */
	public boolean storeElement(Object object, String elementName, Context context, Class saltEntity) {
		if (object == null)
			return false;

		FileOutputStream outputStream = null;
		try {
			String filename = elementName(object, elementName);

			String fileContent = JsonManager.getGson().toJson(object);
			if (saltEntity != null) {
				StringEncrypter encrypter = new StringEncrypter("DESede", saltEntity.getName());
				fileContent = encrypter.encrypt(fileContent);
			}

			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(fileContent.getBytes());
			Log.d(LOG_TAG, "File:  " + filename);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't store info ", e);
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

}
