package android.ext.os;

/**
 * Level 0 is strict (every violation detected and logged), 1 is permissive, 2 keeps the level
 * last chosen, or the platform default when none was chosen yet.
 */
public final class StrictMode {
	
	private static int s_level = -1;
	
	private StrictMode() {
	}
	
	public static void setPolicy(int level) {
		if (level != 2) {
			s_level = level;
		}
		
		switch (s_level) {
			case 0:
				android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
					.detectAll().penaltyLog().build());
				android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
					.detectAll().penaltyLog().build());
				break;
			case 1:
				android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);
				android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
				break;
		}
	}
}
