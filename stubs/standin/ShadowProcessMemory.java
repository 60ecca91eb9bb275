// Stand-in for the device's per-process memory reading, which Robolectric lacks: a shadow of
// ActivityManager whose getProcessMemoryInfo reports this process's real PSS in KB, read from
// /proc/self/smaps_rollup.
package standin;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowProcessMemory {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
		int pssKB = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
			if (line.startsWith("Pss:"))
				pssKB = Integer.parseInt(line.replaceAll("\\D", ""));
		}
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// Each pid gets this process's PSS, not its own.
			infos[i].otherPss = pssKB;
		}
		return infos;
	}
}
