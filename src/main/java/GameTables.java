/**
 * Groups constant numeric code arrays that implementing classes such as GameCanvas inherit as
 * fields.
 */
interface GameTables {
	
	public static final short[] keyCodes = {110, 111, 112, 150};
	
	public static final byte[] levelCodes = {20, 21, 50, 51, 11, 22};
	
	public static final byte[] stageCodes = {17, 18, 52, 53, 11, 19};
	
	public static final byte[] actionCodes = {23, 24, 55, 25, 26, 11};
}
