package uts.sdk.modules.xweCustSystemAndKeyReceiver

/**
 * Callback payload (code, message, data): the same class as xweFileManager's, joined here by name.
 */
typealias MegOption = uts.sdk.modules.xweFileManager.MegOption
