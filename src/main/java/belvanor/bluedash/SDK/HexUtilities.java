package belvanor.bluedash.SDK;

/**
 * Conversions between bytes, numbers and hex text. Multi-byte numbers are big-endian.
 */
public class HexUtilities {

	/**
	 * Two bytes as a signed short, e.g. 0x01,0x23 gives 0x0123
	 */
	public static short toShort(byte[] value)
	{
		return (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
	}

	/**
	 * The bytes as an unsigned integer, e.g. 0xFF,0xFF gives 65535.0
	 */
	public static double toDouble(byte[] value)
	{
		double val = 0;
		for (byte b : value)
			val = val * 256 + (b & 0xFF);
		return val;
	}

	/**
	 * Up to four bytes as an int, e.g. 0x80,0,0,0 gives Integer.MIN_VALUE
	 */
	public static int byteArrayToInt(byte[] value)
	{
		int val = 0;
		for (byte b : value)
			val = (val << 8) | (b & 0xFF);
		return val;
	}

	/**
	 * Hex text to bytes, two digits a byte; an optional "0x" prefix is skipped and an odd
	 * number of digits reads as if led by a 0 ("abc" gives 0x0A,0xBC).
	 * @throws NumberFormatException on a character that is not a hex digit
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		String hex = s.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a hex string: " + s);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * A byte as "0x" and two uppercase digits, e.g. "0x30"
	 */
	public static String getHexString(byte b)
	{
		return String.format("0x%02X", b & 0xFF);
	}

	/**
	 * Bytes as uppercase hex pairs separated by spaces, e.g. "1A F8"
	 */
	public static String asHex(byte[] value)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
