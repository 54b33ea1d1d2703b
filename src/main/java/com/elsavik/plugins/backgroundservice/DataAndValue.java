package com.elsavik.plugins.backgroundservice;

/**
 * Every field is static, so all instances share one set of values. A SetValue through one object
 * is seen by GetValue through any other.
 */
public class DataAndValue {

	static String prodcode;		/**	 Product code string 			 */ 
	static String IMEI;			/**	 IMEI code string 				 */ 
	static String serialno;		/**	 Serial Code string 			 */ 
	static String firmware;		/**	 Firmware string 				 */ 
	static String Config;		/**	 Config string 					 */ 
	static String ICCID;		/**	 ICCID string 					 */ 
	static String VIN;			/**	 VIN number string 				 */ 
	static String Nooftrips;	/**	 Number of trips string  		 */ 
	static String StartTime;	/**	 Trip Start Time String 		 */ 
	static String StopTime;		/**	 Trip Stop Time String 			 */ 
	static String Miles;		/**	 Miles String 					 */ 
	static String Duration;		/**	 Trip Duration string 			 */ 
	static String Gallon;		/**	 Gallon string 					 */ 
	static String MPG;			/**	 Mile per Gallon string 		 */ 
	static String Events;		/**	 Events string 					 */ 
	static String HardAccel;	/**	 Hard Acceleration string 		 */ 
	static String ExcessAccel;	/**	 Excessive acceleration string 	 */ 
	static String HardBreak;	/**	 Hard Break string 				 */ 
	static String ExcessBreak;	/**	 Excesive Break string 			 */ 
	static String HardSpeed;	/**	 Hard speed string 				 */ 
	static String ExcessSpeed;	/**	 Excesive Speed string 			 */ 
	static String Date;			/**	 Current date string 			 */ 
	static String Time;			/**	 Current time string 			 */ 
	/**
	 * These are boxed Doubles, so they stay null, not 0.0, until assigned.
	 */
	static Double Latitude;		/**	 Current latitude 				 */ 
	static Double Longitude;	/**	 Current longitude 				 */ 
	static String	Altitude;	/**	 Current altitude string 		 */ 
	static String	GPSSpeed;	/**	 Current GPS speed string 		 */ 
	static String	GPSCOG;		/**	 Current GPS COG string 		 */ 
	static String	GPSHDOP;	/**	 Current GPS HDOP string 		 */ 
	static String	GPSSatellites;/**Current GPS Satellites string 	 */ 
	static String	Datainfo;	/** Current data information string */ 
	static String ConnectionStatus;


	/*Constructor*/
	DataAndValue()
	{

	}

	/**
	 * Returns null for one of the five handled keys that was never set, and "" for any other key.
	 * A null Data throws NullPointerException at the switch.
	 */
	public String GetValue(Constants.Information Data) {
		String Value="";
		switch (Data) {
		case CONST_FIRMWARE:
			Value=firmware;
			break;
		case CONST_CONFIG:
			Value=Config;
			break; 

		case CONST_DATAINFO:
			Value=Datainfo;
			break;
		case CONST_NOOFTRIPS:
			Value=Nooftrips;
			break;
		case CONST_EVENTS:
			Value=Events;
			break;
		}

		return Value;
	}

	/**
	 * Keys outside the five cases are dropped without notice. Storing null is accepted and later
	 * reads back as null.
	 */
	public void SetValue(Constants.Information Data, String Value) {
		switch (Data) {
		case CONST_FIRMWARE:
			firmware=Value;
			break;
		case CONST_CONFIG:
			Config=Value;
			break; 

		case CONST_DATAINFO:
			Datainfo=Value;
			break;
		case CONST_NOOFTRIPS:
			Nooftrips=Value;
			break;
		case CONST_EVENTS:
			Events=Value;
			break;
		}
	}

}
