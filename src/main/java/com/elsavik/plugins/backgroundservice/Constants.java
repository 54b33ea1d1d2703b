/*
 * Holds the shared identifiers for the background service: integer codes for vehicle diagnostic
 * parameters, written in decimal in the OBD-II mode 01 PID numbering, plus two enums for event
 * kinds and information keys. Callers pass these names instead of raw numbers. The Information
 * keys choose which cached string DataAndValue reads or writes. The class has no state or
 * behaviour beyond these constant definitions.
 */
package com.elsavik.plugins.backgroundservice;

public class Constants {

	/**
	 * The supported-PID entries sit at 0, 32 and 64 (0x00, 0x20, 0x40). In OBD-II, each such
	 * request returns a bitmap of which of the next 32 PIDs the vehicle answers, so these values
	 * mark the start of each block.
	 */
	public static final int PID_SUPPORTED1 = 0;
	public static final int PID_DTC_STATUS = 1;
	public static final int PID_DTC_FREEZE = 2;
	public static final int PID_FUEL_SYSTEM = 3;
	public static final int PID_ENGINE_LOAD = 4;
	public static final int PID_COOLANT_TEMP = 5;
	/**
	 * Values are PID numbers in decimal: 12 is 0x0C and 13 below is 0x0D. A hex request code comes
	 * from formatting the value in base 16, e.g. Integer.toHexString(12) gives "c".
	 */
	public static final int PID_BANK1_STFT = 6;
	public static final int PID_BANK1_LTFT = 7;
	public static final int PID_BANK2_STFT = 8;
	public static final int PID_BANK2_LTFT = 9;
	public static final int PID_FUEL_PRESS = 10;
	public static final int PID_INTAKE_PRESS = 11;
	public static final int PID_ENGINE_RPM = 12;
	public static final int PID_VEHICLE_SPEED = 13;
	public static final int PID_TIMING_ADV = 14;
	public static final int PID_INTAKE_TEMP = 15;
	public static final int PID_MAF_RATE = 16;
	public static final int PID_THROTTLE_POS = 17;
	public static final int PID_COMMANDED_AIRSTATUS = 18;
	public static final int OXYGEN_SENSORS_PRESENT = 19;
	public static final int PID_O2_SEN_B1S1 = 20;
	public static final int PID_O2_SEN_B1S2 = 21;
	public static final int PID_O2_SEN_B1S3 = 22;
	public static final int PID_O2_SEN_B1S4 = 23;
	public static final int PID_O2_SEN_B2S1 = 24;
	public static final int PID_O2_SEN_B2S2 = 25;
	public static final int PID_O2_SEN_B2S3 = 26;
	public static final int PID_O2_SEN_B2S4 = 27;
	public static final int PID_OBD_STANDARDS_VEHICLE = 28;					
	public static final int PID_OXYGEN_SENSORS_PRESENT1 = 29;	
	public static final int PID_AUXILIARY_INPUTSTATES = 30;	
	public static final int PID_ENGINE_RUN_TIME = 31;
	/**
	 * This is the second availability bitmap (0x20); the block it covers starts with PID_MIL_DIST
	 * at 33 (0x21).
	 */
	public static final int PID_SUPPORTED2 = 32;
	public static final int PID_MIL_DIST = 33;	
	public static final int PID_FUEL_PRESR_VACUUM = 34;
	public static final int PID_FUEL_PRESR_DIESEL = 35;
	public static final int PID_O2S1_WR_VOLTAGE = 36;
	public static final int PID_O2S2_WR_VOLTAGE = 37;
	public static final int PID_O2S3_WR_VOLTAGE = 38;
	public static final int PID_O2S4_WR_VOLTAGE = 39;
	public static final int PID_O2S5_WR_VOLTAGE = 40;
	public static final int PID_O2S6_WR_VOLTAGE = 41;
	public static final int PID_O2S7_WR_VOLTAGE = 42;
	public static final int PID_O2S8_WR_VOLTAGE = 43;
	public static final int PID_EGR_COMMANDED = 44;
	public static final int PID_EGR_ERROR = 45;
	public static final int PID_CMD_EVAPRT_PURGE = 46;
	public static final int PID_FUEL_LEVEL_INPUT = 47;	
	public static final int PID_ENGINE_CYCLES = 48;
	public static final int PID_MIL_CLEAR_DIST = 49;
	public static final int PID_SYS_VAPOR_PRESR = 50;
	public static final int PID_BARO_PRESSURE = 51;	
	public static final int PID_O2S1_WR_CURRENT = 52;
	public static final int PID_O2S2_WR_CURRENT = 53;
	public static final int PID_O2S3_WR_CURRENT = 54;
	public static final int PID_O2S4_WR_CURRENT = 55;
	public static final int PID_O2S5_WR_CURRENT = 56;
	public static final int PID_O2S6_WR_CURRENT = 57;
	public static final int PID_O2S7_WR_CURRENT= 58;
	public static final int PID_O2S8_WR_CURRENT= 59;
	public static final int PID_CAT_TEMP_B1S1 = 60;			
	public static final int PID_CAT_TEMP_B2S1 = 61;
	public static final int PID_CAT_TEMP_B1S2 = 62;			
	public static final int PID_CAT_TEMP_B2S2= 63;
	public static final int PID_SUPPORTED3 = 64;	
	public static final int MONITOR_STATUS_CYCLE = 65;
	public static final int PID_CTRL_MODULE_VTG = 66;
	public static final int PID_ABS_LOADVALUE = 67;
	public static final int PID_CMD_EQUIRATIO = 68;
	public static final int PID_REL_THRO_POS = 69;
	public static final int PID_AMB_AIR_TEMP = 70;
	public static final int PID_ABS_THRO_B = 71;
	public static final int PID_ABS_THRO_C = 72;
	public static final int PID_ACC_PEDAL_D= 73;
	public static final int PID_ACC_PEDAL_E = 74;
	public static final int PID_ACC_PEDAL_F = 75;
	public static final int PID_CMD_THRTL_ACTUATOR= 76;
	public static final int PID_MIL_TIME = 77;
	public static final int PID_MIL_CLEAR_TIME = 78;
	public static final int PID_MAX_EQUIRATIO = 79;
	public static final int PID_ETHANOL_FUEL_PC = 81;
	
