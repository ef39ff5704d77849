package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Host stand-in (Kingdee Cosmic platform): the validators' results of an operation and the rows they refused. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private Set<Object> errorPkIds = new HashSet<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The results of the validators with this key. */
    public List<ValidateResult> getValidateErrors(String validatorKey) {
        List<ValidateResult> list = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            if (validatorKey.equals(r.getValidatorKey())) {
                list.add(r);
            }
        }
        return list;
    }

    public Set<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public void setErrorPkIds(Set<Object> errorPkIds) {
        this.errorPkIds = errorPkIds;
    }
}
