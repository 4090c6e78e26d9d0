/*
 * Gives Html.fromHtml handling for list tags: each opening <li> starts a new tab-indented bullet
 * line, and each closing </ul> adds a line break after the list.
 */
package com.ralvero.robotmon.utils

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

class ListTagHandler : Html.TagHandler {
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // handle <ul>
        if (tag == "ul" && !opening) {
            output.append("\n")
        }
        // handle <li>
        if (tag == "li" && opening) {
            output.append("\n\t•")
        }
    }
}