	public enum Events {
		AUTHENTICATION,
		SETPASSWORD
	}
	
	/**
	 * These are the keys passed to DataAndValue.GetValue and SetValue. Only CONST_FIRMWARE,
	 * CONST_CONFIG, CONST_DATAINFO, CONST_NOOFTRIPS and CONST_EVENTS reach a field there. Any
	 * other key reads back as an empty string and is ignored on write. A null key makes those
	 * switch statements throw NullPointerException.
	 */
	public enum Information {
		CONST_PRODUCTCODE,
		CONST_IMEI,
		CONST_SERIALNO,
		CONST_FIRMWARE,
		CONST_CONFIG,
		CONST_ICCID,
		CONST_VIN,
		CONST_NOOFTRIPS,
		CONST_STARTTIME,
		CONST_STOPTIME,
		CONST_MILES,
		CONST_DURATION,
		CONST_GALLON,
		CONST_MPG,
		CONST_EVENTS,
		CONST_HARDACCEL,
		CONST_EXCESSACCEL,
		CONST_HARDBREAK,
		CONST_EXCESSBREAK,
		CONST_HARDSPEED,
		CONST_EXCESSSPEED,
		CONST_DATE,
		CONST_TIME,
		CONST_LATITUDE,
		CONST_LONGITUDE,
		CONST_ALTITUDE,
		CONST_GPSSPEED,
		CONST_GPSCOG,
		CONST_GPSHDOP,
		CONST_GPSSATELLITES,
		CONST_DATAINFO
	}

}
