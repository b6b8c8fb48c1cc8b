package com.dratafen.cm;

/*
 * Constants for message ids.
 */
public interface CMMessageIDs {

   /**
    * Sync word sent as a 4-byte big-endian int before every message. CMReader matches it byte by
    * byte from the high byte. The int message IDs below travel as 16-bit fields, written with
    * writeShort and read back with readUnsignedShort, so a new ID must stay within 0..0xFFFF.
    */
   int MESSAGE_START_IDENTIFIER = 0x76BA45D3;

   /**
    * The engine sends this message to the console to indicate that the
    * engine is disconnecting. It's a message rather than a network
    * shutdown() call so that socket errors are distinguishable from
    * normal disconnect.
    */
   int ENGINE_DISCONNECT = 0x100;
   /**
    * The console sends this message to the engine to indicate that the
    * console is disconnecting. It's a message rather than a network
    * shutdown() call so that socket errors are distinguishable from
    * normal disconnect.
    */
   int CONSOLE_DISCONNECT = 0x101;
   /**
    * The console sends this message to the engine to connect.
    */
   int CONSOLE_CONNECT = 0x102;
   /**
    * Snapshot ready message; ignored when received from the console.
    */
   int SNAPSHOT_READY = 0x103;
   /**
    * The engine sends this message to indicate that a snapshot is available.
    */
   int SNAPSHOT_AVAILABLE = 0x104;
   /**
    * The console sends this message to start a snapshot download.
    */
   int SNAPSHOT_DOWNLOAD = 0x105;
   /**
    * This message carries snapshot data.
    */
   int SNAPSHOT_DATA = 0x106;
   /**
    * Snapshot data completion type: more data follows.
    */
   byte SNAPSHOT_DATA_MORE = 0;
   /**
    * Snapshot data completion type: snapshot complete.
    */
   byte SNAPSHOT_DATA_COMPLETE = 1;
   /**
    * Snapshot data completion type: snapshot cancelled.
    */
   byte SNAPSHOT_DATA_CANCEL = 2;
   /**
    * Snapshot data completion type: snapshot error.
    */
   byte SNAPSHOT_DATA_ERROR = 3;
   /**
    * The console sends this message to acknowledge that the snapshot
    * was received.
    */
   int SNAPSHOT_RECEIVED = 0x107;
   /**
    * The console sends this message to cancel a snapshot transfer.
    */
   int SNAPSHOT_CANCEL = 0x108;

   /**
    * Disconnect flag: connection drop (engine).
    */
   byte ENGINE_DISCONNECT_CONNECTION_DROP = 1;
   /**
    * Disconnect flag: connection drop (console).
    */
   byte CONSOLE_DISCONNECT_CONNECTION_DROP = 1;

   /**
    * Requests the program information.
    */
   int PROGRAM_INFO = 0x12c;
   /**
    * Reports the current state of the UseCase hierarchy.
    */
   int USE_CASE_STATE = 0x12d;
   /**
    * Use case state: disabled.
    */
   byte USE_CASE_STATE_DISABLED = -1;
   /**
    * Makes the engine take a snapshot.
    */
   int TAKE_SNAPSHOT = 0x132;
   /**
    * Reports the basic runtime metrics.
    */
   int BASIC_RUNTIME_METRICS = 0x136;
   /**
    * Requests a garbage collection.
    */
   int REQUEST_GC = 0x138;

   // Memory Dump Commands

   /**
    * Reports the memory dump state.
    */
   int MD_STATE = 0x190;
   /**
    * Garbage marking state: disabled state.
    */
   byte MD_STATE_GM_DISABLED = -1;
   /**
    * Threshold state: disabled.
    */
   byte MD_STATE_THRESHOLD_DISABLED = 0;
   /**
    * Reports the memory dump status, see
    * {@link #MD_DUMP_STATUS_REQUESTING_DUMP status}.
    */
   int MD_DUMP_STATUS = 0x193;
   /**
    * Dump status: requesting dump.
    */
   byte MD_DUMP_STATUS_REQUESTING_DUMP = 0;
   /**
    * Dump status: reading dump.
    */
   byte MD_DUMP_STATUS_READING_DUMP = 1;
   // 2..7 unused
   /**
    * Dump status: writing snapshot.
    */
   byte MD_DUMP_STATUS_WRITING_SNAPSHOT = 8;
   /**
    * Dump status: task complete.
    */
   byte MD_DUMP_STATUS_COMPLETE = 9;
}
