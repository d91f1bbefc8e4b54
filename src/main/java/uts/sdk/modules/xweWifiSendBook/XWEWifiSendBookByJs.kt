/*
 * JS-facing wrappers that turn a UTSCallback into the Kotlin lambda the base class expects and
 * pass each MegOption through unchanged. The mode getter and setter forward directly.
 */
package uts.sdk.modules.xweWifiSendBook

import io.dcloud.uts.UTSCallback

open class XWEWifiSendBookByJs: XWEWifiSendBook() {
	open fun getWifiInformByJs(callback: UTSCallback): Unit {
		getWifiInform({ option: MegOption ->
			callback.invoke(option);
		});
	}

	open fun createLocalServerByJs(callback: UTSCallback): Unit {
		createLocalServer({ option: MegOption ->
			callback.invoke(option);
		});
	}

	open fun stopLocalServerByJs(callback: UTSCallback? = null): Unit {
		// A lambda is always passed, so stopServer receives a non-null callback. The safe call
		// drops the option when JS gave no callback.
		stopLocalServer({ option: MegOption ->
			callback?.invoke(option);
		});
	}

	open fun onFileTransmitByJs(callback: UTSCallback): Unit {
		onFileTransmit({ option: MegOption ->
			callback.invoke(option);
		});
	}

	open fun offFileTransmitByJs(callback: UTSCallback? = null): Unit {
		// Same as for stopping: the listener is always cleared, and the confirmation is dropped
		// when no callback was given.
		offFileTransmit({ option: MegOption ->
			callback?.invoke(option);
		});
	}

	open fun setServerModeByJs(mode: Number): Unit {
		setServerMode(mode);
	}

	open fun getServerModeByJs(): Number {
		return getServerMode();
	}
}
