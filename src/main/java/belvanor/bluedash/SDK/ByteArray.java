package belvanor.bluedash.SDK;

/**
 * A growable byte buffer: the capacity is a hint, add() grows past it.
 */
public class ByteArray {

	private byte[] bytes;
	private int length = 0;

	public ByteArray(int capacity)
	{
		bytes = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Appends a byte
	 * @param b The byte
	 * @return This buffer
	 */
	public ByteArray add(byte b)
	{
		if (length == bytes.length) {
			byte[] grown = new byte[bytes.length * 2];
			System.arraycopy(bytes, 0, grown, 0, length);
			bytes = grown;
		}
		bytes[length++] = b;
		return this;
	}

	/**
	 * Gets an added byte
	 * @throws ArrayIndexOutOfBoundsException past the added bytes
	 */
	public byte byteAt(int i)
	{
		if (i < 0 || i >= length)
			throw new ArrayIndexOutOfBoundsException(i);
		return bytes[i];
	}

	/**
	 * @return The number of bytes added
	 */
	public int length()
	{
		return length;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[length];
		System.arraycopy(bytes, 0, out, 0, length);
		return out;
	}

	/**
	 * @return True if every added byte is 0
	 */
	public boolean isZero()
	{
		for (int i = 0; i < length; i++)
			if (bytes[i] != 0)
				return false;
		return true;
	}
}
