/*
 * Tests the invoice offset rule form "er_invoiceoffsetrule". Clicking userdefineruledisplay opens
 * a modal filter editor; the test fills its userdefinefilter grid with a FilterCondition and
 * clicks btnok. The rule form is then expected to hold a readable description in
 * userdefineruledisplay, an expression in js and the stored condition in userdefinerule. The rule
 * view is reopened in reset and shared by edit and value. The second test covers a comparison the
 * editor refuses and a relative date the rule form rejects.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class InvoiceOffsetRulePluginTest {
    /**
     * The rule form under test, opened fresh before each test.
     */
    FormView rule;

    @BeforeEach
    void reset() {
        Host.reset();
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("er_invoiceoffsetrule");
        rule = Host.open(p);
    }

    /**
     * Builds one filter row. The expected outputs show that logic joins a row to the next one: "0"
     * gives "&&"/"并且" and "1" gives "||"/"或者", and the last row's logic is not used.
     */
    static SimpleFilterRow row(String field, String compare, String logic, String... values) {
        SimpleFilterRow r = new SimpleFilterRow();
        r.setFieldName(field);
        r.setCompareType(compare);
        r.setLogic(logic);
        for (String v : values) r.getValue().add(new FilterValue(v));
        return r;
    }

    /** Opens the rule editor, enters the rows and confirms; returns the editor. */
    FormView edit(SimpleFilterRow... rows) {
        // The editor is taken as the most recently shown view, so this works however many editors
        // were opened before.
        rule.click("userdefineruledisplay");
        FormView editor = rule.getShownViews().get(rule.getShownViews().size() - 1);
        FilterCondition c = new FilterCondition();
        c.getFilterRow().addAll(List.of(rows));
        ((FilterGrid) editor.getControl("userdefinefilter")).SetValue(c);
        editor.click("btnok");
        return editor;
    }

    Object value(String key) {
        return rule.getModel().getValue(key);
    }

    @Test
    void ruleEditorReturnsDescriptionAndJs() {
        SimpleFilterRow company = row("costcompanyid.id", "in", "1", "100", "200");
        // The "in" row on a base-data field also carries its values as base-data ids, 100 and 200.
        company.getBaseDataIds().addAll(company.getValue());
        FormView editor = edit(row("invoicetype", "=", "0", "1"), company, row("totalamount", ">", "1", "5"));

        // The editor offers exactly these five fields as filter columns.
        assertEquals(ShowType.Modal, editor.getFormShowParameter().getOpenStyle().getShowType());
        List<String> columns = ((FilterGrid) editor.getControl("userdefinefilter")).getFilterColumns().stream()
                .map(m -> (String) m.get("fieldName")).collect(Collectors.toList());
        assertEquals(Set.of("invoicetype", "totalamount", "invoicedate", "invoicecurrencyid.id", "costcompanyid.id"),
                Set.copyOf(columns));
        assertTrue(editor.isClosed());
        // Traced from the rows: row 1 (logic "0") joins with "并且", row 2 (logic "1") with "或者".
        // Invoice type 1 is shown by its name, and the ids are listed as (100,200).
        assertEquals("发票类型 等于增值税专用发票 并且 费用承担公司 在其中 (100,200) 或者 价税合计 大于 5 ", value("userdefineruledisplay"));
        // Values are quoted as strings, ".id" is dropped from the field name, and "in" becomes an
        // indexOf test on an array of the values.
        assertEquals("invoicetype == '1' && ['100','200'].indexOf(costcompanyid) >= 0 ||totalamount > '5'", value("js"));
        String stored = (String) value("userdefinerule");

        rule.click("userdefineruledisplay");
        // Index 1 because the first editor in this test was shown at index 0. The reopened grid is
        // expected to load the three stored rows.
        FormView again = rule.getShownViews().get(1);
        assertEquals(3, ((FilterGrid) again.getControl("userdefinefilter")).getFilterGridState().getFilterCondition()
                .getFilterRow().size());
        assertTrue(stored.contains("costcompanyid.id"));

        // Confirming an empty condition clears all three fields to empty strings.
        edit();
        assertEquals(List.of("", "", ""), List.of(value("js"), value("userdefineruledisplay"), value("userdefinerule")));
    }

    @Test
    void unsupportedAndRelativeDateComparisons() {
        // "between" is refused with a confirm message, and the editor stays open.
        FormView editor = edit(row("totalamount", "between", "0", "1", "9"));
        assertEquals(List.of("未支持的比较符类型,请重新选择"), editor.getConfirms());
        assertFalse(editor.isClosed());

        // A relative date such as "last month" on invoicedate closes the editor, but the rule form
        // reports an error and keeps js and userdefinerule empty, even though the totalamount row
        // is valid.
        assertTrue(edit(row("totalamount", ">", "0", "5"), row("invoicedate", "last month", "0")).isClosed());
        assertTrue(rule.getErrors().get(0).startsWith("开票日期设置不能包括“本周、上周"));
        assertEquals(List.of("", ""), List.of(value("js"), value("userdefinerule")));
    }
}
