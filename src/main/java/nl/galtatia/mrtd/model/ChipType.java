/*
 * Lists the contactless tag technologies a chip can report, plus Unknown.
 */
package nl.galtatia.mrtd.model;

public enum ChipType {
	IsoDep, MifareClassic, MifareUltralight, Ndef, NdefFormatable, NfcA, NfcB, NfcBarcode, NfcF, NfcV, Unknown;
}
