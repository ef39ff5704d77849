package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

/** Host stand-in (Kingdee Cosmic platform): an open form as its plug-ins see it. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer duration);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void showFieldTip(FieldTip tip);

    void showLoading(LocaleString msg);

    void showLoading(LocaleString msg, int delay);

    void hideLoading();

    void hideLoading(boolean all);

    void showUpload(UploadOption option, String callbackKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void refresh();

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void sendFormAction(IFormView view);

    void openUrl(String url);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int delay);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
