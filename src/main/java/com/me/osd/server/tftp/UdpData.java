package com.me.osd.server.tftp;

/**
 * This class encapsulates the packet as a byte buffer enabling
 * insert and retrieve at specific buffer location.
 * It also provides helper methods to retrieve string data
 * byteToShort method take cares of converting byte to short data.
 * get() and put() methods retrieves and inserts byte/short data into the buffer
 */

class UdpData {

	byte[] bytes;

	
	/**
	 * Constructor for UDPData
	 * 
	 * @param bytes
	 */
	public UdpData(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * Constructor copying the first length bytes of the given data.
	 *
	 * @param bytes
	 *            the bytes
	 * @param length
	 *            the length
	 */
	public UdpData(byte[] bytes, int length) {
		this.bytes = new byte[length];
		System.arraycopy(bytes, 0, this.bytes, 0, length);
	}

	
	/**
	 * Constructor for UDPData
	 * 
	 * @param length
	 */

	public UdpData(int length) {
		this.bytes = new byte[length];
	}

	
	/*
	 * Method that takes the byte input data stream and convert it into
	 *  short data type for it to perform a arithmetic operation.
	 */
	private static short byteToShort(byte b) {
		if (b < 0) {
			return (short) (256 + (short) b);
		} else {
			return (short) b;
		}
	}

	
	/**
	 * Method to put short data into Byte Array
	 * 
	 * @param position
	 * @param ushort
	 */

	public void put(int position, short ushort) {
		this.bytes[position] = (byte) ((ushort & 0xff00) >> 8);
		this.bytes[position + 1] = (byte) (ushort & 0xff);
	}

	/**
	 * Method to put String into the ByteArray.
	 * Method to copy and offset the copied string
	 * @param first the first
	 * @param src the src
	 */
	public void put(int first, String src) {
		byte[] source = src.getBytes();
		System.arraycopy(source, 0, this.bytes, first, source.length);
	}

	/*
	 * Method to accept the byte as a delimiter and copy the
	 *  data till the delimiter.
	 */
	/**
	 * Gets the string starting at the given position up to the delimiter.
	 *
	 * @param first
	 *            the first
	 * @param delimiter
	 *            the delimiter byte
	 * @return the string
	 */
	public String get(int first, byte delimiter) {
		// Bytes keep their original offsets, so the zeros before first and after the delimiter are
		// removed by trim().
		byte[] tmpByte = new byte[this.bytes.length];

		for (int j = first; j < bytes.length && bytes[j] != delimiter; j++) {
			tmpByte[j] = bytes[j];
		}

		return (new String(tmpByte)).trim();

	}

	/*
	 * Method to accept the start and end position from where the byte has to be copied.
	 */
	/**
	 * Gets the data in bytes.
	 *
	 * @param first the first
	 * @param last the last
	 * @return the data in bytes
	 */
	private byte[] getDataInBytes(int first, int last) {
		byte[] tmpBytes = new byte[last - first];
		System.arraycopy(this.bytes, first, tmpBytes, 0, last - first);
		return tmpBytes;
	}

	/**
	 * Method to Extract Data and return it in bytes.
	 *
	 * @param first the first
	 * @return the data in bytes
	 */
	public byte[] getDataInBytes(int first) {
		return getDataInBytes(first, this.bytes.length);
	}

	/**
	 * Method to copy and return the data based on the request of offset
	 * and the total length of the data stream.
	 *
	 * @param first
	 *            the first
	 * @return the data
	 */
	public String getData(int first) {
		byte[] tmpByte;

		tmpByte = new byte[this.bytes.length - first];
		System.arraycopy(this.bytes, first, tmpByte, 0, bytes.length - first);

		return (new String(tmpByte));
	}

	/**
	 * Get short data. Uses the byteToShort method to do the above conversion
	 *
	 * @param first
	 *            the first
	 * @return the Short Type Data 
     *
	 */
	public short get(int first) {
		return (short) ((UdpData.byteToShort(this.bytes[first]) << 8) | UdpData.byteToShort(this.bytes[first + 1]));
	}

	/**
	 * Gets the block no.
	 * 
	 * @param first
	 *            the first
	 * @return the block no. current block number
	 */
	public int getBlockNo(int first) {
		return (UdpData.byteToShort(this.bytes[first]) << 8) | UdpData.byteToShort(this.bytes[first + 1]);
	}

}
