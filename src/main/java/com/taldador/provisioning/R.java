package com.taldador.provisioning;

public final class R {
	private R() {}
}
