/*
 * Previews a formula. It takes the formula from the caller's formula parameter and collects the
 * parameter names the formula references. Each name must have a value in the key/value rows of
 * entryentity. All those rows are then passed to CalFormulaContext.previewFormula, and the code
 * editor shows a success or failure line followed by the run logs.
 */
package kd.taxc.bdtaxr.formplugin.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class FormulaViewPlugin extends AbstractFormPlugin {

	private static final String BTNOK = "btnok";
	/**
	 * Matches a quoted token such as '#rate': group 1 is the whole token including quotes, and
	 * group 2 is the bare name "rate".
	 */
	private static final String paramExp = "('#(\\w+)')";
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK, });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		if(formula !=null) {
			this.getModel().setValue("formula_tag", formula);
		}
	}

	@Override
	public void click(EventObject evt) {
		// The cast to Button holds because btnok is the only click source registered.
		Button source = (Button) evt.getSource();
		if(Objects.equals(BTNOK, source.getKey())){
			String formula = (String)this.getModel().getValue("formula_tag");
			if(StringUtil.isEmpty(formula)){
				this.getView().showErrorNotification(ResManager.loadKDString("\u516c\u5f0f\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u516c\u5f0f\u3002", "FormulaViewPlugin_0", "taxc-bdtaxr"));
				return;
			}
			// An empty formula is stopped before this point by the error notification above.
			Pattern pattern = Pattern.compile(paramExp);
			Matcher matcher = pattern.matcher(formula);
			List<String> parseParams = new ArrayList<>(4);
			while (matcher.find()) {
				parseParams.add(matcher.group(2));
			}
			// Only rows whose key and value are both non-empty are used. Keys are trimmed but
			// values are not, and for duplicate keys the first wins: rows " rate "→"0.1" and
			// "rate"→"0.2" give rate→0.1.
			Map<String,String> paramMap = this.getModel().getEntryEntity("entryentity").stream()
					.filter(v->StringUtil.isNotEmpty(v.getString("keyfield")) && StringUtil.isNotEmpty(v.getString("valuefield")))
					.collect(Collectors.toMap(a->a.getString("keyfield").trim(), b -> b.getString("valuefield"), (a, b) -> a));
			// The loop stops at the first referenced name without a value and reports that name; a
			// name repeated in the formula is simply checked again.
			for (String parseParam : parseParams) {
				String paramValue = paramMap.get(parseParam);
				if(StringUtil.isEmpty(paramValue)){
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u53c2\u6570%s\u672a\u8bbe\u7f6e", "FormulaViewPlugin_1", "taxc-bdtaxr"), parseParam));
					return;
				}
			}
			CalFormulaContext formulaContext = new CalFormulaContext();
			// Every entered pair is passed to the context, including pairs the formula does not
			// reference.
			paramMap.forEach((a,b)->{
				formulaContext.getParam().put(a,b);
			});
			Map<String, Object> resultMap = formulaContext.previewFormula(formula);
			List<String> logList = new ArrayList<>(32);
			Boolean success = (Boolean) resultMap.get("success");
			// Only an explicit FALSE counts as failure; any other value takes the success branch.
			if(Boolean.FALSE.equals(success)){
				logList.add(ResManager.loadKDString("\u8fd0\u884c\u5931\u8d25\u3002", "FormulaViewPlugin_2", "taxc-bdtaxr"));
			}else{
				String data = (String) resultMap.get("data");
				// A blank result is replaced by a localized placeholder, so the message never ends
				// with an empty value.
				if(StringUtil.isBlank(data)){
					data = ResManager.loadKDString("\u7a7a\u4e32", "FormulaViewPlugin_3", "taxc-bdtaxr");
				}
				logList.add(String.format(ResManager.loadKDString("\u8fd0\u884c\u6210\u529f\u3002\u5f97\u5230\u7ed3\u679c: %s", "FormulaViewPlugin_4", "taxc-bdtaxr"), data));
			}
			logList.add(ResManager.loadKDString("\u8fd0\u884c\u65e5\u5fd7\u5982\u4e0b\uff1a", "FormulaViewPlugin_5", "taxc-bdtaxr"));
			// The engine's log lines follow the header line, and the whole list is joined with
			// newlines into the code editor.
			List<String> logs = (List<String>)resultMap.get("logs");
			logList.addAll(logs);
			CodeEdit codeSQLshow = (CodeEdit) this.getView().getControl("codeeditap");
			String text = logList.stream().collect(Collectors.joining("\n"));
			codeSQLshow.setText(text);
			this.getView().updateView();
		}
	}
}
