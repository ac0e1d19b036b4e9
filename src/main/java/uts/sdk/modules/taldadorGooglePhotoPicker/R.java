package uts.sdk.modules.taldadorGooglePhotoPicker;

public final class R {
	private R() {}

	public static final class xml {
		private xml() {}
		public static int taldador_media_paths = 0x7f110000;
	}
}
