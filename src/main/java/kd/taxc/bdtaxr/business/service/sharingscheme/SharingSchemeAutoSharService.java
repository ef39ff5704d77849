/*
 * Declares a service that acts on one organization id to gather the condition values that decide
 * how its sharing schemes change. It can add the organization to a sharing scheme, remove it from
 * its former parent's schemes, and update the table that records former parent organizations. Each
 * action reports its outcome as an ApiResult. The string constants name the condition keys, the
 * former-parent record entity and the sharing-scheme entities searched.
 */
package kd.taxc.bdtaxr.business.service.sharingscheme;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface SharingSchemeAutoSharService {

  /**
   * 判断条件
   */

  public static final String getCurrentParent_key = "getCurrentParent";
  /**
   * Condition key names; they come in old/new pairs for the former and current parent's sharing
   * schemes, and get-style keys sit beside is/has/included checks.
   */
  public static final String isChangedParent_key = "isChangedParent";
  public static final String hasOldSharingScheme_key = "hasOldSharingScheme";
  public static final String hasNewSharingScheme_key = "hasNewSharingScheme";
  public static final String includedOldSharingScheme_key = "includedOldSharingScheme";
  public static final String includedNewSharingScheme_key = "includedNewSharingScheme";

  /**
   * 变更前父组织对应信息记录表标识
   */
  public static final String OLD_PARENT_RECORD = "bdtaxr_old_org_parent_rec";

  /**
   * 所有的共享方案标识
   */
  public static final String[] SHARING_SCHEME_ENTITY = {
      "tcvat_sbx_shareplan", "tccit_sbx_shareplan", "tcsd_edit_sharingplan", "tcvvt_sharingplan",
      "totf_edit_sharingplan"
  };

  /**
   * 获取需要的参数
   *
   * @param orgId
   * @return
   */
  public Map<String, Object> getJudgeConditions(Long orgId);

  /**
   * 将该组织添加到指定共享方案中，
   *
   * @param orgId
   * @return
   */
  public ApiResult addToSharingScheme(Long orgId);

  /**
   * 将该组织从父组织的共享方案中移除
   *
   * @param orgId
   * @return
   */
  public ApiResult removeFromOldSharingScheme(Long orgId);

  /**
   * 更新父组织表中的信息
   * @param orgId
   * @return
   */
  public ApiResult updateParentRecord(Long orgId);
}
