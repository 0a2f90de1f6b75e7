/*
 * JUnit 5 tests that start one ExtDirectStub for the whole class, on the free port that Jetty
 * picks for port 0, with a user, a password and the extra tenant "acme". They reach it only
 * through proxies made by ExtDirectAdaptorBuilder. All tests share that one stub and its stored
 * documents, so uploads get random file names to keep the tests apart. loggingIn wires a login
 * callback that logs in through a LoginService proxy from the same builder and counts how often it
 * runs. The cases cover typed results, multipart upload, download targets, how failures map to
 * exceptions, login on denial, tenant separation and connection errors.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.DefaultExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.stub.ExtDirectStub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.ssl.SSLContextBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls the stand-in back end in stubs/ only through proxies of {@link ExtDirectAdaptorBuilder}, as a caller would.
 */
class ExtDirectAdaptorTest {
    private static final String USER = "demo";
    private static final String PASSWORD = "secret";
    private static ExtDirectStub stub;
    private static SSLContext trustStub;

    /**
     * JUnit gives each test a new temporary directory and removes it afterwards; file() writes the
     * upload sources there.
     */
    @TempDir
    Path temp;

    public interface LoginService {
        void login(String user, String password);
    }

    public interface DocumentService {
        String upload(File file, String comment);

        Map<String, String> list();

        File download(String name) throws IOException;

        void delete(String name);
    }

    @BeforeAll
    static void start() throws Exception {
        stub = new ExtDirectStub(0, USER, PASSWORD, "acme");
        trustStub = SSLContextBuilder.create()
                .loadTrustMaterial(new File(ExtDirectStub.KEY_STORE), ExtDirectStub.KEY_STORE_PASSWORD.toCharArray())
                .build();
    }

    @AfterAll
    static void stop() throws Exception {
        stub.stop();
    }

    /**
     * The arguments fill the same positions as in the example: host, port, the login callback
     * sixth and the SSL context last. Tenants are chosen later with setTid.
     */
    private static ExtDirectAdaptorBuilder builder(int port, LoginCallback loginCallback, SSLContext sslContext) throws Exception {
        return new ExtDirectAdaptorBuilder("localhost", port, null, null, null, loginCallback, null, null, sslContext);
    }

    /**
     * a builder whose LoginCallback logs in through a LoginService proxy of its own, counting the logins
     */
    private static ExtDirectAdaptorBuilder loggingIn(String password, AtomicInteger logins) throws Exception {
        // The callback has to exist before the builder, while the proxy can only be built from the
        // builder, so an AtomicReference carries the proxy into the lambda once set() has run.
        AtomicReference<LoginService> loginService = new AtomicReference<>();
        ExtDirectAdaptorBuilder builder = builder(stub.getPort(), () -> {
            logins.incrementAndGet();
            loginService.get().login(USER, password);
        }, trustStub);
        loginService.set(builder.build(LoginService.class));
        return builder;
    }

    private File file(String content) throws IOException {
        // A random UUID name keeps uploads distinct, because the stub keys documents by file name
        // and keeps them across all tests.
        Path file = temp.resolve(UUID.randomUUID() + ".txt");
        Files.writeString(file, content);
        return file.toFile();
    }

    @Test
    void typedCallsComeBackAsDeclared() throws Exception {
        DocumentService documents = loggingIn(PASSWORD, new AtomicInteger()).build(DocumentService.class);
        File file = file("typed");

        String name = documents.upload(file, "typed comment");
        Map<String, String> listed = documents.list();
        documents.delete(name);

        // The stub stores an upload under its submitted file name, so the returned name should
        // equal the local file's name.
        assertEquals(file.getName(), name);
        assertEquals("typed comment", listed.get(name));
        assertFalse(documents.list().containsKey(name));
    }

    @Test
    void uploadSendsEachFileWithItsComment() throws Exception {
        DocumentService documents = loggingIn(PASSWORD, new AtomicInteger()).build(DocumentService.class);

        String first = documents.upload(file("first content"), "first comment");
        String second = documents.upload(file("second content"), "second comment");

        Map<String, String> listed = documents.list();
        assertEquals("first comment", listed.get(first));
        assertEquals("second comment", listed.get(second));
        assertEquals("second content", Files.readString(documents.download(second).toPath()));
    }

