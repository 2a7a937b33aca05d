package app.reflect

/** The BLE channel of the peripheral side; it carries no settings of its own. */
class BleChannel

/** The NFC (HCE) channel beside the central side; it carries no settings of its own. */
class HceChannel

/** A switch handed to the BLE controllers. */
class FlagConfig(enabled: Boolean)
