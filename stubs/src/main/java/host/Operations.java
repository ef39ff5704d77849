package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): runs an operation on an entity's rows: the op plug-ins and validators
 * registered as op.&lt;entity&gt;.&lt;opKey&gt; in their lifecycle order around the standard work of the operation.
 */
public final class Operations {
    /** Header line of the message when validators refused rows. */
    static final String VALIDATION_FAILED = "数据校验发现错误。";
    private static final Map<String, String[]> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", new String[] {"A", "B"});
        STATUS.put("unsubmit", new String[] {"B", "A"});
        STATUS.put("audit", new String[] {"B", "C"});
        STATUS.put("unaudit", new String[] {"C", "A"});
    }

    private Operations() {
    }

    /** Runs an operation on the stored rows with these pks; null pluginClasses = the registered ones. */
    public static OperationResult run(String entity, String opKey, List<Object> pks, Map<String, String> option,
            List<String> pluginClasses) {
        OperateOption opt = OperateOption.create();
        if (option != null) {
            option.forEach(opt::setVariableValue);
        }
        Object[] ids = pks.stream().map(p -> p instanceof Number ? (Object) ((Number) p).longValue() : p).toArray();
        return execute(entity, opKey, BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)),
                opt, pluginClasses);
    }

    /** The result for the runner: success, message, validation errors as texts, successful pks. */
    public static Map<String, Object> toMap(OperationResult r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", r.isSuccess());
        m.put("message", r.getMessage());
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        m.put("errors", errors);
        m.put("successPkIds", r.getSuccessPkIds());
        return m;
    }

    /** Runs an operation on the given rows (OperationServiceHelper); null pluginClasses = the registered ones. */
    public static OperationResult execute(String entity, String opKey, DynamicObject[] rows, OperateOption option,
            List<String> pluginClasses) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        result.setBillCount(rows.length);
        for (DynamicObject row : rows) {
            result.getBillNos().put(row.getPkValue(), row.containsProperty("billno") ? row.getString("billno") : null);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        boolean doNothing = "donothing".equals(Store.OP_TYPES.get(entity + "." + opKey));
        if (STATUS.containsKey(opKey) && !doNothing) {
            validators.add(new StatusValidator(STATUS.get(opKey)[0]));
        }
        for (String name : pluginClasses != null ? pluginClasses : Registry.classes("op." + entity + "." + opKey)) {
            Object o = Registry.newInstance(name);
            if (o instanceof AbstractValidator) {
                validators.add((AbstractValidator) o);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) o;
                plugin.setContext(type, option, result);
                plugins.add(plugin);
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            DynamicObject[] data = validate(entity, opKey, rows, validators, result);
            if (data.length == 0 && rows.length > 0) {
                result.setSuccess(false);
                return result;
            }
            data = transaction(entity, opKey, data, doNothing, plugins, result);
            if (!result.isSuccess()) {
                return result;
            }
            for (DynamicObject row : data) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        if (result.getSuccessPkIds().isEmpty() && !result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * The operation's transaction: beginOperationTransaction, the standard work, endOperationTransaction. When a
     * plug-in throws or fails the result, the store and the SQL database go back to what they held before it.
     */
    private static DynamicObject[] transaction(String entity, String opKey, DynamicObject[] rows, boolean doNothing,
            List<AbstractOperationServicePlugIn> plugins, OperationResult result) {
        boolean done = false;
        try (TXHandle tx = TX.requiresNew(opKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, rows);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                    if (!result.isSuccess()) {
                        return rows;
                    }
                }
                DynamicObject[] data = begin.getDataEntities();
                if (!begin.isCancelFormService() && !doNothing) {
                    standardWork(entity, opKey, data);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(end);
                }
                done = result.isSuccess();
                return data;
            } finally {
                if (!done) {
                    tx.markRollback();
                }
            }
        }
    }

    /** Runs the validators on the rows still without errors; gives the rows that passed them all. */
    private static DynamicObject[] validate(String entity, String opKey, DynamicObject[] rows,
            List<AbstractValidator> validators, OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(rows));
        for (AbstractValidator v : validators) {
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
        }
        StringBuilder message = new StringBuilder(VALIDATION_FAILED);
        for (AbstractValidator v : validators) {
            if (valid.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] ext = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(valid.get(i), Arrays.asList(rows).indexOf(valid.get(i)));
            }
            v.setDataEntities(ext);
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (vr.getAllErrorInfo().isEmpty()) {
                continue;
            }
            result.getValidateResult().getValidateErrors().add(vr);
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                result.getValidateResult().getErrorPkIds().add(info.getPkValue());
                valid.removeIf(row -> String.valueOf(row.getPkValue()).equals(String.valueOf(info.getPkValue())));
                message.append(System.getProperty("line.separator")).append(info.getMessage());
            }
        }
        if (!result.getValidateResult().getValidateErrors().isEmpty()) {
            result.setMessage(message.toString());
        }
        return valid.toArray(new DynamicObject[0]);
    }

    /** The standard work: save, delete, and the bill status moves of submit/unsubmit/audit/unaudit. */
    private static void standardWork(String entity, String opKey, DynamicObject[] data) {
        if (data.length == 0) {
            return;
        }
        if ("save".equals(opKey)) {
            SaveServiceHelper.save(data);
        } else if ("delete".equals(opKey)) {
            Object[] pks = Arrays.stream(data).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", pks)});
        } else if (STATUS.containsKey(opKey) && data[0].containsProperty("billstatus")) {
            boolean audit = "audit".equals(opKey);
            for (DynamicObject row : data) {
                row.set("billstatus", STATUS.get(opKey)[1]);
                if (row.containsProperty("auditor") && (audit || "unaudit".equals(opKey))) {
                    row.set("auditor", audit ? RequestContext.get().getCurrUserId() : null);
                }
                if (row.containsProperty("auditdate") && (audit || "unaudit".equals(opKey))) {
                    row.set("auditdate", audit ? new Date() : null);
                }
            }
            SaveServiceHelper.save(data);
        }
    }

    /** The platform's own check of submit/unsubmit/audit/unaudit: the bill must be in the status the move starts from. */
    private static final class StatusValidator extends AbstractValidator {
        private final String from;

        StatusValidator(String from) {
            this.from = from;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                DynamicObject row = e.getDataEntity();
                String status = row.containsProperty("billstatus") ? row.getString("billstatus") : null;
                if (status != null && !status.isEmpty() && !from.equals(status)) {
                    addErrorMessage(e, (e.getBillNo() != null ? e.getBillNo() : String.valueOf(e.getBillPkId()))
                            + ": the bill status " + status + " does not allow " + getOperateKey() + ".");
                }
            }
        }
    }
}
