/*
 * Looks up a single user's name from bos_user by id.
 */
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 用户（bos_user）名称 */
public class UserDataServiceHelper {
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        // An unknown id is a failure whose message contains the id, not a success with null.
        return user == null ? TaxResult.fail("user " + userId + " not found") : TaxResult.success(user.getString("name"));
    }
}
