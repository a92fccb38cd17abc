// Stand-in for the platform class kd.bos.dataentity.utils.Uuid8: short random unique texts.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

	/** Eight characters from a random UUID. */
	public static String generateShortUuid() {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String hex = UUID.randomUUID().toString().replace("-", "");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++)
			s.append(chars.charAt(Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16) % 62));
		return s.toString();
	}
}
