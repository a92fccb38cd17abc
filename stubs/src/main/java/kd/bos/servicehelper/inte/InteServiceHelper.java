// Stand-in for the platform class kd.bos.servicehelper.inte.InteServiceHelper: a user's regional format settings; the stand-in keeps none per user, so every user has the default ones.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

	public static FormatObject getUserFormat(long userId) {
		return new FormatObject();
	}
}
