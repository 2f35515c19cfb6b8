package com.pritatra.openvpn;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

	/**
	 * Snapshot of telephony, Wi-Fi and location facts, kept in public fields. A field whose
	 * permission is missing keeps its default. Nothing is reset between collections, so a later
	 * call without a fix keeps the earlier values.
	 */
	public class DeviceInfo {

	    public static final String TAG = "DeviceInfo";
	    
	    private final String separator = "|";
	    private final String phoneTypeNone = "None";
	    private final String phoneTypeGsm = "GSM";
	    private final String phoneTypeCdma = "CDMA";
	    private final String phoneTypeSip = "SIP";
	    private final String networkGprs = "GPRS";
	    private final String networkEdge = "EDGE";
	    private final String networkUmts = "UMTS";
	    private final String networkHsdpa = "HSDPA";
	    private final String networkHsupa = "HSUPA";
	    private final String networkHspa = "HSPA";
	    private final String networkCdmaAlt = "CDMA";
	    private final String networkEvdo0 = "EVDO_0";
	    private final String networkEvdoA = "EVDO_A";
	    private final String networkEvdoB = "EVDO_B";
	    private final String network1xRtt = "1xRTT";
	    private final String networkIden = "IDEN";
	    private final String networkLte = "LTE";
	    private final String networkEhrpd = "EHRPD";
	    private final String networkHspaPlus = "HSPAP";
	    private final String networkUnknown = "UNKNOWN";
	    
		public String deviceId = null;
		public String phoneNumber = null;
		public int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		public String networkCountryIso = null;
		public String networkOperator = null;
		public String networkOperatorName = null;
		public int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		public String simSerialNumber = null;
		public String simCountryIso = null;
		public String simOperator = null;
		public String simOperatorName = null;
		public String subscriberId = null;
	    public String deviceSoftwareVersion = null;
	    public String bssid = null;
	    public String androidId = null;
	    public String deviceModel = null;
	    public int cdmaNetworkId = 0;
	    public int cdmaSystemId = 0;
	    public int cdmaBaseStationId = 0;
	    public double baseStationLatitude = 0.0;
	    public double baseStationLongitude = 0.0;
	    public Double gpsLatitude = null;
	    public String gpsLatitudeText = null;
	    public Double gpsLongitude = null;
	    public String gpsLongitudeText = null;
	    public Float gpsAccuracy = null;
	    public String gpsAccuracyText = null;
	    public long gpsTime = 0;
	    public long gpsTimeSeconds = 0;
	    public String gpsTimeText = null;
	    public Double netLatitude = null;
	    public String netLatitudeText = null;
	    public Double netLongitude = null;
	    public String netLongitudeText = null;
	    public Float netAccuracy = null;
	    public String netAccuracyText = null;
	    public long netTime = 0;
	    public long netTimeSeconds = 0;
	    public String netTimeText = null;
	    public int gsmCid = 0;
	    public int gsmLac = 0;
	    public int gsmPsc = 0;
	    public String macAddress = null;

	    public DeviceInfo() {
	    }

	    /**
	     * Phone type codes not listed here map to "UNKNOWN".
	     */
	    public String getPhoneTypeName() {
	        switch (this.phoneType) {
	            case TelephonyManager.PHONE_TYPE_GSM:
	                return phoneTypeGsm;
	            case TelephonyManager.PHONE_TYPE_CDMA:
	                return phoneTypeCdma;
	            case TelephonyManager.PHONE_TYPE_SIP:
	                return phoneTypeSip;
	            case TelephonyManager.PHONE_TYPE_NONE:
	                return phoneTypeNone;
	            default:
	                return networkUnknown;
	        }
	    }
	    
	    
	    /**
	     * Avoids repeating the maker. Maker "acme" with model "acme X1" gives "Acme X1", and with
	     * model "X1" it also gives "Acme X1". A null model gives a single space, not an empty
	     * string.
	     */
	    public static String getDeviceName() {
	        String manufacturer = Build.MANUFACTURER;
	        String model = Build.MODEL;
	        if (model == null)
	            return " ";
	        if (model.startsWith(manufacturer)) {
	            return capitalize(model);
	        } else {
	            return capitalize(manufacturer) + " " + model;
	        }
	    }

	    /**
	     * Upper-cases only the first character and leaves the rest as is, so "nexus" becomes
	     * "Nexus". Null or empty input gives "".
	     */
	    private static String capitalize(String s) {
	        if (s == null || s.length() == 0) {
	            return "";
	        }
	        char first = s.charAt(0);
	        if (Character.isUpperCase(first)) {
	            return s;
	        } else {
	            return Character.toUpperCase(first) + s.substring(1);
	        }
	    }


	    /**
	     * NETWORK_TYPE_CDMA renders as "CDMA", the same text as the CDMA phone type. Unlisted
	     * codes give "UNKNOWN".
	     */
	    public String getNetworkTypeName() {
	    	switch (this.networkType) {
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                return networkGprs;
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                return networkEdge;
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                return networkUmts;
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                return networkCdmaAlt;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                return networkEvdo0;
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                return networkEvdoA;
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                return network1xRtt;
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                return networkHsdpa;
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                return networkHsupa;
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                return networkHspa;
	            case TelephonyManager.NETWORK_TYPE_IDEN:
	                return networkIden;
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                return networkEvdoB;
	            case TelephonyManager.NETWORK_TYPE_LTE:
	                return networkLte;
	            case TelephonyManager.NETWORK_TYPE_EHRPD:
	                return networkEhrpd;
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
	                return networkHspaPlus;
	            default:
	                return networkUnknown;
	        }
	    }

	    @SuppressWarnings("deprecation")
		public void collectDeviceInfo() {
	        // Get the application's context
	        Context context = MyApp.getAppContext();

	    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

	        /* collect data that requires the android.permission.READ_PHONE_STATE permission */
		    if (MyApp.hasPhoneStatePermission()) {
		        // Telephony identifiers are read only with READ_PHONE_STATE. Without it they stay
		        // null, and the phone and network types stay at NONE and UNKNOWN.
		        this.deviceId = tm.getDeviceId();
		        Log.d(TAG, "Device id is : " + deviceId);
	            this.phoneType = tm.getPhoneType();
	            this.networkCountryIso = tm.getNetworkCountryIso();
	            this.networkOperator = tm.getNetworkOperator();
	            this.networkOperatorName = tm.getNetworkOperatorName();
	            this.networkType = tm.getNetworkType();
				this.simSerialNumber = tm.getSimSerialNumber();
				this.simCountryIso = tm.getSimCountryIso();
				this.simOperator = tm.getSimOperator();
				this.simOperatorName = tm.getSimOperatorName();
				this.subscriberId = tm.getSubscriberId();
		        this.deviceSoftwareVersion = tm.getDeviceSoftwareVersion();
		    }

	        // Get Android ID from system
	        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        Log.d(TAG, "Android id is : " + androidId);

		    // collect data requiring permission ACCESS_COARSE_LOCATION
		    if (MyApp.hasCoarseLocationPermission()) {
		    	CellLocation cellLocation = tm.getCellLocation();
	            // instanceof is false for null, so the type test alone picks CDMA or GSM. Other
	            // cell location types leave all the ids at 0.
	            if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)tm.getCellLocation();
					if (cdmaCellLocation != null) {
		            	this.cdmaNetworkId = cdmaCellLocation.getNetworkId();
		                this.cdmaSystemId = cdmaCellLocation.getSystemId();
		                this.cdmaBaseStationId = cdmaCellLocation.getBaseStationId();
					}
	            } else if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
			        GsmCellLocation gsmCellLocation = (GsmCellLocation)tm.getCellLocation();
			        if (gsmCellLocation != null) {
			        	this.gsmCid = gsmCellLocation.getCid();
			        	this.gsmLac = gsmCellLocation.getLac();
			            this.gsmPsc = gsmCellLocation.getPsc();
			        }
			    }
		    }

	        this.deviceModel = getDeviceName();
		     
		    // Wi-Fi is read without a permission check. When getConnectionInfo returns null, the
		    // MAC and BSSID stay null.
		    WifiManager wifiManager = (WifiManager) MyApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        WifiInfo info = wifiManager.getConnectionInfo();
	        if (info != null) {
	        	this.macAddress = info.getMacAddress();
	            this.bssid = info.getBSSID();

		        // look for the currently connected configured network
		             List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
		             if (wifiList != null) {
		           	     for(WifiConfiguration wifi : wifiList){
		    	                        if(wifi.status == WifiConfiguration.Status.CURRENT){
		    	                               break;
		    	                           }
		    	               }
		             }

	        }

	        collectLocation();
	    }

	    /**
	     * Uses only the last known fixes and requests nothing, so a fix may be old or absent. The
	     * network fix needs the coarse permission and the GPS fix needs the fine one.
	     */
	    private void collectLocation() {
		    // collect location if permission exists
	        LocationManager locationManager = (LocationManager)MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	        // Location:
	        // use cell towers location
	        if (MyApp.hasCoarseLocationPermission()) {
		        Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		        if (netLocation != null) {
		            this.netLatitude = netLocation.getLatitude();
		            this.netLongitude = netLocation.getLongitude();
		            this.netAccuracy = netLocation.getAccuracy();
		            // Locale.US keeps a dot as the decimal separator whatever the device locale.
		            // Accuracy 12.34 gives "12.3", and latitude 51.123456 gives "51.12346".
		            this.netAccuracyText = String.format(Locale.US, "%.1f", this.netAccuracy);
		            this.netTime = netLocation.getTime();
		            if (this.netLatitude != null) {
		            	this.netLatitudeText = String.format(Locale.US, "%.5f", this.netLatitude);
		            }
		            if (this.netLongitude != null) {
		            	this.netLongitudeText = String.format(Locale.US, "%.5f", this.netLongitude);
		            }
		            if (this.netTime != 0 && this.netLatitude != null) {
		            	// Milliseconds are cut to whole seconds, so 90500 gives 90. A zero time
		            	// leaves the seconds at 0, which hasNetworkLocation treats as no fix.
		            	this.netTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(this.netTime);
		            	this.netTimeText = String.valueOf(this.netTimeSeconds);
		            }
		        }
	        }
	        // use satellite (gps) location
	        if (MyApp.hasFineLocationPermission()) {
		        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        if (gpsLocation != null) {
		            this.gpsLatitude = gpsLocation.getLatitude();
		            this.gpsLongitude = gpsLocation.getLongitude();
		            this.gpsAccuracy = gpsLocation.getAccuracy();
		            // Same US-locale formatting as the network fix, one decimal for accuracy and
		            // five for the coordinates.
		            this.gpsAccuracyText = String.format(Locale.US, "%.1f", this.gpsAccuracy);
		            this.gpsTime = gpsLocation.getTime();
		            if (this.gpsLatitude != null) {
		            	this.gpsLatitudeText = String.format(Locale.US, "%.5f", this.gpsLatitude);
		            }
		            if (this.gpsLongitude != null) {
		            	this.gpsLongitudeText = String.format(Locale.US, "%.5f", this.gpsLongitude);
		            }
		            if (this.gpsTime != 0 && this.gpsLatitude != null) {
		            	// Same millisecond-to-second truncation as the network fix.
		            	this.gpsTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(this.gpsTime);
		            	this.gpsTimeText = String.valueOf(this.gpsTimeSeconds);
		            }
		        }
	        }
	    }

        /**
         * Needs only the two coordinate texts, not accuracy or time.
         */
        public boolean hasGpsLocation() {
        	boolean result = false;
            if (this.gpsLatitudeText != null && this.gpsLongitudeText != null) {
            	result = true;
            }
        	return result;
        }

        /**
         * Stricter than hasGpsLocation, because it also needs the accuracy text and a nonzero
         * time.
         */
        public boolean hasNetworkLocation() {
        	boolean result = false;
            if (this.netLatitudeText != null && this.netLongitudeText != null && this.netAccuracyText != null && this.netTimeSeconds != 0) {
            	result = true;
            }
        	return result;
        }
	    
	}
