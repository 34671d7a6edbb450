/*
 * Tests how LicenseInfo reads and writes its licence file in temporary folders. A missing file
 * starts a trial, an old registration date expires it, and keys are checked by their form.
 */
package nl.elrelin.checksite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseInfoTest {

	/**
	 * Milliseconds in a day, computed in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static File licenseFile(Path folder, String key, long registrationDate) throws IOException {
		Base64.Encoder encoder = Base64.getUrlEncoder();
		File file = folder.resolve("license.properties").toFile();
		// Both values are written as properties in URL-safe Base64; the date is the decimal text
		// of its epoch milliseconds.
		Files.writeString(file.toPath(), "license.key=" + encoder.encodeToString(key.getBytes(StandardCharsets.UTF_8)) +
				"\nlicense.registrationDate=" + encoder.encodeToString(
						Long.toString(registrationDate).getBytes(StandardCharsets.UTF_8)) + "\n");
		return file;
	}

	@Test
	void startsA30DayTrialWhenThereIsNoLicenseFile(@TempDir Path folder) {
		File file = folder.resolve("license.properties").toFile();

		LicenseInfo license = LicenseInfo.getInstance(file);

		assertTrue(file.exists());
		assertFalse(license.isActivated());
		assertFalse(license.isExpired());
		assertEquals(30, license.getTrialDaysRemaining());
		// A second instance reads the file just created and sees the same 30 days, so the start
		// date was stored.
		assertEquals(30, LicenseInfo.getInstance(file).getTrialDaysRemaining());
		assertThrows(IllegalStateException.class, license::getLicenseKey);
	}

	@Test
	void expiresAfterTheTrial(@TempDir Path folder) throws IOException {
		// A date 31 days before now is past the 30-day trial, so no days remain.
		LicenseInfo license = LicenseInfo.getInstance(licenseFile(folder, "", System.currentTimeMillis() - 31 * DAY));

		assertTrue(license.isExpired());
		assertEquals(0, license.getTrialDaysRemaining());
	}

	@Test
	void acceptsOnlyWellFormedKeys(@TempDir Path folder) throws IOException {
		LicenseInfo license = LicenseInfo.getInstance(folder.resolve("license.properties").toFile());

		assertTrue(license.isValidKey("1234-5678-9012-3456"));
		assertFalse(license.isValidKey("1234-5678-9012-345"));
		assertFalse(license.isValidKey("abcd-5678-9012-3456"));
		// Loading a file whose stored key does not have the well-formed shape fails with an
		// AssertionError.
		assertThrows(AssertionError.class,
				() -> LicenseInfo.getInstance(licenseFile(folder, "not-a-key", System.currentTimeMillis())));
	}
}
