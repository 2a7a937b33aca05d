package app.reflect

/** Identifies the NFC (host card emulation) connection in its reader-connection events. */
class HceConnectionHandler
