/* Stand-in for Confluence: the component "editRenderer", storage format to the editor's HTML. */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public class EditRenderer implements Renderer {
    public String render(String storage, ConversionContext context) {
        try {
            return StorageFormat.toEditor(storage, context);
        } catch (XhtmlException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
