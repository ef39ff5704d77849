package kd.taxc.bdtaxr.common.util;

/** Same utility as {@link kd.taxc.bdtaxr.common.utils.job.JobUtils}, under the package some callers import. */
public class JobUtils extends kd.taxc.bdtaxr.common.utils.job.JobUtils {
}
