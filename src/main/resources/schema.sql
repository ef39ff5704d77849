-- Tables of the SQL that the module's own code runs (H2 in PostgreSQL mode); added as the code needs them.
-- area formplugin.exportsql (meta tables read by CheckXmlFilesExistsPlugin / CompareScriptService)
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50), fbizcloudid VARCHAR(36), fdata TEXT);
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fentityid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200), fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fformid VARCHAR(36), fbizunitid VARCHAR(36));
-- area business.taxdeclare (update: declaration main table 2.0 -> 3.0 sync and upgrade; fremark/fismodified for formplugin.upgradeservice)
CREATE TABLE IF NOT EXISTS t_tctb_declare_main (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fnsrtype VARCHAR(100), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fremark VARCHAR(255), fismodified VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_tpo_declare_main_tsc (fid BIGINT PRIMARY KEY, forgid BIGINT, ftemplatetypeid VARCHAR(100), ftaxauthorityid BIGINT, fcreatorid BIGINT, fmodifierid BIGINT, fauditorid BIGINT, fbillno VARCHAR(100), fbillstatus VARCHAR(10), fskssqq TIMESTAMP, fskssqz TIMESTAMP, ftaxlimit VARCHAR(20), fdeclarestatus VARCHAR(20), fdatatype VARCHAR(10), fsbrq TIMESTAMP, fbqybtse DECIMAL(23,10), ftemplateid BIGINT, fdeclaremethod VARCHAR(20), fpaystatus VARCHAR(20), fpaydate TIMESTAMP, fpaytype VARCHAR(20), farchivestatus VARCHAR(20), fdeferpayapply VARCHAR(10), fsjje DECIMAL(23,10), fqjje DECIMAL(23,10), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fauditdate TIMESTAMP, fsourcebillid BIGINT, fsourcebillno VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bdtaxr_plugin_upgrade (fid BIGINT PRIMARY KEY, ftable VARCHAR(100), fkey VARCHAR(100), ftype VARCHAR(100), fcreatetime TIMESTAMP, fsuccess VARCHAR(1), flog CLOB);
-- area formplugin.upgradeservice (pay-record, declaration-main and formula upgrades)
CREATE TABLE IF NOT EXISTS t_bdtaxr_pay_record (fid BIGINT PRIMARY KEY, fssbbid VARCHAR(36), fsbbentryid BIGINT, ftaxtype VARCHAR(50), forgid BIGINT, fskssqq TIMESTAMP, fskssqz TIMESTAMP, fsssq VARCHAR(100), fnsrtype VARCHAR(50), fbillstatus VARCHAR(10), ftaxauthority BIGINT, fhjsqid BIGINT, foperatetime TIMESTAMP, foperator BIGINT, fyjje DECIMAL(23,10), fpaystatus VARCHAR(10), fdeadline TIMESTAMP, fpayno VARCHAR(100), fsbbno VARCHAR(100), fpaydate TIMESTAMP, fentrydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bdtaxr_pay_detail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftaxitem VARCHAR(100), fyjjemx DECIMAL(23,10), fsjjemx DECIMAL(23,10), fsyqjjemx DECIMAL(23,10), fdelaypay DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_tctb_declare_his (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_tcvat_prepay_declare (fid BIGINT PRIMARY KEY, fprepayproject BIGINT);
CREATE TABLE IF NOT EXISTS t_tcvat_prepay_project_l (fpkid BIGINT, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_bdtaxr_template_dynrow (fid BIGINT PRIMARY KEY, ftemplate_id BIGINT, fdynrow_no VARCHAR(100), frule_id BIGINT, frule_name VARCHAR(200), fcreator BIGINT, fcreatetime TIMESTAMP, fmodifier BIGINT, fmodifytime TIMESTAMP, fenable VARCHAR(1), fgroup_no VARCHAR(100), fseq_no BIGINT, ftype VARCHAR(50), fpluginpath VARCHAR(255), fstart_row VARCHAR(10), fdisablefrontop VARCHAR(10), fmodeltype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_bdtaxr_formula (fid BIGINT PRIMARY KEY, fupdatetime TIMESTAMP, fcontent TEXT, ftitle VARCHAR(255), ftemplatenum VARCHAR(100), fisdelay VARCHAR(1), fformulakey VARCHAR(255), fformulaname VARCHAR(255), fname VARCHAR(255), fformulatype VARCHAR(10), frow VARCHAR(20), ftemplateid VARCHAR(36), ftaxtype VARCHAR(100), ftable VARCHAR(100), fcolumn VARCHAR(100), fcelltype VARCHAR(20), fdescribe VARCHAR(255), fformula TEXT);
-- OP (upgrade NsrxxRemarkUpgradeService checks the prepay project table)
CREATE TABLE IF NOT EXISTS t_tcvat_prepay_project (fid BIGINT PRIMARY KEY);
