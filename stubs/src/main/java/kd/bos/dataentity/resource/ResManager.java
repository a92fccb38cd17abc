// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: gives the text written in the code.
package kd.bos.dataentity.resource;

public class ResManager {

	/**
	 * The id, system type and args are ignored here, unlike the platform, which gives the
	 * resource's text for the current language.
	 */
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
