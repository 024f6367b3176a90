/*
 * Finds the variable references {{#node_id.key.sub#}} in a template. Each becomes a selector named
 * by the reference as written between the braces, e.g. "#start.name#" -> [start, name].
 */
package kd.ai.nova.dflow.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableTemplateParser {

    public static final Pattern REFERENCE = Pattern.compile("\\{\\{(#([a-zA-Z0-9_]{1,50}(?:\\.[a-zA-Z_0-9]{1,50}){1,10})#)}}");

    private final String template;

    public VariableTemplateParser(String template) {
        this.template = template;
    }

    public List<VariableSelector> extractVariableSelectors() {
        List<VariableSelector> selectors = new ArrayList<>();
        if (template == null) {
            return selectors;
        }
        Matcher matcher = REFERENCE.matcher(template);
        while (matcher.find()) {
            selectors.add(new VariableSelector(matcher.group(1), Arrays.asList(matcher.group(2).split("\\."))));
        }
        return selectors;
    }
}
