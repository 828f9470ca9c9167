package controllers.branding.geva;

import controllers.util.BLLoggerPlay;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.ApplicationInfo;
import de.garvovio.banking.database.vo.License;
import de.garvovio.ebics.schema.response.EbicsException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import models.GevaSetupForm;

import play.Environment;

/**
 * Eine Klasse zur Verwaltung eines Geva-Ebics-Kunden.
 * 
 *
 */
public class GevaEbicsUserLoader {
	/**
	 * Lazily created single instance; callers reach the loader only through getInstance.
	 */
	private static GevaEbicsUserLoader instance;
	
    private byte[] encryptionKey;
    
    public static synchronized GevaEbicsUserLoader getInstance() {
    	if(instance == null) {
    		instance = new GevaEbicsUserLoader();
    	}
    	return instance;
    }

	/** 
	 * Die drei möglichen Zustände, die ein Setup annnehmen kann;
	 * START = Setup wurde nicht gestartet bzw. {@link #initialize(GevaSetupForm, Environment, License)} wurde noch nicht aufgerufen,
	 * INITIALIZED = Setup wurde konfiguriert,
	 * DONE = nur wenn das Setup abgeschlossen ist, wird im Programmablauf {@link #start(Environment)} aufgerufen.
	 */
	public enum SetupState {
		START, 
		INITIALIZED, 
		DONE
	};

	private GevaEbicsUser user = null;
	
	private GevaEbicsUser scheduledUser = null;
	
	ScheduledExecutorService threadPool = Executors.newSingleThreadScheduledExecutor();

	
	private GevaEbicsUserLoader() {
		
	};
	
	/**
	 * Setup der Library, Schlüssel anlegen, ggf. Daten bei der Bank anmelden, etc.
	 * 
	 * @param form eine Klasse, die nach den Benutzereingaben (Setup-Wizard) erzeugt wird.
	 * @param environment
	 * @param license
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws EbicsException
	 */
	public void initialize(GevaSetupForm form, Environment environment, License license) throws GeneralSecurityException, IOException, URISyntaxException, EbicsException {
	    // Replaces any user already held. Only this path uses the setup form, the license and
	    // geva.pdf; the other paths build the user from geva.properties alone.
	    user = new GevaEbicsUser(form, environment.getFile("geva.properties"), license, getEncryptionKey());
	    user.initialize(environment.getFile("geva.pdf"));
    }
	
	public void start(Environment environment) throws IOException, URISyntaxException, EbicsException, GeneralSecurityException {
		if(user == null) {
    	    // Keeps a user left by initialize or isSetupComplete; otherwise the stored settings
    	    // are read from geva.properties.
    	    user = new GevaEbicsUser(environment.getFile("geva.properties"), getEncryptionKey());
		}
		user.loadData();
	}

	/**
	 * @param environment
	 * @return true, wenn das Setup abgeschlossen ist ( {@link #getDoneState()} == {@link SetupState#DONE} )
	 */
	public synchronized boolean isSetupComplete(Environment environment) {
		if(user == null) {
			File configFile = environment.getFile("geva.properties");
			// Without a config file, or when reading it fails, user stays null and the method
			// returns false instead of throwing.
			if(configFile.isFile()) {
			    try {
					user = new GevaEbicsUser(configFile, getEncryptionKey());
				} catch (IOException | GeneralSecurityException | URISyntaxException io) {
					BLLoggerPlay.error("Error reading geva.properties.", io);
				}
			}
		}

		if(user != null && SetupState.DONE.equals(user.getState())) {
		    // The user runs on the single scheduler thread, first with no delay and then
		    // getRefreshInterval() minutes after each run ends.
		    if(scheduledUser != user) {
		        threadPool.scheduleWithFixedDelay(user, 0, user.getRefreshInterval(), TimeUnit.MINUTES);
		        scheduledUser = user;
		    }
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return der Status des Setups; Da nur im Falle von {@link SetupState#DONE} der ConnectionScheduler gestartet wird,
	 * ist das im Banking-Programmablauf der einzig relevante Wert.
	 */
	public SetupState getDoneState() {
		// Before initialize or a successful load, the state is START.
		if(user == null) {
			return SetupState.START;
		}
		return user.getState();
	}
	
	/**
	 * The key is derived once and cached for the lifetime of the loader. Any failure surfaces as
	 * an unchecked RuntimeException.
	 */
	private byte[] getEncryptionKey() {
		if(encryptionKey == null) {
			try {
				ApplicationInfo info = ApplicationInfo.findByKey(ApplicationInfo.PropKey.DATA_ENC_KEY);
				EncryptData data;
				// A new data key is created only when no DATA_ENC_KEY entry is stored yet;
				// otherwise the existing one is used.
				if(info == null) {
					data = EncryptData.createEncryptionKey();
				}
				else {
					data = EncryptData.getInstance();
				}
				encryptionKey = data.copyKey(new PasswordKeyEncryptionHandler("changeit".toCharArray()));
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return encryptionKey;
	}
}
