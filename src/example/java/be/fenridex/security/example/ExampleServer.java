/*
 * Starts an embedded Jetty server on localhost port 8080 that serves one servlet context under
 * /obvia. That context builds its Spring application context from example-context.xml on the
 * classpath and sends every request through a DelegatingFilterProxy. Because the proxy is named
 * filterChainProxy, it hands each request to the Spring bean of that name, so the loaded context
 * must define it.
 */
package be.fenridex.security.example;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.security.ui.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * The example web application: the filter chain of example-context.xml under /obvia on localhost:8080.
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(final String[] args) throws Exception {
        // SESSIONS gives the context a session manager, which the session event publisher below
        // needs.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/obvia");
        context.setInitParameter("contextConfigLocation", "classpath:example-context.xml");
        // ContextLoaderListener reads contextConfigLocation at startup, RequestContextListener
        // binds each request to its thread, and HttpSessionEventPublisher turns session creation
        // and destruction into Spring application events.
        context.addEventListener(new ContextLoaderListener());
        context.addEventListener(new RequestContextListener());
        context.addEventListener(new HttpSessionEventPublisher());
        final FilterHolder filterChainProxy = new FilterHolder(DelegatingFilterProxy.class);
        filterChainProxy.setName("filterChainProxy");
        // Only REQUEST dispatches pass through the chain, so forwards and includes are not
        // filtered a second time.
        context.addFilter(filterChainProxy, "/*", EnumSet.of(DispatcherType.REQUEST));

        final Server server = new Server(new InetSocketAddress("localhost", 8080));
        server.setHandler(context);
        server.start();
        // join blocks the main thread until the server stops.
        server.join();
    }

}
