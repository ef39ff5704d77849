package kd.bos.service;

/** Host stand-in (Kingdee Cosmic platform): the server time (handed to a FilterBuilder). */
public class TimeService {
}
