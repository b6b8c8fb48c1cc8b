package com.dratafen.cm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

/**
  * Service to handle distribution of local snapshot files to a Console.
  */

public class SnapshotService implements Runnable, CMMessageIDs {
	private final CMQueue mConsoleQueue;
	private final LinkedList mSnapshotQueue,
	         mUploadQueue;
	private CMMessage mDisconnect,
	         mActive;
	private int mCancel = INVALID_ID;	// snapshot ID to cancel
	private boolean mConsoleReady = false;

	private static final int INVALID_ID = -1;	// invalid cancellation ID
	private static final int SNAPSHOT_DATA_OFFSET = 6;	// offset for main data
	private static final int SNAPSHOT_BUFFER_SIZE = 32768;	// data buffer size
	private static final int HEADER_COMPRESSED_OFFSET = 35;	// "compressed" flag
	private static final int HEADER_START = 72;	// length of the fixed header
	private static byte HEADER_COMPRESSED = 0x01;

/**
  * SnapshotService constructor.
  *
  * @param consoleQueue CMQueue to write Console messages into
  */
	public SnapshotService(CMQueue consoleQueue) {
		mConsoleQueue = consoleQueue;
		mSnapshotQueue = new LinkedList();
		mUploadQueue = new LinkedList();
	}

/**
  * Notification that the engine is disconnecting from the server.
  */
	public synchronized void engineDisconnect(CMMessage m) {
		// Kept only while no Console is attached. consoleConnect sends it each time it runs while
		// set.
		if (!mConsoleReady)
			mDisconnect = (CMMessage)m.clone();
	}

/**
  * Display a warning if snapshots waiting to be uploaded were found on shutdown.
  */
	public synchronized void shutdown() {
		//
		//	display a message to locate any snapshot files which have
		//	not been uploaded to a Console
		//
		if (!mSnapshotQueue.isEmpty()) {
			CM.info("snapshots_available");

			ListIterator i = mSnapshotQueue.listIterator(0);
			while (i.hasNext()) {
				CMMessage m = (CMMessage)i.next();
				File f = new File(getFilename(m));
				String pathname = null;

				try {
					// getCanonicalPath can throw IOException, and getAbsolutePath does not.
					pathname = f.getCanonicalPath();
				} catch (IOException e) {
					//
					//	unable to get a canonical path --
					//	just go with the absolute path
					//
					pathname = f.getAbsolutePath();
				}

				CM.info("snapshot_filename", pathname);
			}
		}
	}

/**
  * Notification that a snapshot is available for upload to a Console.
  */
	public synchronized void available(CMMessage m) {
		//
		//	check the message type
		//
		if (m.MID != SNAPSHOT_AVAILABLE) {
			CMLog.SNAPSHOT.warning("SnapshotService received message " + m.MID);
			return;
		}

		CMLog.SNAPSHOT.fine("available snapshot: " + getSnapshotID(m) + ", " +
			getBasename(m) + ", " + getFilename(m));

		//
		//	add this message to the internal list of snapshots
		//
		mSnapshotQueue.addLast(m);

		//
		//	pass it to the Console if it is connected
		//
		if (mConsoleReady)
			mConsoleQueue.enqueue((CMMessage)m.clone());
	}

/**
  * Notification that the console is (re)connecting.
  */
	public synchronized void consoleConnect() {
		CMLog.SNAPSHOT.fine("console connect");

		//
		//	notify the Console that all available snapshot files are
		//	ready to be uploaded
		//
		ListIterator i = mSnapshotQueue.listIterator(0);
		while (i.hasNext()) {
			CMMessage m = (CMMessage)i.next();

			int id = getSnapshotID(m);
			String basename = getBasename(m);
			String filename = getFilename(m);

			CMLog.SNAPSHOT.finer("available: " + id + ", " + basename + ", " + filename);

			// Each Console gets its own clone. The original stays in mSnapshotQueue until
			// received() removes it.
			mConsoleQueue.enqueue((CMMessage)m.clone());
		}

		//
		//	notify the Console of a disconnection which occured
		//	when we were detached from the server
		//
		if (mDisconnect != null)
			mConsoleQueue.enqueue(mDisconnect);

		//
		//	new Console is ready to accept snapshots
		//
		mConsoleReady = true;
	}

/**
  * Notification that the console disconnected.
  */
	public synchronized void consoleDisconnect() {
		CMLog.SNAPSHOT.finer("Console disconnected.");

		//
		//	disable queuing of snapshots to the console
		//
		mConsoleReady = false;

		//
		//	if there is an active upload in process, stop it
		//
		if (mActive != null) {
			// The running upload aborts through the cancel path and then sends its own type-2
			// message.
			mCancel = getSnapshotID(mActive);
			CMLog.SNAPSHOT.finer("aborting active snapshot " + mCancel);
			notifyAll();
		}
	}

/**
  * Notification that a message to upload a snapshot was received.
  */
	public synchronized void upload(CMMessage m) {
		ListIterator i = mSnapshotQueue.listIterator(0);
		int id = getSnapshotID(m);

		CMLog.SNAPSHOT.fine("upload snapshot " + id);

		boolean found = false;
		while (!found && i.hasNext()) {
			CMMessage m2 = (CMMessage)i.next();
			if (getSnapshotID(m2) == id) {
				// Only the first match is queued, and a repeated request queues it again.
				mUploadQueue.add(m2);
				CMLog.SNAPSHOT.finest("upload queued " + id);
				notifyAll();
				found = true;
			}
		}

		if (!found) {
			//
			//	notify the Console that the snapshot could not be
			//	found
			//
			CMLog.SNAPSHOT.fine("Upload request for unknown snapshot " + id);
			m = dataMessage(id, SNAPSHOT_DATA_ERROR);
			mConsoleQueue.enqueue(m);
		}
	}

/**
  * Notification that a message to cancel an upload was received.
  */
	public synchronized void cancel(CMMessage m) {
		if (m.MID != SNAPSHOT_CANCEL) {
			CMLog.SNAPSHOT.warning("cancel() called on message " + m.MID);
			return;
		}

		int id = getSnapshotID(m);
		CMLog.SNAPSHOT.fine("cancel snapshot " + id);

		// When the active upload matches, it sends the cancellation result itself. Otherwise the
		// reply is sent here, even if no queued upload matched.
		if (mActive != null && getSnapshotID(mActive) == id) {
			//
			//	the active upload matching this snapshot ID is
			//	cancelled -- the thread notification causes the
			//	active snapshot upload to abort
			//
			CMLog.SNAPSHOT.finer("cancelling active snapshot " + id);
			mCancel = id;
			notifyAll();
			//
			//	the cancellation result message is sent by the
			//	active snapshot upload when it is cancelled
			//
		} else {
			//
			//	scan the available uploads for the matching ID
			//
			CMLog.SNAPSHOT.finer("searching for upload for " + id);

			boolean found = false;
			ListIterator i = mUploadQueue.listIterator(0);
			while (!found && i.hasNext()) {
				if (getSnapshotID((CMMessage)i.next()) == id) {
					// Only the first queued copy is removed.
					i.remove();
					found = true;
				}
			}

			if (!found) {
				//
				//	snapshot ID not found
				//
				CMLog.SNAPSHOT.fine("Cancel request for unknown snapshot "
					+ id);
			}

			//
			//	notify the Console of the cancellation result
			//
			m = dataMessage(id, SNAPSHOT_DATA_CANCEL);
			mConsoleQueue.enqueue(m);
		}

		CMLog.SNAPSHOT.finer("cancelled snapshot " + id);
	}

/**
  * Notification that confirmation a snapshot was received.
  */
	public synchronized void received(CMMessage m) {
		int id = getSnapshotID(m);
		CMLog.SNAPSHOT.fine("snapshot " + id + " received");

		//
		//	remove the snapshot from the local queue and file system
		//
		ListIterator i = mSnapshotQueue.listIterator(0);
		boolean found = false;
		while (!found && i.hasNext()) {
			CMMessage m2 = (CMMessage)i.next();
			if (getSnapshotID(m2) == id) {
				String filename = getFilename(m2);
				File f = new File(filename);
				// A failed delete is only logged. The entry is still dropped, so the file is no
				// longer offered.
				if (!f.delete()) {
					CMLog.SNAPSHOT.warning("Unable to delete snapshot " +
						filename);
				}
				i.remove();
				found = true;
			}
		}

		if (!found) {
			//
			//	the snapshot was not in the local queue
			//
			CMLog.SNAPSHOT.fine("unknown snapshot " + id + " received");
		}

		//
		//	remove any matching snapshot from the upload queue
		//
		i = mUploadQueue.listIterator(0);
		// All matching entries go, since upload() may have queued the same snapshot more than
		// once.
		while (i.hasNext()) {
			CMMessage m2 = (CMMessage)i.next();
			if (getSnapshotID(m2) == id) {
				CMLog.SNAPSHOT.fine("removed received snapshot " + id +
					" from upload queue");
				i.remove();
			}
		}
	}

/**
  * Upload a single snapshot file
  */
	private void uploadFile(CMMessage m) {
		int id = getSnapshotID(m);
		String filename = getFilename(m);
		CMMessage output_message = new CMMessage();
		FileInputStream fis = null;
		Deflater deflater = null;

		CMLog.SNAPSHOT.finest("upload " + id);

		try {
			//
			//	open the snapshot file
			//
			File f = new File(filename);
			fis = new FileInputStream(f);
			long size = f.length();
			long progress = 0;
			boolean compress_data = false;
			boolean cancelled = false;
			byte input[] = null;
			int dptr = SNAPSHOT_DATA_OFFSET;
			int total_compressed = 0;

			//
			//	the data headers don't get compressed; the compressed
			//	flag is set in the copy sent to the Console
			//
			CMLog.SNAPSHOT.finest("upload " + id + ": reading header");
			DataInputStream dis = new DataInputStream(fis);
			int header = HEADER_START;

			// The fixed 72-byte header lands right after the 6-byte data-message prefix, so it
			// goes out in the first block.
			dis.readFully(output_message.data, SNAPSHOT_DATA_OFFSET, header);

			// A length-prefixed section follows the fixed header: the unsigned short p is copied
			// back out big-endian, then p bytes plus a 4-byte checksum slot are read. With p = 10
			// the header grows to 72 + 2 + 14 = 88 bytes, filling data[6..94).
			int p = dis.readUnsignedShort();
			header += writeShort(p, output_message.data, dptr + header);
			dis.readFully(output_message.data, dptr + header, p+4);
			header += (p+4);

			// The flag bit at header byte 35 decides the mode. If it is clear, the body is
			// deflated and the flag is set in the copy sent. If it is already set, the body is
			// sent as read.
			if ((output_message.data[SNAPSHOT_DATA_OFFSET + HEADER_COMPRESSED_OFFSET] &
					HEADER_COMPRESSED) == 0) {
				//
				//	first request -- start deflating data
				//
				CMLog.SNAPSHOT.finer("compressing " + filename);

				compress_data = true;
				output_message.data[SNAPSHOT_DATA_OFFSET + HEADER_COMPRESSED_OFFSET] |=
					HEADER_COMPRESSED;

				//
				//	compute the adler32 checksum, and write it into
				//	the header before it gets sent to the client
				//
				Adler32 adler = new Adler32();
				// The checksum covers every header byte except its own 4-byte slot. For an 88-byte
				// header that is 84 bytes from offset 6, stored big-endian at data[90..94).
				adler.update(output_message.data, SNAPSHOT_DATA_OFFSET, header-4);

				writeInt((int)adler.getValue(),
					output_message.data, dptr+header-4);

				// Compressed mode reads into its own 32768-byte buffer from offset 0, which keeps
				// the output buffer free for deflated bytes.
				input = new byte[SNAPSHOT_BUFFER_SIZE];
				dptr = 0;
				//	the header is already in the output buffer and
				//	goes out ahead of the first compressed data
				total_compressed = header;
				deflater = new Deflater();
			} else {
				input = output_message.data;
				dptr += header;
			}

			while (true) {
				int bytes_read = 0,
					bytes_wanted = 0;

				//
				//	see if an upload cancellation was requested
				//
				synchronized (this) {
					// Checked under the lock because cancel() and consoleDisconnect() set mCancel
					// from other threads. Any value other than INVALID_ID stops this upload.
					if (mCancel != INVALID_ID) {
						cancelled = true;
						break;
					}
				}

				//
				//	read in the next chunk
				//
				bytes_wanted = input.length;

				// In raw mode input is the message's own data array. The first read lands after
				// the header and section already there, later reads directly after the prefix.
				bytes_read = fis.read(input, dptr, bytes_wanted-dptr);
				CMLog.SNAPSHOT.finest("read " + bytes_read + " bytes");

				//
				//	stop at the end of the file
				//
				if (bytes_read < 0)
					break;

				//
				//	send progress before actually transmitting to
				//	limit the number of Console requests
				//
				progress += bytes_read;
				// progress counts only bytes read in this loop, while size is the whole file
				// length, so the percentage stays below 100 until the completion message sets it.
				// dataMessage rewrites only the 6-byte prefix and leaves the payload intact.
				dataMessage(output_message, id, SNAPSHOT_DATA_MORE,
					(byte)((progress * 100L) / size));

				if (compress_data) {
					//
					//	compress the chunk we just read
					//
					deflater.setInput(input, dptr, bytes_read);
					// The first chunk's deflated bytes start after the header already in the
					// buffer. total_compressed is then zeroed, so later chunks start right after
					// the prefix.
					int optr = SNAPSHOT_DATA_OFFSET + total_compressed;
					total_compressed = 0;

					while (!deflater.needsInput())
					{
						int sz = deflater.deflate(output_message.data, optr,
							output_message.data.length - optr);

						CMLog.SNAPSHOT.finest("deflated " + sz +
							" bytes at offset " + optr);

						optr += sz;
					}

					// z is the payload length after the prefix. On the first chunk it includes the
					// header, e.g. 88 header bytes plus 500 deflated bytes gives 588.
					int z = optr - SNAPSHOT_DATA_OFFSET;
					// When the deflater holds all its output internally, there is nothing to send
					// yet, and no message goes out for this chunk.
					if (z == 0)
						continue;

					CMLog.SNAPSHOT.finer("compressed data size " + z);

					//
					//	write out the actual size of the compressed chunk
					//
					dataMessageSize(output_message, z);
				} else {
					//
					//	no compression, just send this data
					//
					CMLog.SNAPSHOT.finer("raw data size " + bytes_read);
					dataMessageSize(output_message, dptr - SNAPSHOT_DATA_OFFSET + bytes_read);
				}

				//
				//	dispatch the current block to the Console
				//
				output_message = mConsoleQueue.enqueue(output_message);
				if (output_message == null)
					output_message = new CMMessage();

				// In raw mode the read buffer must follow the new message, or later reads would
				// fill a message already queued.
				if (!compress_data) {
					input = output_message.data;
					dptr = SNAPSHOT_DATA_OFFSET;
				}

				//
				//	yield after each data chunk
				//
				Thread.yield();
			}

			//
			//	end of file -- close the snapshot file
			//
			fis.close();
			if (output_message == null)
				output_message = new CMMessage();

			// A cancelled upload sends only the type-2 prefix, and pending deflater output is
			// discarded.
			if (cancelled) {
				//
				//	the upload was cancelled on purpose
				//
				dataMessage(output_message, id, SNAPSHOT_DATA_CANCEL, (byte)0);
				if (compress_data)
					deflater.end();
			} else {
				//
				//	upload completed successfully -- must send
				//	a complete message to the Console
				//
				dataMessage(output_message, id, SNAPSHOT_DATA_COMPLETE, (byte)100);

				if (compress_data) {
					//
					//	get the final block of compressed data
					//
					CMLog.SNAPSHOT.finest("finishing deflater");
					// The deflater's tail goes into the completion message itself, so the type-1
					// message also carries the last compressed bytes. In raw mode it carries no
					// payload.
					deflater.finish();
					int optr = SNAPSHOT_DATA_OFFSET;
					while (!deflater.finished()) {
						int sz = deflater.deflate(output_message.data, optr,
							output_message.data.length - optr);

						CMLog.SNAPSHOT.finest("finish deflated " + sz +
							" bytes at offset " + optr);

						optr += sz;
					}

					deflater.end();

					optr = optr - SNAPSHOT_DATA_OFFSET;
					dataMessageSize(output_message, optr);
				}

				//
				//	fall through, send the last block.
				//
			}

			//
			//	send the final block of data
			//
			mConsoleQueue.enqueue(output_message);
		} catch (IOException e) {
			//
			//	error occured trying to read the file
			//
			CMLog.CM.log(Level.SEVERE, "File error with " + filename + ":", e);
			//
			//	release the snapshot file and the deflater
			//
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e2) {
				//	the error above has been reported
			}
			if (deflater != null)
				deflater.end();
			// Any read failure reports type 3, including a file too short for the header.
			dataMessage(output_message, id, SNAPSHOT_DATA_ERROR, (byte)0);
			mConsoleQueue.enqueue(output_message);
		}
	}

