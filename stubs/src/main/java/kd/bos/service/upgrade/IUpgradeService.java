// Stand-in for the platform class kd.bos.service.upgrade.IUpgradeService: an upgrade step the platform runs before a version's SQL; the shell calls it by service name.
package kd.bos.service.upgrade;

public interface IUpgradeService {

	UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
