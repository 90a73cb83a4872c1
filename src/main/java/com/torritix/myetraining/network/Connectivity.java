package com.torritix.myetraining.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.utils.Logging;

/**
 * Classe di utilita' nel verificare la qualita' della connessione dati.
 * Determina la tipologia di connessione attiva sul dispositivo.
 */
public class Connectivity {
	/* lIstanza singleton della classe. */
	private static Connectivity instance;

	/* Contesto dell'applicazione. */
	private final Context context;
	
	private boolean hasWifi;
	private boolean hasMobile;
	private boolean inAirplaneMode;
	
	private Connectivity(Context context) {
		// Only the application context is kept, so the long-lived singleton never holds on to the
		// Activity or Service that first asked for it.
		this.context = context.getApplicationContext();
	}

	/**
	 * Ritorna l'istanza singleton della classe.
	 * 
	 * @param context - contesto dell'applicazione.
	 * 
	 * @return istanza della classe; 
	 */
	public static Connectivity getInstance(Context context) {
		// Built on first call; later calls return the same instance and ignore the context passed
		// in.
		if(instance == null) {
			instance = new Connectivity(context);
		}
		return instance;
	}
	
	/**
	 * Ritorna {@code true} se il dispositivo dispone di una connessione dati 
	 * attiva (WiFi o HSPA); falso altrimenti.
	 * 
	 * @return stato della connessione.
	 */
	public boolean isConnected() {
		// State is read again on every call, so the answer reflects the network at that moment,
		// not a cached value.
		determineAvailability();
		return hasWAN() || hasWifi;
	}
	
	/**
	 * Ritorna {@code true} se il dispositivo è connesso a una rete WiFi;
	 * falso altrimenti.
	 * 
	 * @return stato della connessione.
	 */
	public boolean isConnectedWifi() {
		determineAvailability();
		return hasWifi;
	}
	
	/**
	 * Permette di determinare se il dispositivo è in modalità aeroplano.
	 * 
	 * @param context - contesto dell'applicazione.
	 * 
	 * @return {@code true} se il dispositivo è in modalità aeroplano.
	 */
	public static boolean isAirplaneModeOn(Context context) {
        ContentResolver cr = context.getContentResolver();

        // Settings.Global exists only from API 17 (Jelly Bean MR1); older releases keep the flag
        // in Settings.System. A missing setting counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
	
	/**
	 * Indirizzo di un servizio esterno (mappe, altitudine): la proprieta' di sistema
	 * "myetraining.maps.url" (es. http://127.0.0.1:8090) prende il posto di schema e host
	 * dell'URL; percorso e parametri restano. Senza la proprieta', l'host passa per
	 * WsUtils.external (questa macchina).
	 */
	public static String serviceUrl(String url) {
		final int path = url.indexOf('/', url.indexOf("://") + 3);
		final String target = System.getProperty("myetraining.maps.url", WsUtils.getInstance().external(url.substring(0, path)));
		// "|" (separatore dei waypoint) non e' ammesso in un URI: qui viene codificato.
		return (target.endsWith("/") ? target.substring(0, target.length() - 1) : target)
				+ url.substring(path).replace("|", "%7C");
	}
	
	/* Verifica dello stato della connessione e della tipologia. */
	private void determineAvailability() {
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Determina lo stato di modalità aeroplano.
		inAirplaneMode = isAirplaneModeOn(context);
		Logging.verbose("Airplane mode: " + inAirplaneMode);
		
		final NetworkInfo info = conn != null ? conn.getActiveNetworkInfo() : null;
		// Both flags are reset first, so a missing, disconnected or other-typed network (e.g.
		// Ethernet) leaves both false.
		hasWifi = hasMobile = false;
		
		if(info != null) {
			if(info.isConnected()) {
				final int type = info.getType();
				// WiMAX is counted together with WiFi.
				hasWifi = type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX;
				hasMobile = type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN;
			}
		}
		Logging.verbose(String.format("Device Connectivity (%s)", 
				hasWifi?"On Wifi":(hasMobile?"On Mobile":"No network connectivity")));
	}
	
	/* Se il dispositivo è in modalità aeroplano, non viene considerata 
	 * una connessione WAN (3G, 4G, HSDPA, EDGE).
	 */
	private boolean hasWAN() {
		// WiFi can be on in airplane mode, so only the mobile flag is masked by it.
		return hasMobile && !inAirplaneMode;
	}
}
