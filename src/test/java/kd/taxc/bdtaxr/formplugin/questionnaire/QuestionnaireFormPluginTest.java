/*
 * Tests the questionnaire set form. These cover the checks on a question's type, maximum score and
 * options, the date range check and save, the option dialog that writes options back to questions,
 * and creating a questionnaire with no parent view. DATA is reused by
 * QuestionnairePreviewEditPluginTest.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class QuestionnaireFormPluginTest {
    /**
     * Question 11 is a choice with maximum 10 and options A (5) and B (10). Question 12 scores by
     * input up to 20, and question 13 is a choice with maximum 0 and no options. The fragment has
     * no outer braces, so callers wrap it.
     */
    static final String DATA = "'data':{'bdtaxr_questionnaire_set':[{'id':1,'name':'Q','number':'Q','startdate':'2024-01-01','enddate':'2024-12-31','setentry':["
            + "{'id':11,'setentry_problemtype':'choice','setentry_problemdesc':'Pick','setentry_optionset':'A(5)','setentry_standardscore':10,'subentry':[{'id':111,'seq':1,'subentry_option':'A','subentry_standardscore':5},{'id':112,'seq':2,'subentry_option':'B','subentry_standardscore':10}]},"
            + "{'id':12,'setentry_problemtype':'inputscore','setentry_problemdesc':'Score','setentry_standardscore':20,'subentry':[]},"
            + "{'id':13,'setentry_problemtype':'choice','setentry_problemdesc':'Veto','setentry_standardscore':0,'subentry':[]}]}]}";

    /** Question types, score and date checks on the questionnaire, saved. */
    @Test
    public void checksQuestionsScoresAndDates() {
        // Row 1 becomes a veto question. Row 0's maximum is lowered to 6, below option B's 10. The
        // end date 2023-06-01 is set before the start date 2024-01-01, and then the name is
        // changed and the questionnaire saved.
        Map<String, Object> out = Scenarios.run("{" + DATA + ",'steps':[{'form':'bdtaxr_questionnaire_set','pk':1,'events':["
                + "{'setValue':'setentry_problemtype','value':'oneticketveto','row':1},{'setValue':'setentry_standardscore','value':6,'row':0},"
                + "{'setValue':'enddate','value':'2023-06-01'},{'setValue':'name','value':'Q2'},{'operation':'save'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("选择题最大分值不能小于已设置选项中的最大分值。", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("失效日期不能早于生效日期，请重新选择。", JSONPath.eval(s, "$.messages[1].text"));
        Object saved = JSONPath.eval(out, "$.store.bdtaxr_questionnaire_set[0]");
        // The lowered maximum is refused, so the saved value stays 10.
        assertEquals(10, JSONPath.eval(saved, "$.setentry[0].setentry_standardscore"));
        assertEquals("是（问卷得0分），否（不参与计分）", JSONPath.eval(saved, "$.setentry[1].setentry_optionset"));
        // The number follows the changed name.
        assertEquals("Q2", JSONPath.eval(saved, "$.number"));
    }

    /** Options set in the dialog are checked against the maximum score and written to the question(s). */
    @Test
    public void optionDialogWritesOptionsToParent() {
        // In the option dialog for row 0, B's score is first set to 12, above the maximum of 10,
        // and refused. It is then set to 7, confirmed, and the dialog is closed.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + DATA + ",'steps':[{'form':'bdtaxr_questionnaire_set','pk':1,'events':["
                + "{'select':[0],'entry':'setentry'},{'click':'setentry_optionset'},{'inForm':'bdtaxr_optionitemset','events':["
                + "{'setValue':'setentry_standardscore','value':12,'row':1},{'click':'btnok'},"
                + "{'setValue':'setentry_standardscore','value':7,'row':1},{'click':'btnok'},{'operation':'confirm'}]}]}]}"), 0);
        assertEquals("存在超出标准分值（10分）的选项，请重新录入。", JSONPath.eval(s, "$.forms[0].view.messages[0].text"));
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.forms[0].view.closed"));
        // Options are written as name(score) joined by full-width semicolons.
        assertEquals("A(5)；B(7)；", JSONPath.eval(s, "$.values.setentry[0].setentry_optionset").toString());
        // Row 2, the other choice question, receives the same options and a maximum of 10, while
        // input-score row 1 is left untouched.
        assertEquals("A(5)；B(7)；", JSONPath.eval(s, "$.values.setentry[2].setentry_optionset").toString());
        assertEquals(10, JSONPath.eval(s, "$.values.setentry[2].setentry_standardscore"));
        assertEquals(null, JSONPath.eval(s, "$.values.setentry[1].setentry_optionset"));
    }

    /** A new questionnaire opened on its own (no parent view) is created. */
    @Test
    public void createsNewQuestionnaireWithoutParent() {
        // No pk and no parent view: the form must open as new without error.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + DATA + ",'steps':[{'form':'bdtaxr_questionnaire_set','events':[{'setValue':'name','value':'N'}]}]}"), 0);
        assertEquals(null, s.get("error"));
        assertEquals("N", JSONPath.eval(s, "$.values.name"));
    }
}
