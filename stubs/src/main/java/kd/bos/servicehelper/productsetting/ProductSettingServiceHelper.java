// Stand-in for the platform class kd.bos.servicehelper.productsetting.ProductSettingServiceHelper: whether a product feature is switched off (black-listed) for an app, from bos_productsetting.
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductSettingServiceHelper {

	public static boolean hasBlackFeature(String appNumber, String feature) {
		QFilter filter = new QFilter("app", "=", appNumber).and(new QFilter("feature", "=", feature))
				.and(new QFilter("black", "=", "1"));
		return QueryServiceHelper.exists("bos_productsetting", new QFilter[] { filter });
	}
}
