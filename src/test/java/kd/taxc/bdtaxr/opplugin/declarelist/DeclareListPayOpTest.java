/*
 * Loads a ready-made scenario file and runs it through Runner directly, without the Scenarios
 * helper. It then checks that paying succeeds for the first declaration and is refused for the
 * second.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Runner;

public class DeclareListPayOpTest {

    @SuppressWarnings("unchecked")
    @Test
    public void examplePaysTheAuditedDeclarationAndRefusesTheOther() throws Exception {
        // The path is relative to the working directory, and the file is read as UTF-8 because the
        // expected message is in Chinese.
        String text = new String(Files.readAllBytes(Paths.get("examples/declare-pay.json")), StandardCharsets.UTF_8);
        List<Map<String, Object>> steps = (List<Map<String, Object>>) Runner.run(JSON.parseObject(text)).get("steps");
        assertEquals(Boolean.TRUE, steps.get(0).get("success"));
        assertEquals(Boolean.FALSE, steps.get(1).get("success"));
        String message = String.valueOf(steps.get(1).get("message"));
        // The message is also the assertion text, so a failure shows it. Only a prefix is compared
        // because the org and period come first and more may follow.
        assertTrue(message, message.startsWith("已审核的申报表才能提交缴款: 华东公司 2026年11月01日 至 2026年11月30日"));
    }
}
