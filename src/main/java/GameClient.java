/*
 * Runs the online side of a MIDlet game as a static HTTP client. start() loads key/value tables
 * from two bundled resources, and it must run before runLoop(), whose handshake reads them.
 * runLoop() then owns the calling thread: each round it posts all queued outgoing packets as one
 * batch, hands each packet in the response to handlePacket, and waits on the worker monitor until
 * woken or until the poll timeout ends. Builder methods write fields into the shared buffer after
 * beginPacket(), and sendPacket() wraps them in a header of type, sequence and user id. Tracked
 * packets stay in sentQueue until a reply with the same sequence arrives, so they can be resent
 * after a re-handshake or redirect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;


public final class GameClient
{

	private static final void reportFailure(String s)
		throws IOException
	{
		GameFlow.sendReport((byte)0, (short)1000, failureTitle, new StringBuffer().append(failureHint).append(" (").append(transports[1]).append("://").append(host).append(":").append(port).append(sessionPath).append(", ").append(s).append(")").toString());
	}

	// A packet is a marker byte, a payload length, then 6 header bytes followed by the payload.
	private static final byte[] readPacket(DataInputStream datainputstream)
		throws IOException
	{
		// The marker byte is read and discarded.
		datainputstream.readByte();
		short word0 = datainputstream.readShort();
		// Adds 6 to the length so the array holds the type byte, the sequence byte and the 4-byte
		// user id before the payload; handlePacket reads them in that order.
		byte abyte0[] = new byte[word0 + 6];
		datainputstream.readFully(abyte0);
		return abyte0;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes only the input; the caller
	 * keeps and closes the output.
	 */
	private static final void copyStream(InputStream inputstream, OutputStream outputstream)
		throws IOException
	{
		byte abyte0[] = new byte[1024];
		int i = inputstream.read(abyte0);
		while(i >= 0) 
		{
			outputstream.write(abyte0, 0, i);
			i = inputstream.read(abyte0);
		}
		inputstream.close();
	}

	/**
	 * Looks the key up in the table built by start(); returns null when the key is absent.
	 */
	public static final String getMeta(String s)
		throws IOException
	{
		return (String)metadata.get(s);
	}

	/**
	 * Builds and sends the type-20 hello. The announced field count is metadata.size()+3, which is
	 * the six fixed fields plus metadata.size()-3 "meta-N" slots; with 5 metadata entries that is
	 * 6+2 = 8 pairs. When flag is true the packet is posted at once.
	 */
	private static final void sendHandshake(String s, boolean flag)
		throws IOException
	{
		sendHello((short)2, s, (short)(metadata.size() + 3));
		// Kept for the game part of the Cookie header in postToServer.
		gameId = getMeta(infoKeys[0]);
		writeField(infoKeys[0], gameId);
		writeField(infoKeys[1], getMeta(infoKeys[1]));
		writeField(infoKeys[2], getMeta(infoKeys[2]));
		writeField(infoKeys[3], "sonye_k750");
		writeField(infoKeys[4], midlet.getAppProperty("MIDlet-Version"));
		writeField(infoKeys[5], System.getProperty("microedition.platform"));
		for(int i = 0; i < metadata.size() - 3; i++)
		{
			String s1;
			// A missing meta-N key still writes an empty pair, so the pairs written always match
			// the count sent in the hello.
			if((s1 = getMeta(new StringBuffer().append("meta-").append(i + 1).toString())) == null)
			{
				writeField("", "");
				continue;
			}
			// The metadata value names an application property, and that property's value is what
			// gets sent.
			writeField(s1, midlet.getAppProperty(s1));
		}

		sendSync(flag);
	}

	/**
	 * Re-queues every packet in sentQueue onto outgoing without removing any of them, so they are
	 * resent and stay tracked. It then wakes the worker so the next round posts them.
	 */
	public static final void resendPending()
		throws IOException
	{
		int i = sentQueue.size();
		for(int j = 0; j < i; j++)
		{
			byte abyte0[] = (byte[])sentQueue.elementAt(j);
			queueOrSend(abyte0, false);
		}

		wakeWorker();
	}

	/**
	 * Finds the newest tracked packet whose sequence byte matches, removes it, and records that
	 * sequence in requestCode, so later replies with the same sequence still pass handlePacket's
	 * filter.
	 */
	public static final boolean checkPending(byte byte0)
		throws IOException
	{
		if(findPacket(sentQueue, true, byte0, true) != null)
		{
			requestCode = byte0;
			return true;
		} else
		{
			return false;
		}
	}

	public static final void clearPending()
	{
		sentQueue.removeAllElements();
	}

	/**
	 * Removes and returns the oldest packet, or null when the vector is empty; runLoop uses the
	 * null to end its drain loops.
	 */
	public static final byte[] dequeue(Vector vector)
		throws IOException
	{
		return findPacket(vector, true, (byte)0, false);
	}

	/**
	 * When flag1 is set, searches from the newest entry for a packet whose byte 4 equals byte0. In
	 * a built packet, byte 4 is the sequence: marker at 0, length at 1-2, type at 3. Otherwise it
	 * takes the first element. When flag is set, the found element is removed.
	 */
	private static final byte[] findPacket(Vector vector, boolean flag, byte byte0, boolean flag1)
		throws IOException
	{
		Object obj = null;
		if(flag1)
		{
			for(int i = vector.size(); --i >= 0;)
			{
				byte abyte0[] = (byte[])vector.elementAt(i);
				if(byte0 != abyte0[4])
					continue;
				obj = abyte0;
				break;
			}

		} else
		if(vector.size() > 0)
			obj = vector.firstElement();
		if(flag)
			vector.removeElement(obj);
		return ((byte []) (obj));
	}

	/**
	 * Notifying the worker's monitor ends a wait in runLoop; runLoop must have set worker first.
	 */
	public static final void wakeWorker()
	{
		synchronized(worker)
		{
			worker.notify();
		}
	}

	/**
	 * Big-endian decode; masking with 0xff stops negative bytes from sign-extending, so bytes 00
	 * 00 01 02 give 258.
	 */
	public static final int readInt(byte abyte0[], int i)
	{
		return ((abyte0[i] & 0xff) << 24) + ((abyte0[i + 1] & 0xff) << 16) + ((abyte0[i + 2] & 0xff) << 8) + (abyte0[i + 3] & 0xff);
	}

	/**
	 * Every builder must call this first, because it replaces the shared buffer and stream that
	 * the write calls append to.
	 */
	public static final void beginPacket()
		throws IOException
	{
		if(!running)
			throw new IOException("Client not running.");
		synchronized(midlet)
		{
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
		}
	}

	public static final byte sendSimple(byte byte0)
		throws IOException
	{
		return sendBuffered(byte0, false);
	}

	/**
	 * Uses the caller's sequence instead of taking a new one, so a reply can carry the sequence of
	 * the request it answers.
	 */
	public static final byte sendWithArg(byte byte0, byte byte1)
		throws IOException
	{
		byte abyte0[] = buffer.toByteArray();
		out.close();
		return sendPacket(byte0, abyte0, byte1, false);
	}

	/**
	 * Takes the buffered body and pre-increments the byte sequence, which wraps from 127 to -128.
	 */
	private static final byte sendBuffered(byte byte0, boolean flag)
		throws IOException
	{
		byte abyte0[] = buffer.toByteArray();
		out.close();
		return sendPacket(byte0, abyte0, ++sequence, flag);
	}

	private static final byte sendEmpty(byte byte0, boolean flag)
		throws IOException
	{
		return sendPacket(byte0, null, ++sequence, flag);
	}

	/**
	 * beginPacket here replaces the buffer, so every caller captures its body before calling in.
	 * Header: marker 1, body length, type, sequence, user id; a 10-byte body gives a 19-byte
	 * packet.
	 */
	private static final byte sendPacket(byte byte0, byte abyte0[], byte byte1, boolean flag)
		throws IOException
	{
		beginPacket();
		int i = 0;
		if(abyte0 != null)
			i += abyte0.length;
		out.writeByte(1);
		out.writeShort(i);
		out.writeByte(byte0);
		out.writeByte(byte1);
		out.writeInt(userId);
		if(abyte0 != null)
		{
			// Type-29 bodies are masked in place before they are written.
			if(byte0 == 29)
				encrypt(abyte0, byte1);
			out.write(abyte0);
		}
		byte abyte1[] = buffer.toByteArray();
		out.close();
		queueOrSend(abyte1, flag);
		// Types 24, 19, 50 and 48, and every immediately posted packet, are never tracked, so they
		// are never resent and need no reply.
		if(byte0 != 24 && byte0 != 19 && byte0 != 50 && byte0 != 48 && !flag)
			sentQueue.addElement(abyte1);
		return byte1;
	}

	// XOR-masks the payload with the session key and a 48-bit linear congruential stream.
	private static final void encrypt(byte abyte0[], byte byte0)
	{
		// The stream starts from seed plus user id plus sequence. Because masking is XOR, running
		// it again with the same three values restores the bytes.
		long l = seed + (long)userId + (long)byte0;
		for(int i = 0; i < abyte0.length; i++)
		{
			l = (0x5deece66dL * l + 17L) & 0xffffffffffffL;
			abyte0[i] ^= ((byte)(int)l ^ cipherKey[i % cipherKey.length]);
		}

	}

	/**
	 * Unflagged packets wait for the worker's next batch; flagged ones go out at once as a batch
	 * of one.
	 */
	private static final void queueOrSend(byte abyte0[], boolean flag)
		throws IOException
	{
		if(!flag)
			outgoing.addElement(abyte0);
		else
			postToServer(abyte0, 1);
	}

	/**
	 * Posts a count byte followed by the concatenated packets. writeByte keeps only the low 8 bits
	 * of the count.
	 */
	private static final synchronized void postToServer(byte abyte0[], int i)
		throws IOException
	{
		HttpConnection httpconnection = (HttpConnection)Connector.open(new StringBuffer().append(transports[1]).append("://").append(host).append(":").append(port).append(sessionPath).toString());
		httpconnection.setRequestMethod("POST");
		httpconnection.setRequestProperty("Content-Length", Integer.toString(abyte0.length));
		httpconnection.setRequestProperty("Connection", "Keep-Alive");
		// The cookie is added only after a type-20 reply has set userId.
		if(userId > 0)
			httpconnection.setRequestProperty("Cookie", new StringBuffer().append("user=").append(String.valueOf(userId)).append("; game=").append(gameId).toString());
		DataOutputStream dataoutputstream1 = httpconnection.openDataOutputStream();
		dataoutputstream1.writeByte(i);
		dataoutputstream1.write(abyte0);
		int j;
		// On 200, the first response byte gives the number of packets to parse into incoming. Any
		// other status reads the error body and reports it with the code.
		if((j = httpconnection.getResponseCode()) == 200)
		{
			input = httpconnection.openDataInputStream();
			byte byte0 = input.readByte();
			for(int k = 0; k < byte0; k++)
			{
				byte abyte1[] = readPacket(input);
				queueIncoming(abyte1);
			}

		} else
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			copyStream(httpconnection.openInputStream(), dataoutputstream);
			reportFailure(new StringBuffer().append(j).append(", ").append(new String(bytearrayoutputstream.toByteArray())).toString());
		}
		if(input != null)
			input.close();
		dataoutputstream1.close();
		httpconnection.close();
	}

	/**
	 * Packets wait here until runLoop drains them after the current post returns.
	 */
	private static final void queueIncoming(byte abyte0[])
		throws IOException
	{
		incoming.addElement(abyte0);
	}

	/**
	 * Starts the handshake body with a short, a string and the pair count; writeField pairs
	 * follow, and sendSync sends them.
	 */
	private static final void sendHello(short word2, String s, short word3)
		throws IOException
	{
		beginPacket();
		out.writeShort(word2);
		out.writeUTF(s);
		out.writeShort(word3);
	}

	/**
	 * Two writeUTF strings per pair; writeUTF throws NullPointerException on a null string, so a
	 * missing property value stops the handshake.
	 */
	private static final void writeField(String s, String s1)
		throws IOException
	{
		out.writeUTF(s);
		out.writeUTF(s1);
	}

	private static final byte sendSync(boolean flag)
		throws IOException
	{
		return sendBuffered((byte)20, flag);
	}

	/**
	 * Type-50 packets carry a short code and two strings; handlePacket sends these for codes 4002
	 * and 4003. Type 50 is never tracked.
	 */
	public static final byte sendCommand(short word2, String s, String s1)
		throws IOException
	{
		beginPacket();
		out.writeShort(word2);
		out.writeUTF(s);
		out.writeUTF(s1);
		return sendSimple((byte)50);
	}

	/**
	 * Sent as type 43 under the given sequence rather than a fresh one.
	 */
	public static final byte sendLong(byte byte0, long l)
		throws IOException
	{
		beginPacket();
		out.writeLong(l);
		return sendWithArg((byte)43, byte0);
	}

	public static final byte sendRecord(String s, String s1, int i, short word2, byte byte0, boolean flag, int j, int k, String s2, long l)
		throws IOException
	{
		beginPacket();
		out.writeUTF(s);
		out.writeUTF(s1);
		out.writeInt(i);
		out.writeShort(word2);
		out.writeByte(byte0);
		out.writeBoolean(flag);
		out.writeInt(j);
		out.writeInt(k);
		out.writeUTF(s2);
		out.writeLong(l);
		return sendSimple((byte)30);
	}

	public static final byte sendLookup(String s)
		throws IOException
	{
		beginPacket();
		out.writeUTF(s);
		return sendSimple((byte)21);
	}

	public static final byte sendRemove(String s)
		throws IOException
	{
		beginPacket();
		out.writeUTF(s);
		return sendSimple((byte)60);
	}

	/**
	 * Type 19 is never tracked; with flag true it is posted at once.
	 */
	public static final byte sendFlag(byte byte0, boolean flag)
		throws IOException
	{
		beginPacket();
		out.writeByte(byte0);
		return sendBuffered((byte)19, flag);
	}

	/**
	 * Opens a body without sending it; writeBlob appends to it and sendStatus sends it.
	 */
	public static final void sendEntry(String s, String s1, long l, short word2)
		throws IOException
	{
		beginPacket();
		out.writeUTF(s);
		out.writeUTF(s1);
		out.writeLong(l);
		out.writeShort(word2);
	}

	/**
	 * Length-prefixed bytes; a null and an empty array both write a length of 0.
	 */
	public static final void writeBlob(String s, byte abyte0[])
		throws IOException
	{
		out.writeUTF(s);
		if(abyte0 != null && abyte0.length > 0)
		{
			out.writeInt(abyte0.length);
			out.write(abyte0);
		} else
		{
			out.writeInt(0);
		}
	}

	/**
	 * Sends whatever the shared buffer holds as type 29, which sendPacket masks.
	 */
	public static final byte sendStatus()
		throws IOException
	{
		return sendSimple((byte)29);
	}

	public static final byte sendNamed(byte byte0, String s, long l)
		throws IOException
	{
		beginPacket();
		out.writeByte(byte0);
		out.writeUTF(s);
		out.writeLong(l);
		return sendSimple((byte)32);
	}

	/**
	 * Reads the header as type, sequence and user id. The filter's checkPending call also removes
	 * the matching tracked request.
	 */
	public static final void handlePacket(byte abyte0[])
		throws IOException
	{
		DataInputStream datainputstream;
		byte byte0 = (datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0))).readByte();
		byte byte1 = datainputstream.readByte();
		int i = datainputstream.readInt();
		// Only errors, redirects and replies to a pending or the current request are handled.
		if(byte0 == 50 || byte0 == 40 || checkPending(byte1) || byte1 == requestCode)
		{
			switch(byte0)
			{
			case 43: // '+'
			{
				byte byte3 = datainputstream.readByte();
				String s5 = datainputstream.readUTF();
				String s6 = datainputstream.readUTF();
				byte abyte2[];
				// The blob is length-prefixed and read in a loop, because read may return fewer
				// bytes than asked.
				if((abyte2 = new byte[datainputstream.readInt()]).length > 0)
				{
					int j8 = datainputstream.read(abyte2);
					while(j8 < abyte2.length) 
					{
						int i9;
						i9 = datainputstream.read(abyte2, j8, abyte2.length - j8);
						j8 += i9;
					}
				}
				short word9 = datainputstream.readShort();
				// The blob is followed by a count of records, each a long, a string and a
				// length-prefixed blob passed on one by one.
				GameFlow.beginLoad(byte1, byte3, s5, s6, abyte2, word9);
				for(int i9 = 0; i9 < word9; i9++)
				{
					long l1 = datainputstream.readLong();
					String s8 = datainputstream.readUTF();
					byte abyte3[];
					if((abyte3 = new byte[datainputstream.readInt()]).length > 0)
					{
						int j9 = datainputstream.read(abyte3);
						while(j9 < abyte3.length) 
						{
							int k9;
							k9 = datainputstream.read(abyte3, j9, abyte3.length - j9);
							j9 += k9;
						}
					}
					GameFlow.onRecordReady(byte1, l1, s8, abyte3);
				}

				GameFlow.handleSoftKey(byte1);
				break;
			}

			case 50: // '2'
			{
				short word6 = datainputstream.readShort();
				String s4 = datainputstream.readUTF();
				String s5 = datainputstream.readUTF();
				// Code 1001 re-sends the handshake with the current key as its string, then
				// requeues all tracked packets. Other codes drop the tracked request, and 2001
				// also ends runLoop after this round.
				if(word6 == 1001)
				{
					sendHandshake(new String(cipherKey), true);
					resendPending();
					break;
				}
				checkPending(byte1);
				if(word6 == 2001)
					running = false;
				GameFlow.sendReport(byte1, word6, s4, s5);
				break;
			}

			case 29: // '\035'
				GameFlow.showDialog(byte1, datainputstream.readInt());
				break;

			// A timestamp and a count are followed by that many commands, each three bytes and a
			// string, and then a refresh.
			case 28: // '\034'
			{
				long l = datainputstream.readLong();
				short word8 = datainputstream.readShort();
				GameFlow.setTimestamp(byte1, l, word8);
				for(int j8 = 0; j8 < word8; j8++)
					GameFlow.handleCommand(byte1, datainputstream.readByte(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readUTF());

				GameFlow.refresh(byte1);
				break;
			}

			case 45: // '-'
				datainputstream.readLong();
				break;

			// Each entry is followed by its own count of string-and-long records, so the reads
			// must stay nested.
			case 30: // '\036'
			{
				String s7 = datainputstream.readUTF();
				String s8 = datainputstream.readUTF();
				short word7 = datainputstream.readShort();
				for(int j8 = 0; j8 < word7; j8++)
				{
					int i10 = datainputstream.readInt();
					int i11 = datainputstream.readInt();
					String s9 = datainputstream.readUTF();
					long l2 = datainputstream.readLong();
					short i12 = datainputstream.readShort();
					GameFlow.addEntry(byte1, i10, i11, s9, l2, i12);
					for(int k11 = 0; k11 < i12; k11++)
					{
						String s10 = datainputstream.readUTF();
						long l3 = datainputstream.readLong();
						GameFlow.addRecord(byte1, s10, l3);
					}

				}

				GameFlow.openMenu(byte1);
				break;
			}

			case 46: // '.'
				datainputstream.readLong();
				break;

			case 44: // ','
				datainputstream.readByte();
				break;

			case 25: // '\031'
			{
				byte byte2 = datainputstream.readByte();
				int l = datainputstream.readInt();
				int k2 = datainputstream.readInt();
				// Stops runLoop after the current round; the values read are not used.
				running = false;
				break;
			}

			case 24: // '\030'
				// Used as milliseconds by runLoop's timed wait. Values above 10 also turn on
				// polling.
				pollTimeout = datainputstream.readInt();
				break;

			case 47: // '/'
			{
				String s = datainputstream.readUTF();
				break;
			}

			case 48: // '0'
				break;

			case 40: // '('
			{
				byte byte4 = datainputstream.readByte();
				String s6 = datainputstream.readUTF();
				short word5 = datainputstream.readShort();
				String s7 = datainputstream.readUTF();
				// The type-19 acknowledgement is posted at once, so it goes to the old host before
				// the address changes.
				sendFlag((byte)40, true);
				host = s6;		
				port = word5;
				sessionPath = s7;
				// Mode 1 drops tracked packets, mode 2 resends them, and mode 3 drops them and
				// re-handshakes with the new address.
				switch(byte4)
				{
				case 1: // '\001'
					clearPending();
					break;
				case 2: // '\002'
					resendPending();
					break;
				case 3: // '\003'
					clearPending();
					sendHandshake(new String(cipherKey), true);
					break;
				}
				break;
			}
			// Makes an HTTP request described by the packet: URL, method, a flag for including the
			// response body, a request body and a count of header pairs. The reply carries the
			// status, body length and body, then the response headers. It is posted at once as
			// type 42 under the same sequence.
			case 42: // '*'
			{
				String s2 = datainputstream.readUTF();
				String s3 = datainputstream.readUTF();
				boolean flag = datainputstream.readBoolean();
				byte abyte1[];
				if((abyte1 = new byte[datainputstream.readInt()]).length > 0)
				{
					int i3 = datainputstream.read(abyte1);
					while(i3 < abyte1.length) 
					{
						int j3;
						j3 = datainputstream.read(abyte1, i3, abyte1.length - i3);
						i3 += j3;
					}
				}
				try
				{
					HttpConnection httpconnection = (HttpConnection)Connector.open(s2);
					httpconnection.setRequestMethod(s3);
					short word0 = datainputstream.readShort();
					for(int k3 = 0; k3 < word0; k3++)
					{
						String s11 = datainputstream.readUTF();
						String s12 = datainputstream.readUTF();
						httpconnection.setRequestProperty(s11, s12);
					}

					DataOutputStream dataoutputstream;
					(dataoutputstream = httpconnection.openDataOutputStream()).write(abyte1);
					dataoutputstream.close();
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					DataOutputStream dataoutputstream1;
					(dataoutputstream1 = new DataOutputStream(bytearrayoutputstream)).writeShort((short)httpconnection.getResponseCode());
					// When the flag is off, or getLength returns -1 for an unknown length, no body
					// is copied.
					int j4 = flag ? (int)httpconnection.getLength() : 0;
					int k3;
					// Counts response headers by probing indices until both key and value are
					// null.
					for(k3 = 0; httpconnection.getHeaderFieldKey(k3) != null || httpconnection.getHeaderField(k3) != null; k3++);
					dataoutputstream1.writeInt(j4);
					if(j4 > 0)
						copyStream(httpconnection.openInputStream(), dataoutputstream1);
					dataoutputstream1.writeShort((short)k3);
					for(int k4 = 0; k4 < k3; k4++)
					{
						String s14 = httpconnection.getHeaderFieldKey(k4);
						String s15 = httpconnection.getHeaderField(k4);
						dataoutputstream1.writeUTF(s14 == null ? "" : s14);
						dataoutputstream1.writeUTF(s15 == null ? "" : s15);
					}

					sendPacket((byte)42, bytearrayoutputstream.toByteArray(), byte1, true);
					dataoutputstream1.close();
					httpconnection.close();
				}
				catch(Exception exception)
				{
					// Any failure is reported to the server as code 4003.
					sendCommand((short)4003, "Forward Failure", new StringBuffer().append(exception.getClass().getName()).append(": ").append(exception.getMessage()).toString());
				}
				break;
			}

			case 32: // ' '
			{
				byte abyte4[];
				if((abyte4 = new byte[datainputstream.readInt()]).length > 0)
				{
					int j2 = datainputstream.read(abyte4);
					while(j2 < abyte4.length) 
					{
						int k2;
						k2 = datainputstream.read(abyte4, j2, abyte4.length - j2);
						j2 += k2;
					}
				}
				GameFlow.onDataReceived(byte1, abyte4);
				break;
			}

			case 19: // '\023'
				GameFlow.handleExit(byte1, datainputstream.readByte());
				break;

			case 20: // '\024'
			{
				String s2 = datainputstream.readUTF();
				String s3 = datainputstream.readUTF();
				int word1 = datainputstream.readInt();
				long l5 = datainputstream.readLong();
				// The first string's bytes become the masking key, and the header's user id and
				// the seed are kept. From here on, postToServer sends the cookie, polling can
				// start and type-29 bodies are masked.
				cipherKey = s2.getBytes();
				userId = i;
				seed = l5;
				GameFlow.saveName(byte1, s2, s3, word1, l5);
				break;
			}
			default:
				try
				{
					// An unknown type is reported as code 4002; an IOException from that report is
					// ignored so handling goes on.
					sendCommand((short)4002, "Game Failure", new StringBuffer().append("Protocol Not Found. (").append((short)byte0).append(")").toString());
				}
				catch(IOException ioexception) { }
				break;
			}
			datainputstream.close();
			return;
		} else
		{
			return;
		}
	}

	/**
	 * Only index 1 is read, for the session URL's scheme.
	 */
	private static final String transports[] = {
		"none", "http", "socket", "datagram"
	};
	/**
	 * The order matches the six fixed pairs the handshake writes.
	 */
	private static final String infoKeys[] = {
		"game", "channel", "locale", "device", "version", "system"
	};

	private static String failureTitle = "Connection Failed";
	private static String failureHint = "Check the java connection settings on your phone.";
	private static MIDlet midlet;
	private static String host;
	private static String gameId;
	private static short port;
	private static String sessionPath = "/session";
	/**
	 * Stays 0 until a type-20 reply arrives; runLoop's polling and the cookie both check that it
	 * is above 0.
	 */
	private static int userId = 0;
	private static int pollTimeout = 0;
	/**
	 * The last sequence matched by checkPending; further replies with this sequence pass
	 * handlePacket's filter.
	 */
	private static byte requestCode = 0;
	private static byte sequence = 0;
	private static boolean running = false;
	private static DataOutputStream out;
	private static Thread worker;
	private static Vector incoming;
	private static Vector outgoing;
	/**
	 * Tracked requests waiting for a reply; resendPending copies them into outgoing.
	 */
	private static Vector sentQueue;
	private static Hashtable metadata;
	private static DataInputStream input;
	private static ByteArrayOutputStream buffer;
	private static byte cipherKey[];
	private static long seed;
	public static Hashtable onlineConfig;
	/**
	 * Without the host property this throws and host stays null, which makes setLocale do nothing.
	 */
	public static final void start(MIDlet midlet1)
		throws IOException
	{
		if((host = midlet1.getAppProperty("Glu-Host")) == null)
			throw new IOException("'Glu-Host' jad parameter is missing, disable online features.");
		midlet = midlet1;
		metadata = new Hashtable();
		InputStream inputstream = midlet1.getClass().getResourceAsStream("/play");
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		copyStream(inputstream, bytearrayoutputstream);
		String s = new String(bytearrayoutputstream.toByteArray());
		int i;
		// Reads "key=value" lines, so "game=abc\n" maps game to abc. Only newline-terminated lines
		// are read, blank lines are skipped, and the first line without '=' ends parsing.
		for(int j = 0; (i = s.indexOf("\n", j)) > 0; j = i + 1)
		{
			String s1;
			if((s1 = s.substring(j, i)) == null || s1.equals(""))
				continue;
			int k;
			if((k = s1.indexOf("=")) < 0)
				break;
			String s2 = s1.substring(0, k).trim();
			String s3 = s1.substring(k + 1, s1.length()).trim();
			metadata.put(s2, s3);
		}

		onlineConfig = new Hashtable();
		InputStream inputstream1 = midlet1.getClass().getResourceAsStream("/online.dat");
		ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
		copyStream(inputstream1, bytearrayoutputstream1);
		String s4 = new String(bytearrayoutputstream1.toByteArray());
		int i1;
		for(int j1 = 0; (i1 = s4.indexOf("\n", j1)) > 0; j1 = i1 + 1)
		{
			String s5;
			if((s5 = s4.substring(j1, i1)) == null || s5.equals(""))
				continue;
			int k1;
			// This resource separates keys and values with " = " and skips 3 characters past the
			// match.
			if((k1 = s5.indexOf(" = ")) < 0)
				break;
			String s6 = s5.substring(0, k1).trim();
			String s7 = s5.substring(k1 + 3, s5.length()).trim();
			onlineConfig.put(s6, s7);
		}

	}

	/**
	 * The given name is mapped through onlineConfig, and the result replaces the locale value sent
	 * in later handshakes.
	 */
	public static final void setLocale(String s)
	{
		if(host == null)
		{
			return;
		} else
		{
			String s1 = (String)onlineConfig.get(s);
			metadata.put("locale", s1);
			return;
		}
	}

	/**
	 * Blocks the calling thread until running turns false. Port resets to 80 here, before a
	 * redirect may change it.
	 */
	public static final void runLoop(String s)
		throws IOException
	{
		worker = Thread.currentThread();
		port = 80;
		sentQueue = new Vector();
		outgoing = new Vector();
		incoming = new Vector();
		running = true;
		sendHandshake(s, false);
		byte abyte0[] = null;
		while(running) 
			try
			{
				// Every queued packet is joined into one post whose count byte tells the server
				// how many there are.
				if(outgoing.size() > 0)
				{
					int i = 0;
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					byte abyte2[];
					while((abyte2 = dequeue(outgoing)) != null) 
					{
						bytearrayoutputstream.write(abyte2);
						i++;
					}
					abyte0 = bytearrayoutputstream.toByteArray();
					postToServer(abyte0, i);
				} else
				if(userId > 0 && pollTimeout > 10)
					sendEmpty((byte)24, true);
				byte abyte1[];
				while((abyte1 = dequeue(incoming)) != null) 
					handlePacket(abyte1);
				if(outgoing.size() <= 0)
					try
					{
						synchronized(worker)
						{
							// Checked again under the lock, because a packet queued after the
							// earlier check would otherwise wait out the full timeout.
							if(outgoing.size() > 0)
								continue;
							// Below 10 the worker waits until wakeWorker is called. At exactly 10
							// it waits 10 ms without polling.
							if(pollTimeout < 10)
								worker.wait();
							else
								worker.wait(pollTimeout);
						}
					}
					catch(InterruptedException interruptedexception) { }
			}
			catch(IOException ioexception)
			{
				// An I/O failure is reported and the loop goes on with the next round.
				reportFailure(new StringBuffer().append(ioexception.getClass().getName()).append(": ").append(ioexception.getMessage()).toString());
			}
	}

}
