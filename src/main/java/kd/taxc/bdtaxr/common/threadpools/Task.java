/*
 * Describes work split into batches that ThreadPoolsService runs one batch per pooled thread.
 */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/** 可分批并行的任务：getValue 给出各批数据，executor 处理一批并返回结果 */
public abstract class Task {

    public abstract List<?> getValue();

    public abstract Object executor(Object value);
}
