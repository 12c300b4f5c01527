/*
 * Stand-in for Confluence: the plug-in's xwork actions, served at /<namespace>/<name>.action through
 * webwork 2.1.7's dispatcher and xwork 1.0.3. The <xwork> modules' packages are read as one xwork.xml that
 * also includes xwork-default.xml and the host's base package "default" (standin/confluence-xwork.xml).
 */
package standin;

import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.webwork.dispatcher.ServletDispatcher;
import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.config.ConfigurationManager;
import com.opensymphony.xwork.config.providers.XmlConfigurationProvider;

import org.dom4j.Element;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Actions extends ServletDispatcher {
    private static final String PLUGIN_XWORK = "atlassian-plugin-xwork.xml";
    private final StringBuilder packages = new StringBuilder();

    /** Adds the packages of an <xwork> module. */
    void addPackages(Element xwork) {
        for (Object child : xwork.elements("package")) packages.append(((Element) child).asXML()).append('\n');
    }

    /** Reads the actions into xwork's configuration; actions are built by the container, which autowires them. */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String xml = "<!DOCTYPE xwork PUBLIC \"-//OpenSymphony Group//XWork 1.0//EN\" \"http://www.opensymphony.com/xwork/xwork-1.0.dtd\">\n"
                + "<xwork>\n<include file=\"xwork-default.xml\"/>\n<include file=\"standin/confluence-xwork.xml\"/>\n" + packages + "</xwork>\n";
        ObjectFactory.setObjectFactory(new ObjectFactory() {
            @Override
            public Object buildBean(Class clazz) {
                return ContainerManager.getInstance().getContainerContext().createComponent(clazz);
            }
        });
        ConfigurationManager.clearConfigurationProviders();
        ConfigurationManager.addConfigurationProvider(new XmlConfigurationProvider(PLUGIN_XWORK) {
            @Override
            protected InputStream getInputStream(String fileName) {
                return PLUGIN_XWORK.equals(fileName) ? new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))
                        : super.getInputStream(fileName);
            }
        });
        ConfigurationManager.getConfiguration().reload();
    }

    /** Runs the action of the path as webwork does, when there is one: false when no action has that name. */
    boolean service(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        int slash = path.lastIndexOf('/');
        String namespace = path.substring(0, slash);
        String name = path.substring(slash + 1, path.length() - ".action".length());
        if (ConfigurationManager.getConfiguration().getRuntimeConfiguration().getActionConfig(namespace, name) == null) return false;
        if (getEncoding() != null) request.setCharacterEncoding(getEncoding());
        HttpServletRequest wrapped = wrapRequest(request);
        serviceAction(wrapped, response, namespace, name, getRequestMap(wrapped), getParameterMap(wrapped), getSessionMap(wrapped),
                getApplicationMap());
        return true;
    }
}
