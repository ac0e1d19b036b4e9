package uts.sdk.modules.taldadorAppleIap;

public final class R {
	private R() {}
}