    @Test
    void downloadLandsInTheTempFolderOrWhereTheCallbackSays() throws Exception {
        ExtDirectAdaptorBuilder builder = loggingIn(PASSWORD, new AtomicInteger());
        DocumentService documents = builder.build(DocumentService.class);
        String name = documents.upload(file("downloaded"), "download");
        File first = documents.download(name);
        File second = documents.download(name);
        File target = temp.resolve("target").toFile();
        // setCallback returns the builder, so build can be chained. The override makes this proxy
        // save the download to target instead of the system temp folder.
        File viaCallback = builder.setCallback(new DefaultExtDirectRequestCallback() {
            @Override
            public File createFileDownloadTarget(String sourceFilename) {
                return target;
            }
        }).build(DocumentService.class).download(name);
        // These two land in the system temp folder, outside the JUnit temp directory, so they
        // would otherwise be left behind.
        first.deleteOnExit();
        second.deleteOnExit();

        // A first download is expected at tmpdir/name. The second must get another path because
        // the first file still exists.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), name).getCanonicalFile(), first.getCanonicalFile());
        assertNotEquals(first.getCanonicalFile(), second.getCanonicalFile());
        assertEquals(target, viaCallback);
        for (File file : new File[]{first, second, viaCallback}) {
            assertEquals("downloaded", Files.readString(file.toPath()));
        }
    }

    @Test
    void failuresBecomeExceptions() throws Exception {
        ExtDirectAdaptorBuilder builder = loggingIn(PASSWORD, new AtomicInteger());
        DocumentService documents = builder.build(DocumentService.class);

        // delete declares no checked exception, yet the test expects an RpcException that carries
        // the stub's "SimpleName: message" text unchanged.
        RpcException undeclared = assertThrows(RpcException.class, () -> documents.delete("missing"));
        assertEquals("FileNotFoundException: missing", undeclared.getMessage());

        // download declares IOException, so the same failure is expected wrapped in an IOException
        // whose cause holds the message.
        IOException declared = assertThrows(IOException.class, () -> documents.download("missing"));
        assertEquals("FileNotFoundException: missing", declared.getCause().getMessage());

        // The stub has no tenant "nowhere", so its router answers HTTP 404, and the expected
        // message is the status code followed by its reason.
        RpcException unknownTenant = assertThrows(RpcException.class, () -> builder.setTid("nowhere").build(DocumentService.class).list());
        assertEquals("404: Not Found", unknownTenant.getMessage());
    }

    @Test
    void deniedAccessLogsInOnceThroughTheCallback() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        // The first call is denied for lack of a session, and the call still succeeds, so the
        // callback is expected to log in exactly once before the call is retried.
        loggingIn(PASSWORD, logins).build(DocumentService.class).list();
        assertEquals(1, logins.get());

        // With no callback, a denied call is expected to surface as RpcNotLoggedException.
        DocumentService withoutCallback = builder(stub.getPort(), null, trustStub).build(DocumentService.class);
        assertThrows(RpcNotLoggedException.class, withoutCallback::list);

        AtomicInteger wrongLogins = new AtomicInteger();
        DocumentService wrongPassword = loggingIn("wrong", wrongLogins).build(DocumentService.class);
        assertThrows(RpcNotLoggedException.class, wrongPassword::list);
        // A failed login still runs the callback only once, so a denied call is not retried in a
        // loop.
        assertEquals(1, wrongLogins.get());
    }

    @Test
    void tenantsKeepTheirOwnDocuments() throws Exception {
        ExtDirectAdaptorBuilder builder = loggingIn(PASSWORD, new AtomicInteger());
        DocumentService master = builder.build(DocumentService.class);
        // setTid changes the builder after master was built, and master is expected to keep the
        // default tenant it was built with.
        DocumentService acme = builder.setTid("acme").build(DocumentService.class);

        String acmeName = acme.upload(file("acme"), "acme");
        String masterName = master.upload(file("master"), "master");

        assertTrue(acme.list().containsKey(acmeName));
        assertFalse(acme.list().containsKey(masterName));
        assertFalse(master.list().containsKey(acmeName));
    }

    @Test
    void connectionFailures() throws Exception {
        int unusedPort;
        // Binding port 0 and closing the socket straight away yields a port on which nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            unusedPort = socket.getLocalPort();
        }
        DocumentService nobodyListens = builder(unusedPort, null, trustStub).build(DocumentService.class);
        assertThrows(RpcHttpHostConnectException.class, nobodyListens::list);

        // With no SSL context, the stub's self-signed certificate is not trusted, so the failure
        // is expected to have an SSLException as its cause.
        DocumentService untrusted = builder(stub.getPort(), null, null).build(DocumentService.class);
        assertInstanceOf(SSLException.class, assertThrows(Exception.class, untrusted::list).getCause());

        ExtDirectAdaptorBuilder closing = builder(stub.getPort(), null, trustStub);
        LoginService login = closing.build(LoginService.class);
        login.login(USER, PASSWORD);
        // After close(true), even a proxy built earlier is expected to fail, with
        // IllegalStateException as the cause.
        closing.close(true);
        assertInstanceOf(IllegalStateException.class, assertThrows(Exception.class, () -> login.login(USER, PASSWORD)).getCause());
    }
}
