// Stand-in for the host platform (not product code): resource texts. There is one language, so the
// text given is the text shown; given arguments fill its {0} and %s / %1$s placeholders.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.contains("%") ? String.format(result, args) : result;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
