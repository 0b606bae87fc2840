/*
 * Hosts the preferences screen and keeps the app language and the biometric switch in step with
 * it. onCreate places SettingsFragment in R.id.settings, writes the biometric switch state from
 * the intent extras, and registers a listener. When the language preference changes, that listener
 * switches the locale and recreates the activity; onDestroy unregisters it. The fragment loads
 * R.xml.preferences, shows the app version in a disabled entry, and on API 24+ opens a custom
 * dialog for ScheduleTimeDialogPreference.
 */
package net.lanmenex;

import app.ui2.NotificationDelayFragment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import net.lanmenex.common.BiometricAvailability;
import net.lanmenex.view.ScheduleTimeDialogPreference;

public class SettingsActivity extends AppCompatActivity {
	private final String logTag = this.getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings, new SettingsFragment())
				.commit();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		syncBiometricPreference(sharedPreferences, getIntent().getExtras());
		sharedPreferences
				.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	/**
	 * Returns "fr" when the configuration language starts with "fr" and "en" for anything else, so
	 * fr_CA gives fr and de gives en.
	 */
	private String getDefaultLanguageCode() {
		return getResources().getConfiguration().locale.getLanguage()
				.startsWith("fr") ? "fr" : "en";
	}
	
	/**
	 * Reads the stored language, defaulting to the device-derived code. The locale is switched and
	 * the activity recreated only when the stored value differs from that code. For example, with
	 * an English device and "fr" stored, it calls setAppLocale("fr") and recreates.
	 */
	public void applyLanguagePreference() {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String languagePreferenceKey = getResources().getString(
				R.string.preference_language);

		String defaultLanguageValue = getDefaultLanguageCode();

		// user selected language
		String userSelectedLanguage = sharedPreferences.getString(
				languagePreferenceKey, defaultLanguageValue);

		if (userSelectedLanguage != null && !userSelectedLanguage.isEmpty()) {
			// check if the value is different and changed
			if (!defaultLanguageValue.equals(userSelectedLanguage)) {
				Log.d(logTag, "default locale :"
						+ getResources().getConfiguration().locale
						+ " language:"
						+ getResources().getConfiguration().locale
						+ "  userSelectedLanguage :" + userSelectedLanguage);

				setAppLocale(userSelectedLanguage);

				// refresh the page such that the changes appear
				// (that is dates, numbers and other language based data).
				Toolbar mToolbar = (Toolbar) findViewById(R.id.settings_action_bar);
				mToolbar.setTitle(R.string.action_settings);
				recreate();

			} 
		}
	}

	/**
	 * Sets the JVM default locale and updates the resource configuration of both this activity and
	 * its base context, so strings, dates and numbers loaded afterwards use the new language.
	 */
	private void setAppLocale(String localeCode) {
		Locale myLocale = new Locale(localeCode);
		Locale.setDefault(myLocale);
		Resources res = getResources();

		// update configuration
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = myLocale;
		res.updateConfiguration(config, res.getDisplayMetrics());

		// update application
		getBaseContext()
				.getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());

	}

	/**
	 * Created with the activity, so the instance registered in onCreate is the same one
	 * unregistered in onDestroy. A null key, sent when preferences are cleared, is ignored.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			if (key == null) {
				return;
			}

			String languagePreferenceKey = getResources().getString(
					R.string.preference_language);

			if (languagePreferenceKey.equals(key)) {
				applyLanguagePreference();
			}
		}
	};

	/**
	 * The switch is stored as on only when biometrics are available (anything but NOT_AVAILABLE)
	 * and enabled for the user; a missing "BIOMETRICS_ENABLED" reads as false. If the intent has
	 * no extras, the call on null throws, the catch logs it, and the stored preference is left
	 * unchanged.
	 */
	private void syncBiometricPreference( SharedPreferences sharedPreferences , Bundle extras ) {

		String biometricPreferenceKey = getResources()
				.getString(
						R.string.preference_biometric);

		try {

			BiometricAvailability available = (BiometricAvailability) extras.getSerializable(
					"BIOMETRICS_AVAILABLE");
			boolean active = extras.getBoolean(
					"BIOMETRICS_ENABLED");

			Log.d(logTag, "actual stateof biometrics for the user  :" + active);
			boolean enableCheckbox = ( available != BiometricAvailability.NOT_AVAILABLE && active ) ? true : false;

			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			prefEditor.putBoolean(biometricPreferenceKey, enableCheckbox );
			prefEditor.apply();
			prefEditor.commit();
			
		} catch ( Exception e) {
			Log.d(logTag, "Error on setting initial state of biometric switch" + e);
		}
		
	}


	public static class SettingsFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}

		/**
		 * Builds "versionName.versionCode", so name 2.3 with code 41 gives "2.3.41". The long
		 * version code is used from API 28, and NoSuchMethodError falls back to the int code.
		 * Returns an empty string when there is no activity or the package is not found.
		 */
		private String getAppVersion() {
			PackageInfo packageInfo;
			try {

				packageInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				StringBuilder ret = new StringBuilder();
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						ret.append(packageInfo.versionName).append(".");
						ret.append(packageInfo.getLongVersionCode());
					} else {
						ret.append(packageInfo.versionName).append(".")
								.append(packageInfo.versionCode);
					}
				} catch (NoSuchMethodError eee) {
					ret = new StringBuilder();
					ret.append(packageInfo.versionName).append(".")
							.append(packageInfo.versionCode);
				}
				return ret.toString();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// Preferences are loaded here, which is why onCreatePreferences can stay empty. The
			// version entry must exist in the XML; it is disabled so it only shows the text.
			addPreferencesFromResource(R.xml.preferences);
			final Preference versionInfo = findPreference(getResources()
					.getString(R.string.preference_app_version));
			versionInfo.setSummary(getAppVersion());
			versionInfo.setEnabled(false);
		}

		/**
		 * On API 24+, a ScheduleTimeDialogPreference opens NotificationDelayFragment keyed by the
		 * preference key, with this fragment as target. Every other preference, and every
		 * preference below API 24, uses the default dialog.
		 */
		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			// try to open the dialog for time preference
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				if (preference instanceof ScheduleTimeDialogPreference) {
					// Open the dialog

					NotificationDelayFragment scheduleTimeDialog = NotificationDelayFragment.newInstance(preference.getKey());
					scheduleTimeDialog.setTargetFragment(this, 0);
					scheduleTimeDialog.show(getParentFragmentManager(), null);
				} else {
					super.onDisplayPreferenceDialog(preference);
				}
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		}


	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * The toolbar is installed as the action bar and its title reset on every resume, which
	 * includes the resume after a recreate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Toolbar mToolbar = (Toolbar) findViewById(R.id.settings_action_bar);
		setSupportActionBar(mToolbar);
		mToolbar.setTitle(R.string.action_settings);
	}
}
