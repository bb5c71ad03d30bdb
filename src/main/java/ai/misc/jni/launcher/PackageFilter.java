/*
 * Returns true for names within the com.sun.tools.javac package tree.
 */
package ai.misc.jni.launcher;

import java.util.function.Function;

public class PackageFilter implements Function<String, Boolean> {
	@Override
	public Boolean apply(String t) {
		return t.startsWith("com.sun.tools.javac.");
	}
}
