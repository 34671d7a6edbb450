/*
 * Holds a license key and a registration time loaded from a properties file where both are stored
 * through Escape.base64Encode, and creates that file with an empty key when it is missing. An
 * empty key means trial mode: isExpired and getTrialDaysRemaining count thirty days from the
 * registration time, while any non-empty key counts as activated. saveLicenseKey rewrites the file
 * and resets the registration time to now.
 */
package nl.elrelin.checksite.gui;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import nl.elrelin.util.Escape;
import nl.elrelin.util.LoadUtils;

/**
 * Keeps track of the license information, encoding and decoding the license
 * key and registration date stored in the license file.
 */
public class LicenseInfo {
    
    /**
     * Empty or null means not activated; set from the file, by saveLicenseKey or by
     * getAppStoreInstance.
     */
    private String licenseKey;
    /**
     * Milliseconds since the epoch; the trial runs from this moment.
     */
    private long registrationDate;
    
    /**
     * Four groups of four digits joined by hyphens, such as 1234-5678-9012-3456.
     */
    private static final Pattern KEY_REGEX = Pattern.compile(
            "\\d{4}-\\d{4}-\\d{4}-\\d{4}");
    private static final Pattern REGDATE_REGEX = Pattern.compile("\\d+");
    
    /**
     * 86,400,000 fits in int before widening; TRIAL_DURATION multiplies a long, so its
     * 2,592,000,000 does not overflow.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
    private static final long TRIAL_DURATION = 30 * MILLIS_IN_DAY;
    
    private static final String APP_STORE_LICENSE_KEY = "1000-4000-0000-6000";
    
    private static final Logger LOGGER = Logger.getLogger(
            LicenseInfo.class.getName());
    
    private LicenseInfo(){
    }
    
    private void readLicenseInfoFromFile(File sourceFile) throws IOException {
        if(!sourceFile.exists()){
            // A missing file is created with an empty key and the current time, starting the
            // trial.
            saveLicenseKey(sourceFile, "");
        }
        
        Properties contents = LoadUtils.loadProperties(sourceFile, Charsets.UTF_8);
        String encryptedKey = contents.getProperty("license.key");
        String loadedKey = Escape.base64Decode(encryptedKey, Charsets.UTF_8, true);
        
        String encryptedRegDate = contents.getProperty("license.registrationDate");
        String loadedRegDate = Escape.base64Decode(encryptedRegDate, Charsets.UTF_8, true);
        
        // Accepts an empty or well-formed key and an all-digit date; anything else raises
        // AssertionError, an Error that getInstance's IOException handler does not catch.
        if(!(isValidKey(loadedKey) || loadedKey.length() == 0) || !REGDATE_REGEX.matcher(loadedRegDate).matches()){
            throw new AssertionError("License file does not seem to be genuine");
        }
        licenseKey = loadedKey;
        registrationDate = Long.parseLong(loadedRegDate);
    }
    
    /**
     * Saves a new license key, and sets or updates the registration date.
     */
    public void saveLicenseKey(File sourceFile, String newKey){
        licenseKey = newKey;
        String encryptedKey = Escape.base64Encode(licenseKey, Charsets.UTF_8, true);
        
        // Every save resets the registration date, also when the key is empty.
        registrationDate = System.currentTimeMillis();
        String encryptedRegDate = Escape.base64Encode(
                Long.toString(registrationDate), 
                Charsets.UTF_8,
                true);
        
        try {
            PrintWriter writer = new PrintWriter(sourceFile, Charsets.UTF_8.displayName());
            writer.println("license.key=" + encryptedKey);
            writer.println("license.registrationDate=" + encryptedRegDate);
            writer.close();
        } catch(IOException e){
            // Only logged; the in-memory key and date are already updated.
            LOGGER.log(Level.WARNING, "Exception saving license key", e);
        }
    }
    
    public String getLicenseKey(){
        if(!isActivated()){
            throw new IllegalStateException("Not activated");
        }
        return licenseKey;
    }
    
    public boolean isActivated(){
        return licenseKey != null && licenseKey.length() > 0;
    }
    
    public boolean isExpired(){
        // An activated license never expires; the short-circuit also keeps getTrialDaysRemaining
        // from throwing.
        return !isActivated() && getTrialDaysRemaining() <= 0l;
    }
    
    public long getTrialDaysRemaining(){
        if(isActivated()){
            // Callers must check isActivated first.
            throw new IllegalStateException("Activated");
        }
        long expiresAt = registrationDate + TRIAL_DURATION;
        long now = System.currentTimeMillis();
        if(now >= expiresAt){
            return 0l;
        }
        // Rounded to the nearest day: 36 hours left gives 1.5 and returns 2, while under 12 hours
        // rounds to 0 and already counts as expired.
        return Math.round((expiresAt-now)/(double) MILLIS_IN_DAY);
    }
    
    public boolean isValidKey(String possibleKey){
        return KEY_REGEX.matcher(possibleKey).matches();
    }
    
    public static LicenseInfo getInstance(File sourceFile){
        try {
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.readLicenseInfoFromFile(sourceFile);
            return licenseInfo;
        } catch(IOException e){
            // Read failures surface as an unchecked RuntimeException.
            throw new RuntimeException("Cannot read license key", e);
        }
    }
    
    /**
     * Returns a LicenseInfo instance for use in an App Store environment,
     * which is always activated.
     */
    public static LicenseInfo getAppStoreInstance(){
        LicenseInfo licenseInfo = new LicenseInfo();
        // The fixed key matches KEY_REGEX and is non-empty, so isActivated is true.
        licenseInfo.licenseKey  = APP_STORE_LICENSE_KEY;
        licenseInfo.registrationDate = System.currentTimeMillis();
        return licenseInfo;
    }
    
}
