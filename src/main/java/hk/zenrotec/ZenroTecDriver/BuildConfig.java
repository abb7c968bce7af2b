package hk.zenrotec.ZenroTecDriver;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
