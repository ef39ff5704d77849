package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

/**
 * Optional hooks around opening the declaration page and saving. By default both proceed, and
 * nothing runs after a successful save.
 */
public interface UnifiedDeclareReportEditAdapter {
    default boolean beforeOpenDeclarePage() {
        return true;
    }

    default boolean beforeSave() {
        return true;
    }

    default void doAfterSuccessSave() {

    }
}