//
//	convienience functions for constructing data messages
//
	//
	//	return the snapshot ID from the upload message
	//
	private int getSnapshotID(CMMessage m) {
		int id = INVALID_ID;

		//
		//	extract the snapshot ID from the message
		//
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(m.data, 0, m.length);
			DataInputStream dis = new DataInputStream(bais);
			// The ID is the first unsigned short, 0 to 65535, so it never equals INVALID_ID.
			id = dis.readUnsignedShort();
		} catch (IOException e) {
			throw new CMInternalException("getSnapshotID(): missing snapshot ID:", e);
		}

		return id;
	}

	//
	//	return the snapshot basename from the upload message as
	//	a String
	//
	private String getBasename(CMMessage m) {
		String basename = null;

		// SNAPSHOT_AVAILABLE carries the ID, then the basename and the filename as modified-UTF-8
		// strings.
		if (m.MID == SNAPSHOT_AVAILABLE) {
			//
			//	extract the basename from the message
			//
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(m.data, 0, m.length);
				DataInputStream dis = new DataInputStream(bais);

				dis.readUnsignedShort();	// ignore the ID
				basename = dis.readUTF();
			} catch (IOException e) {
				throw new CMInternalException("getBasename(): missing snapshot filename:", e);
			}
		} else
			throw new CMInternalException("getBasename(): invalid message: " + m.MID);

		return basename;
	}

	//
	//	return the snapshot pathname from the upload message as
	//	a String
	//
	private String getFilename(CMMessage m) {
		String filename = null;

		if (m.MID == SNAPSHOT_AVAILABLE) {
			//
			//	extract the pathname from the message
			//
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(m.data, 0, m.length);
				DataInputStream dis = new DataInputStream(bais);

				dis.readUnsignedShort();	// ignore the ID
				dis.readUTF();	// ignore the basename
				filename = dis.readUTF();
			} catch (IOException e) {
				throw new CMInternalException("getFilename(): missing snapshot filename:", e);
			}
		} else
			throw new CMInternalException("getFilename(): invalid message: " + m.MID);

		return filename;
	}

	//
	//	write a short into a message buffer
	//
	private int writeShort(int value, byte data[], int offset) {
		int counter = offset;

		// Big-endian; returns 2, the bytes written.
		data[offset++] = (byte)(0xff & (value >> 8));
		data[offset++] = (byte)(0xff & (value));

		return offset - counter;
	}

	//
	//	write an int into a message buffer
	//
	private int writeInt(int value, byte data[], int offset) {
		int counter = offset;

		data[offset++] = (byte)(0xff & (value >> 24));
		data[offset++] = (byte)(0xff & (value >> 16));
		data[offset++] = (byte)(0xff & (value >> 8));
		data[offset++] = (byte)(0xff & (value));

		return offset - counter;
	}

	//
	//	convienience function for constructing a data message
	//
	private void dataMessage(CMMessage m, int id, byte type, byte progress) {
		m.MID = SNAPSHOT_DATA;

		// Prefix layout, 6 bytes = SNAPSHOT_DATA_OFFSET: ID (2), type (1), progress (1), payload
		// size (2, zero until dataMessageSize). Type 0 is progress, 1 complete, 2 cancelled, 3
		// error.
		int optr = 0;
		optr += writeShort(id, m.data, optr);
		m.data[optr++] = type;
		m.data[optr++] = progress;
		optr += writeShort(0, m.data, optr);

		m.length = optr;
	}

	//
	//	wrapper for constructing a data message that also allocates
	//	a new CMMessage to hold the result
	//
	private CMMessage dataMessage(int id, byte type) {
		CMMessage m = new CMMessage();
		dataMessage(m, id, type, (byte)0);
		return m;
	}

	//
	//	update the length of the data field in a data message
	//
	private void dataMessageSize(CMMessage m, int size) {
		// Fills the size short at bytes 4-5 and sets length to prefix plus payload, e.g. 588 gives
		// 594.
		m.length = SNAPSHOT_DATA_OFFSET + size;
		writeShort(size, m.data, 4);
	}

/**
  * Thread to handle the upload of snapshot files to the Console.
  */
	public void run() {
		//
		//	run uploads at the lowest priority
		//
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		while (true) {
			CMMessage m = null;

			//
			//	see if there is a snapshot available to upload
			//
			synchronized (this) {
				// The loop rechecks the queue after every wakeup, since notifyAll also comes from
				// cancel and disconnect.
				while (mUploadQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						CMLog.CM.finest("interrupted waiting for snapshot request");
					}
				}

				//
				//	found a snapshot to upload; must lock the list
				//	to extract the message and to assign mActive
				//
				mActive = (CMMessage)mUploadQueue.removeFirst();
				m = mActive;
			}

			//
			//	upload the active snapshot outside of the object lock
			//
			uploadFile(m);

			//
			//	the active upload is done
			//
			synchronized (this) {
				mActive = null;
				// Clearing mCancel here keeps a cancel aimed at this upload from aborting the next
				// one.
				mCancel = INVALID_ID;
			}
		}
	}
}
