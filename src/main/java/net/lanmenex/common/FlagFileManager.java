/*
 * Saves objects as JSON in files and reads them back, optionally passing the text through
 * StringEncrypter with the "DESede" scheme name and a key string. The first store/load pair works
 * in the app's private file directory, names each file after the object's class, and uses a
 * class's fully qualified name as the key. The second pair takes an explicit File or content Uri
 * and a raw salt string as the key. Loading must use the same class and key as storing. Loads
 * report failure by returning null; the directory store returns false, while the File store
 * throws.
 */
package net.lanmenex.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.StringEncrypter;

public class FlagFileManager {

	private static final String LOG_TAG = FlagFileManager.class.getName();

	/**
	 * Returns false for a null name, otherwise whether the name exists in the app's private file
	 * directory, resolved through getFileStreamPath.
	 */
	private boolean fileExists(String filename, Context context) {
		if (filename == null)
			return false;
		File file = context.getFileStreamPath(filename);

		return file != null ? file.exists() : false;
	}

	/**
	 * Maps a class simple name to a file name by turning each space into a hyphen, e.g. "Pay Info"
	 * becomes "Pay-Info".
	 */
	private String saneFileName(String name) {
		return name.replaceAll(" ", "-");
	}

	/**
	 * Uses the same naming as storeObject, so passing a class removes the file stored for objects
	 * of that class. Returns false when no such file exists, otherwise the result of deleteFile.
	 */
	public boolean deleteObjectStored(Class c, Context context) {
		String filename = saneFileName(c.getSimpleName());

		File tmpFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + filename);
		if (tmpFile.exists()) {
			boolean result = context.deleteFile(filename);
			Log.i(LOG_TAG, "logged out state: " + result);
			return result;
		} else
			return false;
	}

	/**
	 * saltEntity must be the class that was passed when storing, because its fully qualified name
	 * is the key. Returns null when the file is absent or when reading, decrypting or parsing
	 * fails; each failure is only logged.
	 */
	public <T> T loadObjectStored(Class<T> c, Context context, Class saltEntity) {

		FileInputStream input = null;
		try {

			String filename = saneFileName(c.getSimpleName());
			if (fileExists(filename, context)) {
				BufferedReader reader = null;

				T t = null;
				try {
					input = context.openFileInput(filename);
					reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

					if (saltEntity == null)
						t = JsonManager.getGson().fromJson(reader, c);
					else {
						// Encrypted content is read line by line and joined without line breaks,
						// so the stored ciphertext must not depend on newlines.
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
				} finally {
					try {
						if (reader != null)
							reader.close();
					} catch (Exception e) {
						// ignored
					}

				}
				return t;
			} else
				return null;
		} finally {
			// Closes the raw stream here as well, which covers the case where it opened but the
			// reader was never created.
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * The file name comes from the object's runtime class, so a later load must pass that exact
	 * class. openFileOutput in MODE_PRIVATE replaces any earlier content. Returns false for a null
	 * object or any exception.
	 */
	public boolean storeObject(Object object, Context context, Class saltEntity) {
		if (object == null)
			return false;

		FileOutputStream outputStream = null;
		try {
			String filename = saneFileName(object.getClass().getSimpleName());

			String fileContent = JsonManager.getGson().toJson(object);
			if (saltEntity != null) {
				StringEncrypter encrypter = new StringEncrypter("DESede", saltEntity.getName());
				fileContent = encrypter.encrypt(fileContent);
			}

			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(fileContent.getBytes(StandardCharsets.UTF_8));

			Log.d(LOG_TAG, "File:  " + filename);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't store info ", e);
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception eclose) {
				// ignored
			}
		}
	}

	/**
	 * The salt string itself is the key. A null object returns without writing anything, and I/O
	 * or encryption errors reach the caller instead of being turned into a return value.
	 */
	public void storeObject(Context context, Object object, String salt, File file)
			throws IOException, StringEncrypter.EncryptionException {
		if (object == null)
			return;

		FileOutputStream outputStream = null;
		try {

			String fileContent = JsonManager.getGson().toJson(object);
			if (salt != null) {
				StringEncrypter encrypter = new StringEncrypter("DESede", salt);
				fileContent = encrypter.encrypt(fileContent);
			}

			Log.d(LOG_TAG, file.getAbsolutePath());
			outputStream = new FileOutputStream(file);

			outputStream.write(fileContent.getBytes(StandardCharsets.UTF_8));

			Log.d(LOG_TAG, "File:  " + file.getName());
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception eclose) {
				// ignored
			}
		}
	}

	/**
	 * Opens the Uri through the content resolver. The salt must equal the one used with the File
	 * variant of storeObject. Returns null on any failure.
	 */
	public <T> T loadObjectStored(Class<T> c, String salt, Uri uri, Context context) {
		Log.d(LOG_TAG, "File  exists " + uri.getPath());

		InputStream input = null;
		BufferedReader reader = null;
		try {

			// input is assigned inside the expression so the finally block can close it even if
			// building the reader fails after the stream opens.
			reader = new BufferedReader(new InputStreamReader(input = context.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8));

			T t = null;

			if (salt == null)
				t = JsonManager.getGson().fromJson(reader, c);
			else {
				String line = reader.readLine();
				StringBuffer sb = new StringBuffer();

				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}

				StringEncrypter encrypter = new StringEncrypter("DESede", salt);
				String decryptedText = encrypter.decrypt(sb.toString());
				t = JsonManager.getGson().fromJson(decryptedText, c);
			}
			return t;

		} catch (StringEncrypter.EncryptionException ex) {
			Log.e(LOG_TAG, "encrypting ", ex);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "no file ", e);
		} catch (IOException e) {
			Log.d(LOG_TAG, "File : errors while reading");
		} catch (Exception e2) {
			Log.e(LOG_TAG, "on generic  exception ", e2);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				// ignored
			}
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
				// ignored
			}
		}

		return null;
	}
}
