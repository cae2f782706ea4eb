/*
 * Positions on a device where its NFC chip sits, each with a fixed index from 1 to 13;
 * locationAtIndex scans every value and returns null for any index without a match, such as 0.
 */
package nl.galtatia.nfclocation;

public enum DeviceNFCLocation {

	BACK_TOP_LEFT(1),
	BACK_TOP_MIDDLE(2),
	BACK_TOP_RIGHT(3),
	BACK_ABOVE_MIDDLE_LEFT(4),
	BACK_ABOVE_MIDDLE(5),
	BACK_ABOVE_MIDDLE_RIGHT(6),
	BACK_MIDDLE_LEFT(7),
	BACK_MIDDLE(8),
	BACK_MIDDLE_RIGHT(9),
	BACK_BOTTOM_LEFT(10),
	BACK_BOTTOM_MIDDLE(11),
	BACK_BOTTOM_RIGHT(12),
	FRONT_TOP_LEFT(13);

	private int index;

	DeviceNFCLocation(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public static DeviceNFCLocation locationAtIndex(int index) {
		for(DeviceNFCLocation loc : values()) {
			if(loc.index == index) {
				return loc;
			}
		}
		return null; // no location with this index
	}

}
