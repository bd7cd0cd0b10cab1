// Stand-in of the host platform API: show type, target key and style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }

    public String getTargetKey() { return targetKey; }

    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }

    public StyleCss getInlineStyleCss() { return inlineStyleCss; }

    public void setInlineStyleCss(StyleCss css) { this.inlineStyleCss = css; }
}
