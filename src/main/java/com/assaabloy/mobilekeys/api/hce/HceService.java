package com.assaabloy.mobilekeys.api.hce;

import app.reflect.CardEmulationService;

/**
 * The host card emulation service that Android binds when an NFC reader selects the SDK's AID. Declared in the
 * application's manifest; {@code ReaderConnectionController.enableHce()} and {@code disableHce()} toggle it.
 */
public class HceService extends CardEmulationService {
}
