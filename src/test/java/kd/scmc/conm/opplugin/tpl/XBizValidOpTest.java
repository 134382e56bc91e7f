/*
 * Runs XBizValidOp for the purchase and then the sales change-bill entity and checks what bizvalid
 * does to the source contract named by sourcebillentity and sourcebillid: its changestatus, its
 * row numbers and its attachments.
 */
package kd.scmc.conm.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.conm.JobTest;

class XBizValidOpTest extends JobTest {

    @Test
    void bizvalidSyncsSourceStatusCopiesAttachmentsAndNumbersAddedRows() {
        for (String pur : new String[] {"pur", "sal"}) {
            String x = "conm_x" + pur + "contract";
            String src = "conm_" + pur + "contract";
            // Change bill 1 adds a row (changetype A) to source 100, whose changestatus is B;
            // change bill 2 only has a changetype B row and its source 200 has changestatus A.
            JsonNode out = run("{" + bind(x, "bizvalid", XBizValidOp.class.getName()) + ",data:{" + src
                    + ":[{id:100,changestatus:'B',billentry:[{id:101,lineno:1},{id:102,lineno:3},{id:103}]},"
                    + "{id:200,changestatus:'A',billentry:[{id:201}]}]," + x + ":[{id:1,sourcebillentity:'" + src
                    + "',sourcebillid:100,billentry:[{id:11,billentrychangetype:'A'}]},{id:2,sourcebillentity:'"
                    + src + "',sourcebillid:200,billentry:[{id:21,billentrychangetype:'B'}]}]},"
                    + "attachments:[{formId:'" + x + "',pk:1,key:'attachmentpanel'},{formId:'" + x
                    + "',pk:1,key:'signattachment'}],run:{entity:'" + x
                    + "',operation:'bizvalid',ids:[1,2]}}");
            JsonNode changed = bill(out, src, 100);
            assertEquals("C", changed.path("changestatus").asText());
            // Source row 103 had no lineno and gets one past the highest, 3 + 1 = 4, while row 102
            // keeps its 3.
            assertEquals(4, changed.path("billentry").path(2).path("lineno").asLong());
            assertEquals(3, changed.path("billentry").path(1).path("lineno").asLong());
            // Bill 200 is left alone: changestatus stays A and its row has no lineno, which asLong
            // reads as 0.
            assertEquals("A", bill(out, src, 200).path("changestatus").asText());
            assertEquals(0, bill(out, src, 200).path("billentry").path(0).path("lineno").asLong());
            List<String> copies = new ArrayList<>();
            out.path("attachments").forEach(a -> copies.add(a.path("formId").asText() + "," + a.path("pk").asText()
                    + "," + a.path("key").asText()));
            // Only change bill 1 has attachments, and both are copied to source 100, the
            // signattachment copy listed first.
            assertEquals(List.of(x + ",1,attachmentpanel", x + ",1,signattachment", src + ",100,signattachment",
                    src + ",100,attachmentpanel"), copies);
        }
    }
}
