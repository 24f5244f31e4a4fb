/*
 * Builds a suggestion string from every <result> element in a document. Each result that has both
 * a focus tag and a name tag gives at most one phrase, built from its first focus and its first
 * name. Duplicate phrases are dropped, keeping the order in which they were first seen, and the
 * rest are joined with the separator.
 */
package com.iflytek.xiri.nlp;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a result with several foci into sayings that name one focus each.
 */
public class ConvertUtil {

    /**
     * One line per result whose focus has a saying and whose object names something, e.g.
     * "我想看X" for video and "打开X" for app (only when hasApp). Lines are joined with split ("" =
     * a line break). Returns "" when no result gives a line.
     */
    public static String getOtherTip(Document doc, String split, boolean hasApp) {
        List<String> tips = new ArrayList<String>();
        NodeList resultNodeList = doc.getElementsByTagName("result");
        for (int i = 0; i < resultNodeList.getLength(); i++) {
            Element resultelement = (Element) resultNodeList.item(i);
            // Results lacking either tag are skipped here, because item(0) on an empty list would
            // be null and getTextContent would then throw.
            if (resultelement.getElementsByTagName("focus").getLength() == 0
                    || resultelement.getElementsByTagName("name").getLength() == 0) {
                continue;
            }
            String focus = resultelement.getElementsByTagName("focus").item(0).getTextContent();
            String name = resultelement.getElementsByTagName("name").item(0).getTextContent();
            String tip = "";
            if ("video".equals(focus)) {
                tip = "我想看" + name;
            } else if ("music".equals(focus)) {
                tip = "我想听" + name;
            } else if ("app".equals(focus) && hasApp) {
                tip = "打开" + name;
            } else if ("tvchannel".equals(focus)) {
                tip = "切换到" + name;
            } else if ("epg".equals(focus)) {
                tip = name + "什么时候播";
            } else if ("website".equals(focus)) {
                tip = "打开网站" + name;
            }
            // An unknown focus, or app when hasApp is false, leaves tip empty and adds nothing.
            // The contains check keeps each phrase once, e.g. two video results named X give a
            // single 我想看X.
            if (!"".equals(name) && !"".equals(tip) && !tips.contains(tip)) {
                tips.add(tip);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tips.size(); i++) {
            if (i > 0) {
                // The separator goes only between phrases, so tips [A, B] with split "" give
                // "A\nB", and a single tip gives no separator at all.
                builder.append("".equals(split) ? "\n" : split);
            }
            builder.append(tips.get(i));
        }
        return builder.toString();
    }
}
