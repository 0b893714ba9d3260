// Stand-in for the doubango NGN configuration service interface: puts are staged and written by
// commit().
package org.doubango.ngn.services;

public interface INgnConfigurationService {

	boolean putString(String entry, String value);

	boolean putInt(String entry, int value);

	boolean putBoolean(String entry, boolean value);

	String getString(String entry, String defaultValue);

	boolean getBoolean(String entry, boolean defaultValue);

	boolean commit();
}
