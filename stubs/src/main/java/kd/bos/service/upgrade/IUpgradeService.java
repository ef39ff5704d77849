package kd.bos.service.upgrade;

/** Host stand-in (Kingdee Cosmic platform): an upgrade service run at deployment (host.Jobs.runUpgrade). */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
