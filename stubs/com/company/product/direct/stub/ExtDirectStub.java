/*
 * Stand-in of the product's Ext Direct back end, for the tests and the example only: not the product.
 * It serves POST /c/router (master tenant "0") and /t/{tid}/c/router over HTTPS on Jetty, with the self-signed
 * certificate stubs/localhost.p12 (made once with: keytool -genkeypair -alias localhost -keyalg RSA
 * -validity 36500 -dname CN=localhost -ext san=dns:localhost -keystore stubs/localhost.p12 -storepass changeit),
 * and dispatches each call to the service object of its action, one set per tenant.
 */
package com.company.product.direct.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ExtDirectStub {
    public static final String KEY_STORE = "stubs/localhost.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";
    private static final Pattern ROUTER = Pattern.compile("(?:/t/([^/]+))?/c/router");
    private static final String LOGGED_IN = "loggedIn";

    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> tenants = new HashMap<>();
    private final Path uploads = Files.createTempDirectory("ext_direct_stub");
    private final Server server = new Server();
    private final ServerConnector connector;

    public ExtDirectStub(int port, String user, String password, String... tenantIds) throws Exception {
        List<String> tids = new ArrayList<>(List.of(tenantIds));
        tids.add("0");
        for (String tid : tids) {
            tenants.put(tid, Map.of("LoginService", new LoginService(user, password), "DocumentService", new DocumentService()));
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(KEY_STORE);
        ssl.setKeyStorePassword(KEY_STORE_PASSWORD);
        connector = new ServerConnector(server, ssl);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder router = new ServletHolder(new Router());
        router.getRegistration().setMultipartConfig(new MultipartConfigElement(uploads.toString()));
        context.addServlet(router, "/*");
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ExtDirectStub port user password [tenant id ...]");
            System.exit(2);
        }
        String[] tenantIds = List.of(args).subList(3, args.length).toArray(new String[0]);
        ExtDirectStub stub = new ExtDirectStub(Integer.parseInt(args[0]), args[1], args[2], tenantIds);
        System.out.println("Ext Direct stand-in serving https://localhost:" + stub.getPort() + "/c/router");
        stub.server.join();
    }

    private class Router extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Matcher path = ROUTER.matcher(request.getPathInfo());
            Map<String, Object> services = path.matches() ? tenants.get(path.group(1) == null ? "0" : path.group(1)) : null;
            if (services == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            JsonObject answer = new JsonObject();
            try {
                Object result = invoke(services, request);
                if (result instanceof File) {
                    File file = (File) result;
                    response.setContentType("application/octet-stream");
                    response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8));
                    Files.copy(file.toPath(), response.getOutputStream());
                    return;
                }
                answer.addProperty("success", true);
                answer.add("data", gson.toJsonTree(result));
            } catch (Exception e) {
                Throwable failure = e instanceof InvocationTargetException ? e.getCause() : e;
                answer.addProperty("success", false);
                answer.addProperty("message", failure.getClass().getSimpleName() + ": " + failure.getMessage());
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(gson.toJson(answer));
        }

        private Object invoke(Map<String, Object> services, HttpServletRequest request) throws Exception {
            String action;
            String methodName;
            JsonElement data;
            List<File> files = new ArrayList<>();
            if (request.getContentType() != null && request.getContentType().startsWith("multipart/")) {
                action = request.getParameter("action");
                methodName = request.getParameter("method");
                data = request.getParameter("data") == null ? null : JsonParser.parseString(request.getParameter("data"));
                for (Part part : request.getParts()) {
                    if ("file".equals(part.getName())) {
                        Path target = Files.createTempDirectory(uploads, "upload").resolve(new File(part.getSubmittedFileName()).getName());
                        Files.copy(part.getInputStream(), target);
                        files.add(target.toFile());
                    }
                }
            } else {
                JsonObject call = JsonParser.parseString(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                action = call.get("action").getAsString();
                methodName = call.get("method").getAsString();
                data = call.get("data");
            }
            JsonArray arrayData = data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();

            Object service = services.get(action);
            Method method = null;
            for (Method candidate : service == null ? new Method[0] : service.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.getDeclaringClass() != Object.class) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(action + "." + methodName);
            }
            if (!(service instanceof LoginService) && request.getSession().getAttribute(LOGGED_IN) == null) {
                throw new AccessDeniedException("login required");
            }

            Object[] arguments = new Object[method.getParameterCount()];
            Iterator<File> uploaded = files.iterator();
            int next = 0;
            for (int i = 0; i < arguments.length; i++) {
                if (method.getParameterTypes()[i] == File.class) {
                    arguments[i] = uploaded.hasNext() ? uploaded.next() : null;
                } else {
                    arguments[i] = next < arrayData.size() ? gson.fromJson(arrayData.get(next), method.getGenericParameterTypes()[i]) : null;
                    next++;
                }
            }
            Object result = method.invoke(service, arguments);
            if (service instanceof LoginService) {
                request.getSession().setAttribute(LOGGED_IN, true);
            }
            return result;
        }
    }

    public static class AccessDeniedException extends Exception {
        public AccessDeniedException(String message) {
            super(message);
        }
    }

    public static class LoginService {
        private final String user;
        private final String password;

        LoginService(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public void login(String user, String password) {
            if (!this.user.equals(user) || !this.password.equals(password)) {
                throw new SecurityException("wrong user or password");
            }
        }
    }

    public static class DocumentService {
        private final Map<String, File> files = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();

        public synchronized String upload(File file, String comment) {
            files.put(file.getName(), file);
            comments.put(file.getName(), comment);
            return file.getName();
        }

        public synchronized Map<String, String> list() {
            return new LinkedHashMap<>(comments);
        }

        public synchronized File download(String name) throws FileNotFoundException {
            if (!files.containsKey(name)) {
                throw new FileNotFoundException(name);
            }
            return files.get(name);
        }

        public synchronized void delete(String name) throws FileNotFoundException {
            download(name).delete();
            files.remove(name);
            comments.remove(name);
        }
    }
}
