package kd.bos.schedule.api;

/** Host stand-in (Kingdee Cosmic platform): kinds of jobs (this host runs realtime jobs at once). */
public enum JobType {
    REALTIME
}
