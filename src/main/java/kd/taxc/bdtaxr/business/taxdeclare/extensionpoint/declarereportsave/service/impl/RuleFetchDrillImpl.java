/*
 * Forwards saves of rule-fetch adjustment data and deletions of rule-fetch data to one shared
 * RuleFetchServiceImpl, and returns BaseResult.ok() whenever the call returns without throwing.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.Map;

import kd.taxc.bdtaxr.business.rulefetch.RuleFetchService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

@Deprecated
public class RuleFetchDrillImpl implements RuleFetchConstant {
	/**
	 * Static, so every instance of this class uses the same service object.
	 */
	private static RuleFetchService ruleFetchService = new RuleFetchServiceImpl();

	public BaseResult saveRuleFetchAdjustData(Map<String, String> data) {
		// The second argument is always passed as null here.
		ruleFetchService.saveRuleFetchAdjustData(data,null);
		return BaseResult.ok();
	}

	public BaseResult delRuleFetchData(Long ruleFetchMainId) {
		ruleFetchService.delRuleFetchData(ruleFetchMainId);
		return BaseResult.ok();
	}

	
}
