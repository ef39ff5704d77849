package kd.bos.servicehelper.user;

/** Host stand-in (Kingdee Cosmic platform): the user service given to filter builders (the session user). */
public class UserService {
    public long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
