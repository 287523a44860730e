package pelravel.realhdrcamera;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class CpuInfo {

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, at least 1
	 */
	public static int getCoreCount() {
		// Never reports fewer than one core, even if no cpu entries are found.
		return Math.max(countCpuCores(), 1);
	}

	public static int countCpuCores() {
		int cores;
		try {
			class CpuFileFilter implements FileFilter {
				@Override
				public boolean accept(File file) {
					try {
						// Only matches cpu0 to cpu9, so devices with ten or more cores are
						// undercounted.
						if (Pattern.matches("cpu[0-9]", file.getName()))
							return true;
					} catch (Exception e) {
					}
					return false;
				}
			}

			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFileFilter());
			// Return the number of cores (virtual CPU devices)
			cores = files.length;
		} catch (Exception e) {
			// Any failure listing the directory, including a null result, falls back to the
			// runtime count, then to 1.
			try {
				cores = Runtime.getRuntime().availableProcessors();
			} catch (Exception 	e2) {
				cores = 1;
			}

		}
		return cores;
	}

}
