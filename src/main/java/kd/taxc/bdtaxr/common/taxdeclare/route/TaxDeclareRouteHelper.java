/*
 * Decides which declare page an app shows. The app counts as version three only when its update
 * configuration row exists and isupdated is true; getCurrentShowMeta then picks the matching page
 * from TaxDeclareMetaRouteEnum.
 */
package kd.taxc.bdtaxr.common.taxdeclare.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizDao;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;

/** 申报界面的 2.0/3.0 路由：应用已升级多维申报模型（tpo_sbmodel_update_conf.isupdated）时走 3.0 */
public class TaxDeclareRouteHelper {

    public static String getDeclareRouteOfApp(String appId) {
        DynamicObject config = MultiDeclareBizDao.queryDeclareUpdateConfigByAppId(appId);
        // A missing configuration row falls back to the literal "2.0" just like isupdated false
        // does.
        return config != null && config.getBoolean("isupdated") ? DeclareConstant.MODEL_VERSION_THREE : "2.0";
    }

    /** 路由（名称为 应用_申报）当前的申报界面：应用走 3.0 时为 3.0 界面，否则为 2.0 界面 */
    public static String getCurrentShowMeta(String routeName) {
        // valueOf throws IllegalArgumentException for a name that is not a constant, so unknown
        // routes fail before the app id is cut out.
        TaxDeclareMetaRouteEnum route = TaxDeclareMetaRouteEnum.valueOf(routeName);
        // The app id is the text before the first underscore; tcnfep_dkdj is checked as tcnfep.
        return DeclareConstant.MODEL_VERSION_THREE.equals(getDeclareRouteOfApp(routeName.substring(0, routeName.indexOf('_'))))
                ? route.getThreeMetaEntity() : route.getDeclarePage();
    }
}
