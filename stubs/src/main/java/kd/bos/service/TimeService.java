package kd.bos.service;

import java.util.Date;

/** Host stand-in (Kingdee Cosmic platform): the server time. */
public class TimeService {
    public Date now() {
        return new Date();
    }
}
