/*
 * Maps numeric tag-type codes to display names in a SparseArray that the static block fills once,
 * when the class is first initialized. Keys form two runs, 0x40 to 0x53 and 0x80 to 0x87; any
 * other code has no entry, so namedMap.get returns null for it.
 */
package com.selveno.rfid.library.helpers;

import android.util.SparseArray;

/**
 * @hide
 */
public abstract class TagType
{
	public static final SparseArray<String> namedMap = new SparseArray<>();

	static
	{
		namedMap.put(0x40, "EM4x02/CASI-RUSCO");
		namedMap.put(0x41, "HITAG 1/HITAG S");
		namedMap.put(0x42, "HITAG 2");
		namedMap.put(0x43, "EM4x50");
		namedMap.put(0x44, "T55x7");
		namedMap.put(0x45, "ISO FDX-B");
		namedMap.put(0x46, "EM4026");
		namedMap.put(0x47, "HITAGU");
		namedMap.put(0x48, "EM4305");
		namedMap.put(0x49, "HID Prox");
		namedMap.put(0x4A, "ISO HDX/TIRIS");
		namedMap.put(0x4B, "Cotag");
		namedMap.put(0x4C, "ioProx");
		namedMap.put(0x4D, "Indala");
		namedMap.put(0x4E, "NexWatch");
		namedMap.put(0x4F, "AWID");
		namedMap.put(0x50, "G-Prox");
		namedMap.put(0x51, "Pyramid");
		namedMap.put(0x52, "Keri");
		namedMap.put(0x53, "DEISTER");

		// For example, namedMap.get(0x82) gives "ISO15693".
		namedMap.put(0x80, "ISO14443A/MIFARE");
		namedMap.put(0x81, "ISO14443B");
		namedMap.put(0x82, "ISO15693");
		namedMap.put(0x83, "LEGIC");
		namedMap.put(0x84, "HID iCLASS");
		namedMap.put(0x85, "FeliCa");
		namedMap.put(0x86, "SRX");
		namedMap.put(0x87, "NFC Peer-to-Peer");
	}
}
