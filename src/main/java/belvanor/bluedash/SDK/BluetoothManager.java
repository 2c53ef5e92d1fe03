/*
 * A single shared instance owns at most one RFCOMM socket at a time. connect() starts a reader
 * thread that opens the socket, publishes the socket and its output stream under the instance
 * lock, and then splits the input into frames until an exception ends the loop. The reader field
 * names the thread whose connection is current: disconnect() or a newer connect() clears or
 * replaces it, so a superseded thread closes its own socket and reports nothing. Writes run on the
 * caller's thread through the stream taken under the lock, and events are dropped while no handler
 * is set.
 */
package belvanor.bluedash.SDK;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connection to the dongle over an RFCOMM (serial port profile) socket.
 *
 * Events go to the handler as Message.what: 4 connecting, 1 connected, 2 disconnected,
 * 3 data parsed (reported by IncomingMessages), 6 positive ack received, 400 error (text in the
 * data Bundle under "error").
 */
public class BluetoothManager {

	public static boolean debug = false;

	public static final int EVENT_CONNECTED = 1;
	public static final int EVENT_DISCONNECTED = 2;
	public static final int EVENT_DATA = 3;
	public static final int EVENT_CONNECTING = 4;
	public static final int EVENT_ACK = 6;
	public static final int EVENT_ERROR = 400;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothManager instance = null;

	private Handler eventHandler = null;
	private BluetoothSocket socket = null;
	private OutputStream out = null;
	private Thread reader = null;
	/**
	 * Holds -1, EVENT_CONNECTING or EVENT_CONNECTED; it is volatile because the reader thread
	 * writes it while other threads read it through getSTATUS().
	 */
	private volatile int status = -1;

	public static synchronized BluetoothManager getInstance()
	{
		if (instance == null)
			instance = new BluetoothManager();
		return instance;
	}

	public void setEventHandler(Handler handler)
	{
		eventHandler = handler;
	}

	/**
	 * @return -1 when not connected, 4 while connecting, 1 when connected
	 */
	public int getSTATUS()
	{
		return status;
	}

	/**
	 * Connects in the background; the outcome comes as event 1 or 400
	 */
	public synchronized void connect(final BluetoothDevice device)
	{
		// A call while connecting or connected first tears down the old link, so the handler sees
		// event 2 and then event 4.
		if (status != -1)
			disconnect();
		status = EVENT_CONNECTING;
		reportEvent(EVENT_CONNECTING);
		reader = new Thread(new Runnable() {
			public void run() {
				runConnection(device);
			}
		}, "BlueDash reader");
		reader.start();
	}

	private void runConnection(BluetoothDevice device)
	{
		BluetoothSocket s = null;
		try {
			s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			s.connect();
			InputStream in = s.getInputStream();
			synchronized (this) {
				// While connect() blocked, disconnect() or a newer connect() replaced reader, so
				// this socket is closed without events and the newer state is kept.
				if (Thread.currentThread() != reader) {
					s.close();
					return;
				}
				socket = s;
				out = s.getOutputStream();
				status = EVENT_CONNECTED;
			}
			reportEvent(EVENT_CONNECTED);
			// Never returns normally: end of stream or the socket closed by disconnect() lands in
			// the catch below.
			readFrames(in);
		} catch (IOException | SecurityException e) {
			synchronized (this) {
				if (Thread.currentThread() != reader)
					return;		//ended by disconnect()
				reader = null;
				closeSocket();
			}
			// A status still at EVENT_CONNECTING means the socket was never published, so the
			// failure is an error event rather than a disconnection.
			boolean connecting = status == EVENT_CONNECTING;
			status = -1;
			if (connecting)
				reportError("Connection failed: " + e.getMessage());
			else
				reportEvent(EVENT_DISCONNECTED);
		}
	}

	/**
	 * Splits the stream into frames [MH][LEN][LEN bytes], skipping padding (NULL_BYTE where a
	 * header is expected). Data frames are parsed on the handler's thread, which also drains
	 * the queues; acks become event 6, refusals event 400.
	 */
	private void readFrames(InputStream in) throws IOException
	{
		while (true) {
			int mh = in.read();
			if (mh < 0)
				throw new EOFException("stream closed");
			if ((byte) mh == ProtocolUtils.NULL_BYTE)
				continue;
			int len = in.read();
			if (len < 0)
				throw new EOFException("stream closed");
			// With SDPL at 1 the packet length equals LEN, e.g. LEN 3 gives a frame of 2 + 3 = 5
			// bytes; a LEN of 0 is skipped after consuming only the two header bytes.
			int packetLength = len - ProtocolUtils.SDPL + 1;
			if (packetLength <= 0)
				continue;
			final byte[] frame = new byte[ProtocolUtils.RB_PK_ST_POS + packetLength];
			frame[ProtocolUtils.MH_POS] = (byte) mh;
			frame[ProtocolUtils.PAYL_POS] = (byte) len;
			int read = ProtocolUtils.RB_PK_ST_POS;
			// read() may return fewer bytes than asked, so it loops until the packet is full.
			while (read < frame.length) {
				int n = in.read(frame, read, frame.length - read);
				if (n < 0)
					throw new EOFException("stream closed");
				read += n;
			}
			handleFrame(frame);
		}
	}

