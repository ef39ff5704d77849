/*
 * Exercises questionnaire preview and answering through Scenarios on
 * QuestionnaireFormPluginTest.DATA, checking blank-answer refusal, scoring, saved answers, reset,
 * veto questions and scoring several records at once. ANSWER opens the answer form for
 * questionnaire 1 on record 77 of tpo_x; tests append events and closing brackets, and often
 * reopen the form in a second step to read what was saved. Control keys end in an entry id: 11, 12
 * and 13 on a first open, and the saved rows' ids (such as 1000001) once answers exist. Choice
 * values read "score@@@option", so "10@@@112" picks option 112 worth 10.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class QuestionnairePreviewEditPluginTest {
    /**
     * Record 77 is the only scored record; billStatus "A" is passed as the record's status.
     */
    static final String ANSWER = "{'form':'bdtaxr_quesnairepreview','params':{'questionnaireid':'1','metadataname':'tpo_x','metadataids':['77'],'billStatus':'A'},'events':[";

    /** Preview of the selected questionnaire from the list builds its question pages, save/reset hidden. */
    @Test
    public void previewBuildsPages() {
        // The first preview has no selection and only warns; the second previews row 1.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + QuestionnaireFormPluginTest.DATA
                + ",'steps':[{'form':'bdtaxr_questionnaire_set','plugins':['kd.taxc.bdtaxr.formplugin.questionnaire.QuestionnaireListPlugin'],"
                + "'events':[{'operation':'preview'},{'select':[1]},{'operation':'preview'}]}]}"), 0);
        assertEquals("请先选择一条数据。", JSONPath.eval(s, "$.messages[0].text"));
        Object v = JSONPath.eval(s, "$.forms[0].view");
        assertEquals("Q", JSONPath.eval(s, "$.forms[0].caption"));
        // Preview hides save and shows question controls such as 11_1 and 13_3.
        assertEquals(Boolean.FALSE, JSONPath.eval(v, "$.visible.save"));
        assertEquals(Boolean.TRUE, JSONPath.eval(v, "$.visible.11_1"));
        assertEquals(Boolean.TRUE, JSONPath.eval(v, "$.visible.13_3"));
    }

    /** Answers are checked for blanks (a refused save scores nothing), scored, saved and reloaded; reset deletes them. */
    @Test
    @SuppressWarnings("unchecked")
    public void answerScoreAndReset() {
        // The first returnscore has questions 12 and 13 blank and is refused; after 15 and 0 are
        // filled in, the second scores 10 + 15 + 0 = 25. The second run reopens the form, resets
        // and confirms with "Retry".
        Map<String, Object> out = Scenarios.run("{" + QuestionnaireFormPluginTest.DATA + ",'steps':[" + ANSWER
                + "{'setValue':'choice_11','value':'10@@@112'},{'operation':'returnscore'},{'setValue':'inputscore_12','value':15},"
                + "{'setValue':'choice_13','value':'0@@@0'},{'operation':'returnscore'}]}," + ANSWER + "{'operation':'reset'},{'confirm':'close','result':'Retry'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("存在未填写的答案，请返回填写", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals(25, JSONPath.eval(s, "$.returnData.totalScore"));
        Map<String, Object> again = Scenarios.step(out, 1);
        // Reopened, the form shows the saved answers under the saved rows' keys.
        assertEquals(15, JSONPath.eval(again, "$.values.inputscore_1000004"));
        assertEquals("10@@@1000003", JSONPath.eval(again, "$.values.choice_1000001"));
        // After reset the total reads -1.
        assertEquals(-1, JSONPath.eval(again, "$.returnData.totalScore"));
        List<Map<String, Object>> answers = (List<Map<String, Object>>) JSONPath.eval(out, "$.store.bdtaxr_questionanswer");
        // Three answer rows exist, and the first now carries the deleted flag.
        assertEquals(3, answers.size());
        assertEquals(Boolean.TRUE, answers.get(0).get("deleted"));
    }

    /** A veto answered yes scores 0; changed to no on the same page after a score, the score is not zeroed (25). */
    @Test
    public void vetoScoresZero() {
        // Question 13 becomes a one-ticket veto; the first run answers it "yes" on top of 10 and
        // 15.
        Map<String, Object> out = Scenarios.run("{" + QuestionnaireFormPluginTest.DATA.replace("'choice','setentry_problemdesc':'Veto'",
                "'oneticketveto','setentry_problemdesc':'Veto'") + ",'steps':[" + ANSWER + "{'setValue':'choice_11','value':'10@@@112'},"
                + "{'setValue':'inputscore_12','value':15},{'setValue':'oneticketveto_13','value':'yes'},{'operation':'returnscore'}]}," + ANSWER
                + "{'operation':'returnscore'},{'setValue':'oneticketveto_1000005','value':'no'},{'operation':'returnscore'}]}]}");
        assertEquals(0, JSONPath.eval(Scenarios.step(out, 0), "$.returnData.totalScore"));
        // The reopened score of 10 + 15 with the veto now "no" gives 25.
        assertEquals(25, JSONPath.eval(Scenarios.step(out, 1), "$.returnData.totalScore"));
    }

    /** Of two options with the same score, the second one picked is stored and selected again on reopening. */
    @Test
    public void keepsPickedOptionOfEqualScore() {
        // Option B's score drops from 10 to 5, tying it with option 112, which is picked at 5.
        Map<String, Object> out = Scenarios.run("{" + QuestionnaireFormPluginTest.DATA.replace("'B','subentry_standardscore':10", "'B','subentry_standardscore':5")
                + ",'steps':[" + ANSWER + "{'setValue':'choice_11','value':'5@@@112'},{'setValue':'inputscore_12','value':15},"
                + "{'setValue':'choice_13','value':'0@@@0'},{'operation':'returnscore'}]}," + ANSWER + "]}]}");
        // The stored answer is B, not option 112.
        assertEquals("B", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_questionanswer[0].setentry_answer")));
        assertEquals("5@@@1000003", JSONPath.eval(Scenarios.step(out, 1), "$.values.choice_1000001"));
    }

    /** Two records scored at once, one already answered: its rows (shown on the form) are updated in place, not copied again. */
    @Test
    @SuppressWarnings("unchecked")
    public void multiUpdatesAnsweredRecord() {
        // The first run answers record 77; the second opens 77 and 78 together and gives 5, 7 and
        // 0.
        Map<String, Object> out = Scenarios.run("{" + QuestionnaireFormPluginTest.DATA + ",'steps':[" + ANSWER
                + "{'setValue':'choice_11','value':'10@@@112'},{'setValue':'inputscore_12','value':15},{'setValue':'choice_13','value':'0@@@0'},"
                + "{'operation':'returnscore'}]}," + ANSWER.replace("['77']", "['77','78']") + "{'setValue':'choice_1000001','value':'5@@@1000002'},"
                + "{'setValue':'inputscore_1000004','value':7},{'setValue':'choice_1000005','value':'0@@@0'},{'operation':'returnscore'}]}]}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) JSONPath.eval(out, "$.store.bdtaxr_questionanswer[setentry_metadataid='77']");
        assertEquals(3, rows.size());
        // 77's existing rows now hold 5 and 7, the second run's scores.
        assertEquals(5, rows.get(0).get("setentry_finalscore"));
        assertEquals(7, rows.get(1).get("setentry_finalscore"));
        // 78's fresh copy is not matched by 77's row ids: (12 + 0) / 2
        assertEquals(6, JSONPath.eval(Scenarios.step(out, 1), "$.returnData.totalScore"));
    }
}