	private void handleFrame(final byte[] frame)
	{
		if (debug)
			Log.d("BLUETOOTHMANAGER -> HANDLEFRAME()", HexUtilities.asHex(frame));

		if (IncomingMessages.isBelvanorAck(frame)) {
			// An ack too short to hold its status byte takes the refused branch.
			if (frame.length > ProtocolUtils.VAL_POS && IncomingMessages.belvanorAckIsOK(frame))
				reportEvent(EVENT_ACK);
			else
				reportError("Request " + HexUtilities.getHexString(IncomingMessages.getBelvanorAckType(frame)) + " refused");
			return;
		}
		byte commandId = ProtocolUtils.getCommandId(frame);
		// Frames with any command id other than the two acks and DATA_RECEIVING are dropped.
		if (commandId == ProtocolUtils.DEV_ACK || commandId == ProtocolUtils.GENERAL_ACK) {
			if (frame.length > ProtocolUtils.ORIG_CMD_ID_POS && IncomingMessages.getDevAckIsPositive(frame))
				reportEvent(EVENT_ACK);
			else
				reportError("Command " + HexUtilities.getHexString(IncomingMessages.getDevAckOriginalCommandId(frame)) + " refused");
		} else if (commandId == ProtocolUtils.DATA_RECEIVING) {
			Handler h = eventHandler;
			Runnable parse = new Runnable() {
				public void run() {
					IncomingMessages.parse(frame);
				}
			};
			// With no handler, or when post() fails, the frame is parsed right here on the reader
			// thread.
			if (h == null || !h.post(parse))
				parse.run();
		}
	}

	public void disconnect()
	{
		boolean wasConnected;
		synchronized (this) {
			// Counts the connecting state too, so cancelling a pending connect also reports event
			// 2.
			wasConnected = status != -1;
			status = -1;
			Thread r = reader;
			reader = null;
			closeSocket();
			// Closing the socket makes the reader's blocked connect or read fail; that thread then
			// finds reader changed and returns silently.
			if (r != null)
				r.interrupt();
		}
		if (wasConnected)
			reportEvent(EVENT_DISCONNECTED);
	}

	private void closeSocket()
	{
		// Close errors are ignored, and the fields are cleared either way so write() sees no link.
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
	}

	public void sendAuth(ByteArray password)
	{
		write(OutgoingMessages.buildAuth(password));
	}

	public void sendDataSetting()
	{
		write(OutgoingMessages.buildDataSetting());
	}

	public void sendFiltersMsg(String f1, String f2, String f3, String f4, String f5, String f6, String f7, String f8)
	{
		write(OutgoingMessages.buildFilters(f1, f2, f3, f4, f5, f6, f7, f8));
	}

	public void openBelvanorSession()
	{
		write(OutgoingMessages.buildOpenSession());
	}

	public void closeBelvanorSession()
	{
		write(OutgoingMessages.buildCloseSession());
	}

	private void write(byte[] frame)
	{
		OutputStream o;
		synchronized (this) {
			// Only the stream reference is taken under the lock; an IOException from the unlocked
			// write becomes event 400 and leaves the link open.
			o = out;
		}
		if (o == null) {
			Log.w("BLUETOOTHMANAGER -> WRITE()", "not connected");
			return;
		}
		try {
			o.write(frame);
			o.flush();
		} catch (IOException e) {
			reportError("Send failed: " + e.getMessage());
		}
	}

	void reportEvent(int event)
	{
		// eventHandler is read once, so a concurrent setEventHandler(null) cannot clear it between
		// the check and the use.
		Handler h = eventHandler;
		if (h != null)
			h.obtainMessage(event).sendToTarget();
	}

	private void reportError(String error)
	{
		Handler h = eventHandler;
		if (h == null)
			return;
		Message msg = h.obtainMessage(EVENT_ERROR);
		Bundle b = new Bundle();
		b.putString("error", error);
		msg.setData(b);
		msg.sendToTarget();
	}
}
